/*
 * Tests the purchase reminder and the tutorial by driving the game through Harness. The reminder
 * test fixes the random draw and loses by potting the 8 early. It then checks that one banner
 * choice starts a view intent and that the other closes without starting anything. The tutorial
 * test performs each prompted action and waits for the next prompt text.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.Matrix;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoTutorialTest {
    private final Harness h = new Harness();

    @Test
    public void theReminderLeadsToTheFullEditionOrCloses() {
        h.tapText("Play");
        h.setRandom(20); // the reminder's share of the game-over draws
        ShotTest.layout(h, "white", 0.2f, 0, "8", -0.4f, 0);
        h.renderer.rotate(90, 0, 0);
        h.key(KeyEvent.KEYCODE_F); // the 8 too early: game over
        ShotTest.settle(h.game());
        h.runUntil(() -> h.messageObject() instanceof BannerText, 20);
        h.tapText(">>> get full version here <<<");
        // The banner leaves the message view before the started intent is checked.
        h.runUntil(() -> h.messageObject() == null, 5);
        Intent store = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.fb.foobillard", store.getDataString());

        // The reminder is started directly the second time, without another lost game.
        h.game().startDemoReminder();
        h.runUntil(() -> h.messageObject() instanceof BannerText, 5);
        h.tapText(">>> not now <<<");
        h.runUntil(() -> h.messageObject() == null, 5);
        assertNull(shadowOf(h.activity).getNextStartedActivity());
    }

    /** Taps the ball HUD at radius r and angle a of its rings, as it is drawn now. */
    private void tapHud(float r, double a) {
        // Maps a point in polar ring coordinates through the HUD transform into normalised device
        // coordinates. The tap then converts them to pixels on Harness's 800 x 480 surface: (0, 0)
        // lands at pixel (400, 240).
        float[] p = new float[4];
        float[] hud = h.main().getObjByName("BallHUD").transform;
        Matrix.multiplyMV(p, 0, hud, 0, new float[] { r * (float) Math.cos(a), r * (float) Math.sin(a), 0, 1 }, 0);
        h.tap((p[0] + 1) * 400, (1 - p[1]) * 240);
    }

    private void step(String expected) {
        // Waits up to 5 s for the exact prompt text among the visible texts.
        h.runUntil(() -> h.texts().contains(expected), 5);
    }

    @Test
    public void theTutorialStepsAdvanceOneByOne() {
        h.tapText("Tutorial");
        step("Tutorial\ndrag to turn the view");
        h.drag(500, 300, 600, 300);
        step("pinch or press the volume keys\nto zoom");
        h.key(KeyEvent.KEYCODE_VOLUME_UP);
        step("tap the ball at the top left\nto enlarge it");
        tapHud(0, 0);
        step("set the power\non the red ring");
        h.frame();
        // The radii 0.62, 0.87 and 0.1 reach the power ring, the cue-angle quarter ring and the
        // spin area, named by the following prompts.
        tapHud(0.62f, Math.PI / 4);
        step("set the cue angle\non the green quarter ring");
        tapHud(0.87f, Math.PI / 4);
        step("set the spin\non the ball in the middle");
        tapHud(0.1f, 0);
        step("now SHOOT!");
        h.key(KeyEvent.KEYCODE_F);
        // The F key fires the shot at once.
        assertTrue(ShotTest.moving(h.game()));
        h.runUntil(() -> !h.texts().contains("now SHOOT!"), 5);
    }
}
