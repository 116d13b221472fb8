// Stand-in for the game server: its HTTP side on port 8080 (GET /balda/...), answered from the GameServer's memory.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.*;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.stream.Collectors;

final class HttpApi implements HttpHandler {
    private final GameServer server;
    private final Map<String, String> meanings = new HashMap<>();

    HttpApi(GameServer server) throws IOException {
        this.server = server;
        // meanings.txt sits next to this class: on the class path if copied there, else in the source tree
        InputStream in = HttpApi.class.getResourceAsStream("meanings.txt");
        File src = new File("stubs/gameserver/meanings.txt");
        if (in == null && src.isFile()) in = Files.newInputStream(src.toPath());
        if (in == null) return;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] p = line.split("\t", 2);
                if (p.length == 2 && !line.startsWith("#")) meanings.put(p[0].trim().toUpperCase(Locale.ROOT), p[1].trim());
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/balda/".length());
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                query.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body;
        synchronized (server) {
            body = answer(path, query);
        }
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        boolean json = body != null && (body.startsWith("{") || body.startsWith("["));
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + "; charset=UTF-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The response body, or null for 404. */
    private String answer(String path, Map<String, String> query) {
        List<GameServer.Session> byElo = new ArrayList<>(server.sessions.values());
        byElo.sort(Comparator.comparingInt(s -> -s.elo));
        GameServer.Session user = server.sessions.get(query.getOrDefault("token", ""));
        if (path.equals("onlineuserentitys")) {
            return users(server.sessions.values().stream().filter(s -> s.conn != null).toList());
        } else if (path.equals("statisticses/best")) {
            return users(byElo);
        } else if (path.equals("statisticses/bestByScore")) {
            List<GameServer.Session> byScore = new ArrayList<>(server.sessions.values());
            byScore.sort(Comparator.comparingInt(s -> -s.totalScore));
            return users(byScore);
        } else if (path.startsWith("statisticses/position/")) {
            GameServer.Session s = server.sessions.get(path.substring("statisticses/position/".length()));
            return s == null ? null : "{\"position\":" + byElo.indexOf(s) + ",\"count\":" + byElo.size() + "}";
        } else if (path.startsWith("statisticses/")) {
            GameServer.Session s = server.sessions.get(path.substring("statisticses/".length()));
            return s == null ? null : GameServer.userJson(s);
        } else if (path.equals("gamehistorys") && "ByTokenEquals".equals(query.get("find"))) {
            return "[" + (user == null ? "" : String.join(",", user.history)) + "]";
        } else if (path.equals("user")) {
            return user == null || user.conn == null && user.game == null ? "OFFLINE" : user.game != null ? "PLAYING" : "ONLINE";
        } else if (path.equals("wordmeaningsjson") && "ByWordEquals".equals(query.get("find"))) {
            String meaning = meanings.get(query.getOrDefault("word", "").trim().toUpperCase(Locale.ROOT));
            return meaning == null ? null : "{\"meaning\":" + GameServer.quote(meaning) + "}";
        }
        return null;
    }

    private static String users(List<GameServer.Session> list) {
        return list.stream().map(GameServer::userJson).collect(Collectors.joining(",", "[", "]"));
    }
}
