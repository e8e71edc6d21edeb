/*
 * Plays network games over XMPP. The game logs in through the Network settings, while the test
 * logs a second account in with Smack and exchanges protocol lines with the game. Lines travel
 * inside a foob element in chat bodies, several joined by ';;'. The listener unpacks them into a
 * queue that expect drains through Harness.expect while frames run.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the Jabber server on localhost with alice and bob (password secret) that .ci/run starts. */
@RunWith(RobolectricTestRunner.class)
public class JabberTest {
    private final Harness h = new Harness();
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    private XMPPConnection bob;

    private void openJabberGame(String text) {
        h.tapText("Settings");
        // Three taps step the opponent type; Play then opens a dialog whose text field takes the
        // connection string, and Start confirms it.
        for (String type : new String[] { "Android", "2nd Human", "Network" })
            h.tapText(type);
        h.tapText("Play");
        Harness.type(text);
        h.press("Start");
    }

    /** Bob, the opponent's side, logged in with Smack; what the game sends him is queued. */
    private void loginBob() throws Exception {
        bob = new XMPPConnection(new ConnectionConfiguration("localhost", 5222));
        bob.connect();
        bob.login("bob", "secret");
        // The listener runs on Smack's thread, hence the blocking queue. Only the text between the
        // first foob tags is used, and ping lines are dropped, so expect sees game lines only.
        bob.addPacketListener(packet -> {
            String body = ((Message) packet).getBody();
            if (body != null && body.contains("<foob>"))
                for (String line : body.split("<foob>")[1].split("</foob>")[0].split(";;"))
                    if (!line.equals("ping")) received.add(line);
        }, new MessageTypeFilter(Message.Type.chat));
    }

    private void send(String line) {
        Message m = new Message("alice@localhost", Message.Type.chat);
        m.setBody("<foob>" + line + "</foob>");
        bob.sendPacket(m);
    }

    private String expect(String start) {
        return h.expect(received, start);
    }

    @After
    public void logout() {
        // bob stays null in tests that never log it in.
        if (bob != null) bob.disconnect();
    }

    @Test
    public void shotsAndTurnsCrossOverJabber() throws Exception {
        loginBob();
        openJabberGame("alice@localhost#secret vs bob@localhost");
        // The game announces its player's name first; the reply renames player 2, and the test
        // waits for that before going on.
        expect("name Human");
        send("name Bob");
        h.runUntil(() -> h.game().getFrame().getPlayer2().getName().equals("Bob"), 10);
        Frame game = h.game().getFrame();
        assertTrue(game.pAct.isLocalHuman()); // alice comes first: her side breaks on both devices
        ShotTest.layout(h, "white", 0.4f, -0.9f, "1", -0.5f, 0.05f, "2", 0.3f, 0.9f);
        h.renderer.rotate(-90, 0, 0);
        h.key(KeyEvent.KEYCODE_F);
        // A local shot is sent as a shot line followed by a turn line, after which the network
        // player is active.
        expect("shot ");
        expect("turn ");
        assertTrue(game.pAct.getNet());

        send("shot 0.0 -0.5 0.03 0.0 1.5 0.0 0.0 0.0 0.0");
        // The remote shot is replayed locally: once the white has moved past y = -0.3, the turn
        // line hands play back to the local human.
        h.runUntil(() -> ShotTest.ball(h, "white").transform[13] > -0.3f, 10);
        send("turn ");
        h.runUntil(() -> game.pAct.isLocalHuman(), 20);
    }

    @Test
    public void aWrongPasswordShowsAMessage() {
        openJabberGame("alice@localhost#wrong vs bob@localhost");
        h.runUntil(() -> h.texts().toString().contains("can't log in"), 10);
        new NetworkConnectionSmack1("alice@localhost#wrong vs bob@localhost") {
            @Override
            public void onReadyListener() {
            }
        }.close();
    }
}
