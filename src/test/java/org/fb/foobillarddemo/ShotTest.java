/*
 * Plays pool shots in a real game. Each test taps Play, clears the table with layout, aims by
 * rotating the renderer and fires with the F key or fire(), then steps the physics with settle or
 * the harness. layout, ball, moving and settle are static so that the network, score and snooker
 * tests reuse them. The checks cover a straight pot, a bounded stopping time, a cushion rebound, a
 * ball falling off the rim, the HUD's blocking warning and where the white may be placed.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShotTest {
    /**
     * A new Harness is made before every test, so no table state carries over between tests.
     */
    private Harness h;
    private FBGame game;

    @Before
    public void playPool() {
        h = new Harness();
        h.tapText("Play");
        h.run(0.2);
        game = h.game();
    }

    /** Takes every ball but the named ones off the table and sets the named ones at x, y. */
    static void layout(Harness h, Object... nameXY) {
        // Children are indexed from 0 until getChild returns null.
        FBObject balls = h.main().getObjByName("balls");
        for (int i = 0; balls.getChild(i) != null; i++) {
            ((Ball) balls.getChild(i)).setFallen(true);
            balls.getChild(i).setVisible(false);
        }
        // The arguments come in triples of name, x and y; a count that is not a multiple of three
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameXY.length; i += 3) {
            Ball b = (Ball) balls.getObjByName((String) nameXY[i]);
            b.setFallen(false);
            b.setVisible(true);
            // The values are cast through Number so that an int literal such as 0 works as well as
            // a float; transform[12], [13] and [14] hold x, y and z.
            b.transform[12] = ((Number) nameXY[i + 1]).floatValue();
            b.transform[13] = ((Number) nameXY[i + 2]).floatValue();
            b.transform[14] = 0.03f;
        }
    }

    static Ball ball(Harness h, String name) {
        return (Ball) h.main().getObjByName("balls").getObjByName(name);
    }

    static boolean moving(FBGame game) {
        // Reads the private field by reflection; the unboxing would throw if it were null.
        return (Boolean) Harness.field(game, "moving");
    }

    /** Runs the shot in the game's own fixed steps until every ball rests; returns the time it took. */
    static float settle(FBGame game) {
        float t = 0;
        // Steps of 0.1 s with a cap of 120 s, so a shot that never settles still ends, returning
        // about 120.
        while (moving(game) && t < 120) {
            game.simulate(0.1f);
            t += 0.1f;
        }
        return t;
    }

    @Test
    public void aStraightShotPotsTheBall() {
        layout(h, "white", 0.2f, 0, "1", -0.4f, 0);
        h.renderer.rotate(90, 0, 0); // aim along -x, at the left side pocket
        h.frame();
        h.key(KeyEvent.KEYCODE_F);
        // The ball must be moving right after the key, before any frame has run.
        assertTrue(moving(game));
        h.runUntil(() -> !moving(game), 20);
        assertTrue(ball(h, "1").getFallen());
        assertFalse(ball(h, "white").getFallen());
        PoolFrame frame = (PoolFrame) game.getFrame();
        // Potting the 1 first gives the shooter the full balls.
        assertEquals("full", frame.getActPlayerColor());
        assertFalse(frame.getPlaceCueBall());
        // The test expects the reset to require the break to be placed behind the line.
        frame.reset(); // a new game: the break is placed behind the line
        assertTrue(frame.getPlaceCueBallBehindLine());
    }

    @Test
    public void aRollingBallStopsWithinABoundedTime() {
        // Only the white is on the table, fired with the default aim; the test fails if the
        // simulation takes 20 s or more to stop it.
        layout(h, "white", 0, -0.5f);
        game.fire();
        float t = settle(game);
        assertTrue("took " + t, t < 20);
    }

    @Test
    public void aBallReboundsOffACushion() {
        layout(h, "white", 0, 0.9f);
        game.fire();
        // Up to 50 steps of 0.02 s, one simulated second, stopping as soon as v[1] turns negative,
        // that is, once the ball has turned back.
        for (int i = 0; i < 50 && ball(h, "white").v[1] >= 0; i++)
            game.simulate(0.02f);
        Ball white = ball(h, "white");
        assertTrue(white.v[1] < 0);
        assertTrue(white.transform[13] < 1.27f - 0.029f);
        Turn turn = (Turn) Harness.field(game, "turn");
        // The game's turn text must record the white touching a cushion.
        assertTrue(turn.toString(), turn.toString().contains("ia white cushion2"));
    }

    @Test
    public void aBallOverTheRimFallsBesideTheTableAndIsNotPotted() {
        // The 3 starts at y 1.33 and the shot goes away from it; it must end up fallen but not
        // counted as potted.
        layout(h, "white", 0, -0.5f, "3", 0.3f, 1.33f);
        h.renderer.rotate(-90, 0, 0); // aim along +x, away from the 3
        game.fire();
        settle(game);
        Turn turn = (Turn) Harness.field(game, "turn");
        assertTrue(ball(h, "3").getFallen());
        assertTrue(turn.checkFallenOnly("3"));
        assertFalse(turn.checkPotted("3"));
    }

    @Test
    public void aBallBlockingTheCueRaisesTheHudWarning() {
        BallHUD hud = (BallHUD) h.main().getObjByName("BallHUD");
        h.frame();
        assertFalse(hud.ballBlocking);
        // The 2 is placed 0.08 from the white along y, in the way of the cue.
        layout(h, "white", 0, 0, "2", 0, -0.08f);
        h.frame();
        assertTrue(hud.ballBlocking);
        assertTrue((Boolean) Harness.field(hud, "cueAngleInvalid"));
    }

    @Test
    public void theWhiteIsOnlyPlacedWhereTheFrameAllowsIt() {
        Frame frame = game.getFrame();
        assertTrue(frame.getPlaceCueBall());
        assertFalse(game.placeWhite(new float[] { 0, 0.3f, 0.03f })); // before the line
        // The 1's transform is copied so that its y can be restored after testing a placement on
        // top of it.
        float[] occupied = ball(h, "1").transform.clone();
        ball(h, "1").transform[13] = -0.8f;
        assertFalse(game.placeWhite(new float[] { 0.02f, -0.8f, 0.03f })); // on the 1
        ball(h, "1").transform[13] = occupied[13];
        assertTrue(game.placeWhite(new float[] { 0.1f, -0.9f, 0.03f }));
        // An exact comparison, so placeWhite must store the given x unchanged.
        assertEquals(0.1f, ball(h, "white").transform[12], 0);
    }
}
