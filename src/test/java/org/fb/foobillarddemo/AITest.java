/*
 * Robolectric tests of the computer player. Each test starts a game through Harness menu taps and
 * places balls with ShotTest.layout. It then either calls the AI shot search directly or hands the
 * turn to the android player and runs frames until its shot has moved and settled.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AITest {

    /**
     * Taps the given settings entries in order, then Play, then draws 0.2 s of frames so that the
     * game is running.
     */
    private static Harness play(String... tapsBeforePlay) {
        Harness h = new Harness();
        for (String t : tapsBeforePlay) h.tapText(t);
        h.tapText("Play");
        h.run(0.2);
        return h;
    }

    /**
     * Swaps the active player directly, so that the next frames run the android's turn without
     * playing a foul first.
     */
    private static void giveTurnToAndroid(Frame f) {
        f.pAct = f.getPlayer2();
        f.pOther = f.getPlayer1();
    }

    @Test
    public void theAndroidPlayerPlaysItsTurn() {
        Harness h = play();
        FBGame game = h.game();
        ShotTest.layout(h, "white", 0.4f, -0.9f, "1", -0.5f, 0.05f, "2", 0.3f, 0.9f);
        h.renderer.rotate(-90, 0, 0); // the human aims at no ball: a foul
        h.key(KeyEvent.KEYCODE_F);
        ShotTest.settle(game);
        PoolFrame frame = (PoolFrame) game.getFrame();
        assertTrue(frame.pAct.getAI());
        // Waits up to 30 s for the android's shot to start and up to 30 s more for the balls to
        // stop.
        h.runUntil(() -> ShotTest.moving(game), 30);
        h.runUntil(() -> !ShotTest.moving(game), 30);
        Turn turn = (Turn) Harness.field(game, "turn");
        assertTrue(turn.toString(), turn.checkPotted("1") || turn.checkPotted("2"));
        assertTrue(frame.pAct.getAI());
        // Potting ball 1 or 2 gives the android the full colour.
        assertEquals("full", frame.getActPlayerColor());
    }

    @Test
    public void anEasyPotIsFound() {
        Harness h = play();
        ShotTest.layout(h, "white", -0.2f, 0.1f, "1", -0.5f, 0.02f, "2", 0.4f, 0.8f);
        FBObject[] hit = { null };
        float[] hole = new float[3], power = { 0 }, offs = { 0, 0 };
        // The arrays are out parameters: a one-element holder for the chosen ball, three
        // coordinates of the target hole, the power and two offsets.
        assertTrue(h.game().getAIShot(hit, hole, power, offs));
        assertSame(ShotTest.ball(h, "1"), hit[0]);
        // Ball 1 lies close to the hole at (-0.65, 0), so that is the pocket chosen.
        assertEquals(-0.65f, hole[0], 0.001f);
        assertEquals(0, hole[1], 0.001f);
        assertTrue(power[0] > 0 && power[0] <= 1);
    }

    @Test
    public void withEveryPotBlockedTheAndroidStillHitsABallItMayHit() {
        // Two taps on the game type move it on from Pool past Speed Pool, so the frame is a
        // snooker frame.
        Harness h = play("Settings", "Pool", "Speed Pool");
        FBGame game = h.game();
        Frame frame = game.getFrame();
        assertTrue(frame instanceof SnookerFrame);
        ShotTest.layout(h, "white", 0, 0.6f, "r1", 0, 1.2f, "yellow", -0.2f, 1.2f, "green", 0.2f, 1.2f);
        FBObject[] hit = { null };
        // The extra array limits the search to r1. With yellow and green beside it no pot exists,
        // so the search returns false.
        assertFalse(game.getAIShot(hit, new float[3], new float[1], new float[2], new String[] { "r1" }));
        giveTurnToAndroid(frame);
        h.runUntil(() -> ShotTest.moving(game), 30);
        ShotTest.settle(game);
        Turn turn = (Turn) Harness.field(game, "turn");
        // Even without a pot, the first ball the white touches must be r1.
        assertSame(ShotTest.ball(h, "r1"), turn.getFirstHitBall());
    }

    @Test
    public void snookersBallOnLimitsTheChoice() {
        Harness h = play("Settings", "Pool", "Speed Pool");
        // the black hangs over a pocket, the red is a long pot: reds are on
        ShotTest.layout(h, "white", 0, -0.3f, "black", 0.55f, 1.18f, "r1", -0.3f, 0.6f);
        FBObject[] hit = { null };
        // Frame's getAIShot takes its arrays in a different order from FBGame's: the power, the
        // two offsets, the hit holder and the hole.
        h.game().getFrame().getAIShot(new float[1], new float[2], hit, new float[3]);
        assertSame(ShotTest.ball(h, "r1"), hit[0]);
    }

    @Test
    public void theAndroidPlacesTheWhiteInHandWhereTheFrameAllowsIt() {
        Harness h = play();
        FBGame game = h.game();
        Frame frame = game.getFrame();
        ShotTest.layout(h, "white", 0.3f, 0.5f, "2", 0, -0.9f, "3", 0.05f, -0.95f);
        giveTurnToAndroid(frame);
        // The placement must be inside the frame's cue-ball area, below y = -0.635 in this layout,
        // and on a free spot.
        game.prepareAIShot(frame);
        float[] p = ShotTest.ball(h, "white").transform;
        float[] pos = { p[12], p[13], p[14] };
        assertTrue(frame.inCueBallBoundaries(pos));
        assertTrue(pos[1] < -0.635f);
        // Marking the white as fallen keeps checkOccupied from counting the white itself at pos.
        ShotTest.ball(h, "white").setFallen(true);
        assertFalse(frame.checkOccupied(pos));
    }
}
