// Stand-in for the game's online servers (a game's server, not available here): it registers
// unique network names (register.php) and keeps the Speed Pool hall of fame (hsc.php) in memory.
// Run: java stubs/server/scoreserver/ScoreServer.java PORT, and start the game with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT so that its requests come here.
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    private final List<String> names = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();
    private int registered = 0;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** Serves on the port (0: any free one); the caller stops the returned server. */
    public static HttpServer start(int port) throws IOException {
        ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/register.php", e -> reply(e, scores.register(query(e).get("username"))));
        server.createContext("/hsc.php", e -> {
            Map<String, String> q = query(e);
            reply(e, scores.rank(q.get("username"), q.get("cmd")));
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange e) {
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    private static void reply(HttpExchange e, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(body.isEmpty() ? 400 : 200, b.length == 0 ? -1 : b.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(b);
        }
    }

    /** A name ending in '#' gets a number behind it that no other name had. */
    synchronized String register(String name) {
        if (name == null || !name.endsWith("#"))
            return "";
        return name + Integer.toHexString(0x1000 + registered++) + "\n";
    }

    /** Ranks a time (hundredths of a second) among the ten best, and answers with the list. */
    synchronized String rank(String name, String cmd) {
        int score;
        try {
            score = decode(cmd.substring(0, 8));
        } catch (RuntimeException e) {
            return "";
        }
        int pos = 0;
        while (pos < scores.size() && scores.get(pos) <= score)
            pos++;
        StringBuilder sb = new StringBuilder();
        if (pos < 10) {
            names.add(pos, name);
            scores.add(pos, score);
            if (scores.size() > 10) {
                names.remove(10);
                scores.remove(10);
            }
            sb.append("Your rank ").append(pos + 1).append(" <br>\n");
        }
        for (int i = 0; i < scores.size(); i++)
            sb.append(i + 1).append(' ').append(names.get(i)).append(' ').append(scores.get(i)).append(" x\n");
        return sb.toString();
    }

    /**
     * One block of the game's score code: the low hex digit is the key, the rest is the score
     * times 16 plus the key, its bits swapped in pairs, nibbles and bytes as the key says, xored.
     */
    static int decode(String hex) {
        int v = (int) Long.parseLong(hex, 16);
        int key = v & 15;
        int code = (8336427 * key + 3) & 0xFFFFFF;
        int s = (v >>> 4) ^ code;
        for (int level = 0; level <= 2; level++)
            if (((code >> level) & 1) == 1)
                s = swapHalves(s, level);
        if ((s & 15) != key)
            throw new IllegalArgumentException("bad score code");
        return s >> 4;
    }

    private static int swapHalves(int s, int level) {
        int bits = 1 << (level + 1), half = bits / 2, mask = (1 << half) - 1;
        int r = 0;
        for (int shift = 0; shift < 24; shift += bits) {
            int chunk = (s >>> shift) & ((1 << bits) - 1);
            r |= (((chunk & mask) << half) | (chunk >>> half)) << shift;
        }
        return r | (s & ~0xFFFFFF);
    }
}
