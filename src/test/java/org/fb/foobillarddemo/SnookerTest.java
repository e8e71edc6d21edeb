package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnookerTest {
    private Harness h;
    private SnookerFrame frame;

    @Before
    public void playSnooker() {
        h = new Harness();
        h.tapText("Settings");
        h.tapText("Pool");
        h.tapText("Speed Pool");
        h.tapText("Play");
        frame = (SnookerFrame) h.game().getFrame();
    }

    /** The human shoots along -x, towards the left side pocket. */
    private void shootLeft() {
        h.renderer.rotate(90, 0, 0);
        h.key(KeyEvent.KEYCODE_F);
        ShotTest.settle(h.game());
    }

    @Test
    public void aPottedRedScoresOneAndAColourIsOn() {
        ShotTest.layout(h, "white", 0.2f, 0, "r1", -0.4f, 0, "r2", 0.3f, 0.9f, "blue", 0.3f, -0.9f);
        shootLeft();
        assertEquals(1, Harness.field(frame, "p1Score"));
        assertTrue(frame.pAct.isLocalHuman());
        h.runUntil(() -> h.texts().contains("color is on"), 10);
    }

    @Test
    public void hittingAColourFirstWhileRedIsOnGivesItsValueToTheOpponent() {
        ShotTest.layout(h, "white", 0.2f, 0.3f, "blue", -0.2f, 0.3f, "r1", 0.3f, 0.9f);
        shootLeft();
        assertEquals(frame.getBallValue("blue"), Harness.field(frame, "p2Score"));
        assertEquals(0, Harness.field(frame, "p1Score"));
        assertTrue(frame.pAct.getAI());
        assertTrue(!ShotTest.ball(h, "blue").getFallen());
    }
}
