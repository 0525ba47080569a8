import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for the game's score and invite server, for running the game on this machine.
 * It is not part of the MIDlet. Start it with: java stubs/ScoreServer.java [port] (default 8642);
 * it listens on the loopback address only and keeps everything in memory.
 *
 * GET /scores?gid=&uid=&user=&n=&score= keeps each user's best score per game id and answers, one
 * cell a line: "true", a message, the caller's best and rank ("-" without a score), then the
 * top n names and scores ("-" and 0 for empty rows). GET /invite?gid=&uid=&phone=&msg= records the
 * invite and answers "true" and a confirmation naming the number. A refusal answers "false" and
 * the reason.
 */
public class ScoreServer {
    // Game id -> username -> best score, in the order the users first scored
    static final Map<String, Map<String, Integer>> best = new HashMap<>();
    static final List<String> invites = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", ex -> answer(ex, scores(query(ex))));
        server.createContext("/invite", ex -> answer(ex, invite(query(ex))));
        server.start();
        System.out.println("Score server stand-in on http://localhost:" + port + "/");
    }

    static synchronized String scores(Map<String, String> q) {
        String gid = q.get("gid"), user = q.get("user");
        if (gid == null || gid.isEmpty()) {
            return "false\nNo game id was sent";
        }
        if (user == null || user.isEmpty()) {
            return "false\nPlease log in with a username";
        }
        Map<String, Integer> game = best.computeIfAbsent(gid, k -> new LinkedHashMap<>());
        if (q.containsKey("score")) {
            game.merge(user, Integer.parseInt(q.get("score")), Math::max);
        }
        List<Map.Entry<String, Integer>> rows = new ArrayList<>(game.entrySet());
        rows.sort((a, b) -> b.getValue() - a.getValue());

        Integer own = game.get(user);
        int rank = 1;
        for (Map.Entry<String, Integer> row : rows) {
            if (own != null && row.getValue() > own) {
                rank++;
            }
        }
        StringBuilder sb = new StringBuilder("true\nScores updated\n");
        sb.append(own == null ? "0\n-\n" : own + "\n" + rank + "\n");
        int n = q.containsKey("n") ? Integer.parseInt(q.get("n")) : 5;
        for (int i = 0; i < n; i++) {
            sb.append(i < rows.size() ? rows.get(i).getKey() + "\n" + rows.get(i).getValue() + "\n" : "-\n0\n");
        }
        return sb.toString();
    }

    static synchronized String invite(Map<String, String> q) {
        String gid = q.get("gid"), phone = q.getOrDefault("phone", "");
        if (gid == null || gid.isEmpty()) {
            return "false\nNo game id was sent";
        }
        if (phone.length() < 7) {
            return "false\nThe number is too short to dial";
        }
        invites.add(gid + " " + phone + " " + q.getOrDefault("msg", ""));
        System.out.println("Invite: " + invites.get(invites.size() - 1));
        return "true\nInvited " + phone;
    }

    static Map<String, String> query(HttpExchange ex) throws java.io.IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        System.out.println(ex.getRequestURI().getPath() + " " + q);
        return q;
    }

    static void answer(HttpExchange ex, String text) throws java.io.IOException {
        byte[] body = text.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
