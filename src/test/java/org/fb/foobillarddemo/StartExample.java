/*
 * Reads the whole script file first, splits each line at its first space into a command and the
 * rest, and passes the rest to the matching Harness call. After each known command it runs the
 * game for 0.1 s and prints the screen's texts under the trimmed line. A line with an unknown
 * command, a blank line included, is skipped by continue, so nothing is run or printed for it.
 */
package org.fb.foobillarddemo;

import android.view.KeyEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as the device would and replays a script of plain lines (-Dscript=FILE):
 * "tap x y" or "tap text" (a text that the screen shows), "drag x1 y1 x2 y2", "key NAME" (a
 * KEYCODE_ name without the prefix), "wait seconds", and in the open dialog "type text" and
 * "press label". After each line it prints the texts that the screen shows, those of a shown
 * bracket, table or banner included. Not part of the test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void play() throws Exception {
        Harness h = new Harness();
        h.run(0.5);
        print("start", h);
        // Without -Dscript the property is null, and Paths.get throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // The limit of 2 keeps the spaces inside the rest, so "tap" with a text and "type" get
            // their whole argument.
            String[] a = line.trim().split(" ", 2);
            String arg = a.length > 1 ? a[1] : "";
            String[] n = arg.split(" ");
            switch (a[0]) {
                case "tap":
                    // Needs exactly two numbers with one space between them: "tap 120 300" calls
                    // tap(120, 300), while "tap Play" taps the text Play.
                    if (arg.matches("[-0-9.]+ [-0-9.]+")) h.tap(Float.parseFloat(n[0]), Float.parseFloat(n[1]));
                    else h.tapText(arg);
                    break;
                // A drag line with fewer than four numbers throws ArrayIndexOutOfBoundsException.
                case "drag": h.drag(Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])); break;
                case "key": h.key(KeyEvent.keyCodeFromString("KEYCODE_" + arg)); break;
                case "wait": h.run(Double.parseDouble(arg)); break;
                case "type": Harness.type(arg); break;
                case "press": h.press(arg); break;
                // continue skips the run and the print below, so an unknown line leaves no trace
                // in the output.
                default: continue;
            }
            h.run(0.1);
            print(line.trim(), h);
        }
    }

    private static void print(String line, Harness h) {
        System.out.println("> " + line);
        for (String t : h.texts())
            System.out.println("  " + t.replace("\n", " / "));
    }
}
