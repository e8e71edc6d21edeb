/*
 * Tests the snooker frame in two ways. shootLeft plays a real shot along -x. judge skips the
 * physics: it sets onBall by reflection, makes player 1 the shooter and passes a Turn parsed from
 * a turn line straight to evaluateTurn. Scores are read from the private p1Score and p2Score
 * fields and are never reset between judge calls, so the expected values add up within a test.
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
        // The cast throws ClassCastException if the frame that starts is not a SnookerFrame.
        frame = (SnookerFrame) h.game().getFrame();
    }

    /** The human shoots along -x, towards the left side pocket. */
    private void shootLeft() {
        h.renderer.rotate(90, 0, 0);
        h.key(KeyEvent.KEYCODE_F);
        ShotTest.settle(h.game());
    }

    /** The frame judges a shot of the human's, given as the game's turn line, with this ball on. */
    private void judge(String onBall, String turn) {
        Harness.setField(frame, "onBall", onBall);
        // Player 1 shoots every judged turn, so a foul's points always go to player 2.
        frame.pAct = frame.getPlayer1();
        frame.pOther = frame.getPlayer2();
        Turn t = new Turn();
        t.fromString(turn);
        frame.evaluateTurn(t);
    }

    @Test
    public void potsAndFoulsCountByTheBallOn() {
        ShotTest.layout(h, "white", 0.2f, 0, "r3", 0.3f, 0.9f, "pink", 0.3f, -0.9f);
        // Two reds are potted, r1 and r2, so player 1 gets 2.
        judge("red", "ia white r1;ep r1 0;f r1;ep r2 1;f r2;");
        assertEquals(2, Harness.field(frame, "p1Score")); // a point for each red
        judge("color", "ia white r3;");
        assertEquals(4, Harness.field(frame, "p2Score")); // a red hit first while a colour is on
        // p2Score still holds the 4 from the foul before, so this foul brings it to 4 + 6 = 10.
        judge("yellow", "ia white pink;");
        assertEquals(4 + 6, Harness.field(frame, "p2Score")); // the higher of yellow and pink
        // The yellow is marked fallen first, so the check below shows that the foul puts it back.
        ShotTest.ball(h, "yellow").setFallen(true);
        judge("yellow", "ia white yellow;ep yellow 0;f yellow;ep white 1;f white;");
        assertFalse(ShotTest.ball(h, "yellow").getFallen()); // the colour on, potted in a foul, comes back
    }

    @Test
    public void aPottedRedScoresOneAndAColourIsOn() {
        // The r1 lies straight along -x from the white, so shootLeft pots it.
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
        // The penalty is read from getBallValue rather than written out as a number.
        assertEquals(frame.getBallValue("blue"), Harness.field(frame, "p2Score"));
        assertEquals(0, Harness.field(frame, "p1Score"));
        // After the foul the AI player is the one to shoot.
        assertTrue(frame.pAct.getAI());
        assertTrue(!ShotTest.ball(h, "blue").getFallen());
    }
}
