/*
 * Points the JVM's HTTP proxy at a local ScoreServer, or at a port with nothing behind it, so that
 * the game's registration and hall-of-fame requests stay on this machine. Both tests enter a name
 * through the settings dialog and then pot the last ball of Speed Pool. With the server, the name
 * comes back numbered and the time ranks first in the online table. Without it, the typed name
 * stays as it is and the time goes to the local speedpool.hsc file. stop clears the proxy
 * properties so that later tests in the same JVM don't inherit them.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import scoreserver.ScoreServer;

/** The game's score and registration servers are reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class ScoreTest {
    private final Harness h = new Harness();
    /**
     * Stays null in tests that never start the server; stop checks for that.
     */
    private HttpServer server;

    private void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void startServer() throws Exception {
        // Port 0 lets the server take any free port, and the real port is read back for the proxy.
        server = ScoreServer.start(0);
        useProxy(server.getAddress().getPort());
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Types the name into Your Name's dialog; returns the name shown once the answer is in. */
    private Text enterName(String name) {
        h.tapText("Settings");
        Text entry = (Text) h.main().getObjByName("Your Name").getChild(0);
        h.tapText(entry.getText());
        Harness.type(name);
        h.press("OK");
        return entry;
    }

    /** Speed Pool with one ball left, which the player pots. */
    private void finishSpeedPool() {
        h.tapText("Pool");
        h.tapText("Play");
        // The white at x 0.2 and the 1 at x -0.4 lie on the same line y 0, so a shot along -x pots
        // the 1.
        ShotTest.layout(h, "white", 0.2f, 0, "1", -0.4f, 0);
        h.renderer.rotate(90, 0, 0);
        h.key(KeyEvent.KEYCODE_F);
        // Steps the physics directly, so the pot is over without waiting for frames.
        ShotTest.settle(h.game());
    }

    @Test
    public void aNetworkNameIsRegisteredAndItsSpeedPoolTimeRanksOnline() throws Exception {
        startServer();
        Text name = enterName("tester#");
        // A fresh ScoreServer answers the first registration with the name plus the hex of 0x1000
        // + 0, so "tester#" becomes "tester#1000", which starts with "tester#1".
        h.runUntil(() -> name.getText().startsWith("tester#1"), 10);
        finishSpeedPool();
        h.runUntil(() -> h.texts().contains("Your rank: 1"), 15);
        h.runUntil(() -> h.messageObject() instanceof FBTableObject, 15);
        FBTableObject table = (FBTableObject) h.messageObject();
        assertEquals("1.", table.getEntry(0, 0).getText());
        assertEquals(name.getText(), table.getEntry(1, 0).getText());
    }

    @Test
    public void withoutTheServerTheTypedNameStaysAndTheTimeRanksLocally() throws Exception {
        // The socket is closed at the end of the try, so the proxy points at a port where no
        // server listens and every request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            useProxy(closed.getLocalPort());
        }
        Text name = enterName("tester#");
        // Gives the failed request time to return before checking that the name was left
        // unchanged.
        h.run(1);
        assertEquals("tester#", name.getText());
        finishSpeedPool();
        h.runUntil(() -> h.texts().toString().contains("Can't connect to"), 15);
        h.runUntil(() -> h.messageObject() instanceof FBTableObject, 15);
        // The local hall of fame holds the typed name, because registration failed.
        assertTrue(FBUtils.loadFile2String("speedpool.hsc").startsWith("tester#"));
    }
}
