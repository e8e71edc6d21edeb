/*
 * Plays a network game against a plain socket that stands in for the other side. startServer takes
 * a free port, opens the game's server dialog on it, connects a socket and trades names. A daemon
 * thread puts every line the game sends, except ping, on a queue, and expect reads from that queue
 * through the harness. The tests check that a local foul hands the turn to the client and that the
 * client's shot, turn and balls lines move the balls and set the colours. They also check that an
 * unknown host shows its exception with no retry, and that a close line brings back the main menu.
 */
package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Harness and its
     * own queue.
     */
    private final Harness h = new Harness();
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Set only by connect and null until then, so only a test that has connected may write lines.
     */
    private PrintWriter out;

    /** Settings: Network, then Play and the game's own dialogs. */
    private void openNetworkGame(String side, String address) {
        h.tapText("Settings");
        h.tapText("Android");
        h.tapText("2nd Human");
        h.tapText("Play");
        h.press(side);
        Harness.type(address);
        h.press("Start");
    }

    /** The client's side: a plain socket that reads the game's lines in the background. */
    private void connect(int port) throws Exception {
        // This follows a frame of the game in startServer; new Socket throws if nothing is
        // listening on the port yet.
        Socket socket = new Socket("127.0.0.1", port);
        out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                // Reads until readLine returns null at the end of the stream; ping lines are
                // dropped so that expect only ever sees game lines.
                for (String line; (line = in.readLine()) != null;)
                    if (!line.equals("ping")) received.add(line);
            } catch (Exception e) {
                // socket closed
            }
        });
        // A daemon thread does not keep the JVM alive, and the catch ends it quietly once the
        // socket closes.
        reader.setDaemon(true);
        reader.start();
    }

    private String expect(String start) {
        return h.expect(received, start);
    }

    private int startServer() throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the probe socket closes at the end of the
        // try, so the game can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        openNetworkGame("Server", String.valueOf(port));
        h.frame();
        connect(port);
        // Sends the client's name first and then waits for the game's own name line before any
        // play starts.
        out.println("name Client");
        expect("name Human");
        return port;
    }

    @Test
    public void shotsAndTurnsCrossBetweenServerAndClient() throws Exception {
        startServer();
        FBGame game = h.game();
        Frame frame = game.getFrame();
        assertTrue(frame.pAct.isLocalHuman());
        assertTrue(frame.pOther.getNet());
        // Only the white at (0.4, -0.9), the 1 at (-0.5, 0.05) and the 2 at (0.3, 0.9) stay on the
        // table.
        ShotTest.layout(h, "white", 0.4f, -0.9f, "1", -0.5f, 0.05f, "2", 0.3f, 0.9f);
        h.renderer.rotate(-90, 0, 0); // no ball hit: a foul, the client is up
        h.key(KeyEvent.KEYCODE_F);
        // The local shot reaches the client as a shot line and then a turn line.
        expect("shot ");
        expect("turn ");
        assertTrue(frame.pAct.getNet());

        out.println("shot 0.0 -0.5 0.03 0.0 1.5 0.0 0.0 0.0 0.0");
        // Waits until the white's y, transform[13], rises above -0.3, so that the client's shot
        // has taken effect before its turn line.
        h.runUntil(() -> ShotTest.ball(h, "white").transform[13] > -0.3f, 10);
        out.println("turn ia white 1;ep 1 3;f 1"); // the client potted the 1: it has the full balls
        out.println("balls 1 -0.65 0.0 -0.1 1,");
        h.runUntil(() -> ShotTest.ball(h, "1").getFallen(), 20);
        assertTrue(frame.pAct.getNet());
        // The cast is needed because getActPlayerColor belongs to PoolFrame, not Frame.
        assertEquals("full", ((PoolFrame) frame).getActPlayerColor());
    }

    @Test
    public void anUnknownHostGivesTheConnectionsMessage() {
        // Names under .invalid never resolve, so the lookup fails without depending on the
        // network.
        openNetworkGame("Client", "no.such.host.invalid:3210");
        h.runUntil(() -> h.texts().contains("UnknownHostException"), 10);
        List<?> messages = (List<?>) Harness.field(h.main().getObjByName("Message"), "messages");
        // A second connection to the same host; the message count before and after its update and
        // writeMessage shows whether it tried to connect again.
        NetworkConnection net = new NetworkConnection("no.such.host.invalid:3210");
        int queued = messages.size();
        net.update();
        net.writeMessage("ping\n");
        assertEquals(queued, messages.size()); // not tried again
    }

    @Test
    public void closeEndsTheGame() throws Exception {
        startServer();
        // The client ends the game with a bare close line.
        out.println("close");
        h.runUntil(() -> h.texts().contains("opponent left the game"), 10);
        assertTrue(h.main().getObjByName("MainMenu").getVisible());
    }
}
