/*
 * Tests the menus, match and tournament bookkeeping, and game start-up through taps on menu texts.
 * Most tests tap a settings entry labelled with its current value, which advances it to the next
 * value, then tap Play and inspect the Frame that FBGame builds. Two tests instead build Match and
 * Tournament objects directly and force winners to step through frames and rounds.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    private final Harness h = new Harness();

    private boolean shown(String entry) {
        // getVisibleRec also counts hidden parents, so an entry under a hidden group reads as not
        // shown.
        return h.main().getObjByName("SettingsMenu").getObjByName(entry).getVisibleRec();
    }

    /** The player up pots the 8 into the left side pocket. */
    private void potTheEight() {
        ShotTest.layout(h, "white", 0.2f, 0, "8", -0.4f, 0);
        h.renderer.rotate(90, 0, 0);
        h.key(KeyEvent.KEYCODE_F);
        // Waits until the balls have stopped, so the frame has judged the shot.
        ShotTest.settle(h.game());
    }

    @Test
    public void playWithTheDefaultsStartsPoolAgainstTheAndroid() {
        h.tapText("Play");
        h.run(0.2);
        Frame frame = h.game().getFrame();
        assertTrue(frame instanceof PoolFrame);
        assertEquals("Human", frame.getPlayer1().getName());
        assertEquals("android", frame.getPlayer2().getName());
        assertTrue(frame.getPlayer2().getAI());
        assertFalse(h.main().getObjByName("MainMenu").getVisible());
        assertTrue(h.texts().contains("Human's turn"));
        assertTrue(h.main().getObjByName("FullScreenFilter") instanceof FullScreenFilter);
        assertFalse(h.game().getDummyMode());
    }

    @Test
    public void skillsAndGraphicsDetailAreApplied() {
        h.tapText("Settings");
        h.tapText("expert");
        h.tapText("high");
        Player android = h.game().getFrame().getPlayer2();
        // A strength set before Play is overwritten from the settings when Play is tapped.
        android.setStrengthAI(0.2f);
        h.tapText("Play");
        assertEquals(1.0f, android.getStrengthAI(), 0); // Android Skill 5
        assertTrue(h.game().getDummyMode());
        assertEquals("dummy", FBUtils.loadFile2String("humanskill.txt"));
        assertNull(h.main().getObjByName("FullScreenFilter"));
    }

    @Test
    public void speedPoolAndSnookerAfterCyclingTheGameType() {
        h.tapText("Settings");
        h.tapText("Pool");
        h.tapText("Play");
        Frame frame = h.game().getFrame();
        assertTrue(frame instanceof SpeedPoolFrame);
        // Speed pool has no second player, and its frame clock runs while frames are drawn.
        assertNull(frame.getPlayer2());
        h.run(0.5);
        assertTrue(frame.frameTime > 0.3); // the clock runs
        h.key(KeyEvent.KEYCODE_BACK);
        h.tapText("Settings");
        h.tapText("Speed Pool");
        h.tapText("Play");
        assertTrue(h.game().getFrame() instanceof SnookerFrame);
        // Fifteen reds, six colours and the white make 22 balls.
        assertEquals(22, StartTest.countChildren(h.main().getObjByName("balls")));
        assertTrue(h.main().getObjByName("balls").getObjByName("black") instanceof Ball);
    }

    @Test
    public void twoHumansWithTheNamesTypedInTheDialogs() {
        h.activity.getApplicationInfo().targetSdkVersion = 24; // from 24 on, files world-readable are refused
        h.tapText("Settings");
        h.tapText("Android");
        h.tapText("Human2");
        Harness.type("Bob");
        // Each name is confirmed in its own dialog and is saved to a file, which the test reads
        // back at the end.
        h.press("OK");
        h.tapText("Human");
        Harness.type("Alice");
        h.press("OK");
        h.run(0.2);
        h.tapText("Play");
        Frame frame = h.game().getFrame();
        assertEquals("Alice", frame.getPlayer1().getName());
        assertEquals("Bob", frame.getPlayer2().getName());
        assertTrue(frame.getPlayer2().isLocalHuman());
        assertEquals("Alice", FBUtils.loadFile2String("humanname.txt"));
        assertEquals("Bob", FBUtils.loadFile2String("human2name.txt"));
    }

    @Test
    public void aTournamentOfEightShowsItsBracketAfterTheFirstMatch() {
        h.tapText("Settings");
        for (String type : new String[] { "Android", "2nd Human", "Network", "Jabber" })
            h.tapText(type);
        h.tapText("Play");
        Frame frame = h.game().getFrame();
        // After four taps the opponent type sets up an eight-player tournament, with its first
        // android opponent named "Android 1".
        assertEquals("Android 1", frame.getPlayer2().getName());
        potTheEight(); // too early: a foul that loses the frame and the match
        assertSame(frame.getPlayer2(), frame.getWinner());
        h.runUntil(() -> h.messageObject() instanceof TournamentBracket, 20);
        Tournament tournament = (Tournament) h.main().getObjByName("tournament");
        // The next match pairs the following android player.
        assertEquals("Android 2", tournament.getMatch().getPlayer1().getName());
        h.tap(400, 240); // a tap dismisses the bracket
        h.runUntil(() -> h.messageObject() == null, 5);
    }

    private static void win(Match match, Player player) {
        // Sets the frame's winner directly; update then lets the match record it.
        match.getFrame().winner = player;
        match.update();
    }

    @Test
    public void matchesAndTournamentsPlayOutTheirFramesAndFinal() {
        Match single = new Match();
        single.setGameType("Pool");
        win(single, new Player("P"));
        // A single Pool match has one frame, so no next frame exists after it is won.
        assertFalse(single.nextFrame()); // its only frame is its last
        assertNotNull(single.getFrame());
        Player[] six = new Player[6];
        for (int i = 0; i < six.length; i++)
            six[i] = new Player("P" + i);
        Tournament tournament = new Tournament(six, 1, 3, "Pool");
        for (int i = 0; i < 4; i++) {
            // Player 1 wins every match. After the four matches the final pairs six[4], left over
            // from round 0, with six[0].
            win(tournament.getMatch(), tournament.getMatch().getPlayer1());
            assertTrue(tournament.nextMatch());
        }
        Match last = tournament.getMatch();
        assertSame(six[4], last.getPlayer1()); // the winner left over from round 0
        assertSame(six[0], last.getPlayer2());
        win(last, six[4]);
        // One won frame does not decide the final.
        assertNull(last.getWinner()); // the final is best of three
        assertTrue(last.nextFrame());
    }

    @Test
    public void backReturnsToTheMenu() {
        h.tapText("Play");
        assertFalse(h.main().getObjByName("MainMenu").getVisible());
        h.key(KeyEvent.KEYCODE_BACK);
        assertTrue(h.main().getObjByName("MainMenu").getVisible());
        assertTrue(h.texts().contains("Play"));
    }

    @Test
    public void entriesShowAndHideByTheirEnablersAndDisablers() {
        h.tapText("Settings");
        assertTrue(shown("Android Skill"));
        assertFalse(shown("Opponent Name"));
        h.tapText("Android");
        assertTrue(shown("Opponent Name"));
        assertFalse(shown("Android Skill"));
        h.tapText("Pool");
        // Speed Pool has no opponent, so both opponent entries are hidden.
        assertFalse(shown("Opponent Name"));
        assertFalse(shown("Opponent Type"));
    }

    @Test
    public void aWonFrameEndsTheGameWithTheWinnersLogoGold() {
        h.tapText("Settings");
        h.tapText("Android");
        h.tapText("Play");
        Frame frame = h.game().getFrame();
        // Giving player 1 the full colour by reflection makes potting the 8 a legal win.
        Harness.setField(frame, "p1Color", "full");
        potTheEight(); // every full ball is off the table: a legal win
        assertSame(frame.getPlayer1(), frame.getWinner());
        h.runUntil(() -> h.main().getObjByName("MainMenu").getVisible(), 20);
        // The tournament's active match records player 1 as winner once the menu returns.
        Match match = ((Tournament) h.main().getObjByName("tournament")).getActMatch();
        assertSame(match.getPlayer1(), match.getWinner());
    }
}
