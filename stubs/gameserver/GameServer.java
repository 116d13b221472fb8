// Stand-in for the game server: TCP on 25927 (varint32 length + TransportMessage) and HTTP on 8080, in memory.
package gameserver;

import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.*;
import by.briretor.kingsquare.util.EloRating;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

/**
 * One lock (this) guards all state. Start once per instance: start() binds both ports on the loopback
 * address, stop() frees them. Users are known from their first LOGIN; statistics live only in memory.
 */
public class GameServer {
    public static final int TCP_PORT = 25927, HTTP_PORT = 8080, BOARD_SIZE = 5;

    static final class Session {
        final String token;
        String name;
        Language language = Language.RUSSIAN;
        Socket conn;                       // null while offline
        Game game;
        Session offerTo, offerFrom;        // pending direct offer, seen from either side
        int wins, loses, elo = 1000, totalScore;
        final List<String> history = new ArrayList<>();   // JSON objects, newest first
        ScheduledFuture<?> dropTimer;
        Session(String token) { this.token = token; }
    }

    static final class Game {
        final Session[] players;
        final Language language;
        final String startWord;
        final String[][] board = new String[BOARD_SIZE][BOARD_SIZE];   // [row][column]
        final List<List<String>> words = List.of(new ArrayList<>(), new ArrayList<>());
        final int[] scores = new int[2];
        int turn;
        long turnStart = System.currentTimeMillis();
        Session drawOfferBy;

        Game(Session a, Session b, String word, int first) {
            players = new Session[] {a, b};
            language = a.language;
            startWord = word;
            turn = first;
            int row = Math.round(word.length() / 2f) - 1;   // as GameFieldView.setStartWord
            for (int i = 0; i < word.length(); i++) board[row][i] = String.valueOf(word.charAt(i));
        }
        int idx(Session s) { return players[0] == s ? 0 : 1; }
        void passTurn() { turn = 1 - turn; turnStart = System.currentTimeMillis(); }
        boolean used(String w) { return w.equals(startWord) || words.get(0).contains(w) || words.get(1).contains(w); }
        boolean filled(int x, int y) { return x >= 0 && y >= 0 && x < BOARD_SIZE && y < BOARD_SIZE && board[y][x] != null; }
        boolean full() { return Arrays.stream(board).flatMap(Arrays::stream).allMatch(Objects::nonNull); }
    }

    final int minVersion, turnTimeout, reconnectGrace;
    final Map<Language, Set<String>> dictionaries = new EnumMap<>(Language.class);
    private final Map<Language, List<String>> startWords = new EnumMap<>(Language.class);
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, List<IngoingChatMessage.MessageEntry>> mail = new HashMap<>();
    final List<Session> waiting = new ArrayList<>();
    private final Random random = new Random();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private long lastRandomGame = System.currentTimeMillis();
    private volatile boolean running;
    private ServerSocket serverSocket;
    private HttpServer http;
    private ScheduledExecutorService timer;
    private Thread acceptThread;

    public GameServer(File dictionaryDir) { this(dictionaryDir, Integer.MIN_VALUE, 60, 60); }

    public GameServer(File dictionaryDir, int minVersion) { this(dictionaryDir, minVersion, 60, 60); }

    /** Versions below minVersion are refused; turnTimeout and reconnectGrace are in seconds. */
    public GameServer(File dictionaryDir, int minVersion, int turnTimeout, int reconnectGrace) {
        this.minVersion = minVersion;
        this.turnTimeout = turnTimeout;
        this.reconnectGrace = reconnectGrace;
        for (Language l : Language.values()) {
            File f = new File(dictionaryDir, l == Language.RUSSIAN ? "ru.txt" : "en.txt");
            Set<String> words = new HashSet<>();
            try {
                if (f.isFile()) for (String w : Files.readAllLines(f.toPath())) if (!w.isBlank()) words.add(w.trim().toUpperCase(Locale.ROOT));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            dictionaries.put(l, words);
            startWords.put(l, words.stream().filter(w -> w.length() == BOARD_SIZE).sorted().toList());
        }
        if (startWords.get(Language.RUSSIAN).isEmpty()) throw new IllegalArgumentException("no " + BOARD_SIZE + "-letter words in " + new File(dictionaryDir, "ru.txt"));
    }

    public void start() throws IOException {
        running = true;
        timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "gameserver-timer"));
        InetAddress host = InetAddress.getLoopbackAddress();
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(host, TCP_PORT));
            http = HttpServer.create(new InetSocketAddress(host, HTTP_PORT), 0);
            http.createContext("/balda/", new HttpApi(this));
            http.start();
        } catch (IOException e) {
            stop();
            throw e;
        }
        ServerSocket listening = serverSocket;
        acceptThread = daemon(() -> acceptLoop(listening), "gameserver-accept");
        acceptThread.start();
    }

    public void stop() {
        running = false;
        synchronized (sockets) {   // with acceptLoop: no connection outlives stop()
            try { if (serverSocket != null) serverSocket.close(); } catch (IOException ignored) { }
            for (Socket s : sockets) close(s);
        }
        try {   // the port is free only once accept() has returned
            if (acceptThread != null) acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (http != null) http.stop(0);
        if (timer != null) timer.shutdownNow();
    }

    /** Operator: shows a text to a connected user (dialog 30000). */
    public synchronized boolean sendServerMessage(String token, String text) {
        Session s = sessions.get(token);
        if (s == null || s.conn == null) return false;
        send(s, msg(Type.SERVER_MESSAGE).setMessage(text));
        return true;
    }

    /** Operator: sends DISCONNECT (the client then leaves the network); a running game is lost as if quit. */
    public synchronized boolean disconnect(String token) {
        Session s = sessions.get(token);
        if (s == null || s.conn == null) return false;
        clearPending(s);
        if (s.game != null) quit(s, true);
        send(s, msg(Type.DISCONNECT));
        return true;
    }

    /** Operator: ends the user's running game as won by that user; GAME_WIN and GAME_LOSE carry the text. */
    public synchronized boolean declareWinner(String token, String text) {
        Session s = sessions.get(token);
        if (s == null || s.game == null) return false;
        Game g = s.game;
        send(s, msg(Type.GAME_WIN).setMessage(text));
        send(g.players[1 - g.idx(s)], msg(Type.GAME_LOSE).setMessage(text));
        finish(g, g.idx(s) == 0 ? 1 : -1, null);
        return true;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(new File(args.length > 0 ? args[0] : "target/assets/dict"));
        server.start();
        System.out.println("Game server stand-in on TCP " + TCP_PORT + ", HTTP " + HTTP_PORT + ". Commands: say TOKEN TEXT | kick TOKEN | win TOKEN TEXT");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split("\\s+", 3);
            boolean ok = p[0].equals("say") && p.length == 3 ? server.sendServerMessage(p[1], p[2])
                    : p[0].equals("kick") && p.length >= 2 ? server.disconnect(p[1])
                    : p[0].equals("win") && p.length == 3 && server.declareWinner(p[1], p[2]);
            System.out.println(ok ? "done" : "no such connected user / command");
        }
        Thread.currentThread().join();   // stdin closed: keep serving
    }

    // ---- TCP ----

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void acceptLoop(ServerSocket listening) {
        try {
            while (true) {
                Socket c = listening.accept();
                c.setTcpNoDelay(true);
                synchronized (sockets) {   // accept() may still return a connection after close()
                    if (listening.isClosed()) {
                        close(c);
                        return;
                    }
                    sockets.add(c);
                }
                daemon(() -> serve(c), "gameserver-conn").start();
            }
        } catch (IOException closed) { }
    }

    private void serve(Socket c) {
        try (InputStream in = new BufferedInputStream(c.getInputStream())) {
            for (TransportMessage m; (m = TransportMessage.parseDelimitedFrom(in)) != null; ) {
                try {
                    handle(c, m);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException ignored) {
        } finally {
            close(c);
            sockets.remove(c);
            closed(c);
        }
    }

    private static void close(Socket c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    static TransportMessage.Builder msg(Type type) { return TransportMessage.newBuilder().setType(type); }

    private void send(Session s, TransportMessage.Builder m) { sendTo(s.conn, m); }

    private static void sendTo(Socket c, TransportMessage.Builder m) {
        if (c == null) return;
        try {
            m.build().writeDelimitedTo(c.getOutputStream());
        } catch (IOException e) {
            close(c);
        }
    }

    synchronized void handle(Socket c, TransportMessage m) {
        if (m.getType() == Type.HEARTBEAT || !m.hasToken()) return;
        Session s = sessions.get(m.getToken());
        if (s != null && s.conn != c) {   // the newest connection speaks for the token
            s.conn = c;
            if (s.dropTimer != null) s.dropTimer.cancel(false);
        }
        switch (m.getType()) {
            case CHECK_VERSION: {
                boolean ok = m.getCheckVersionMessage().getVersion() >= minVersion;
                sendTo(c, msg(Type.CHECK_VERSION_RESULT).setCheckVersionResultMessage(CheckVersionResultMessage.newBuilder().setOk(ok)));
                return;
            }
            case LOGIN: {
                String name = m.getLoginMessage().getUsername().trim();
                boolean taken = sessions.values().stream().anyMatch(o -> o.conn != null && !o.token.equals(m.getToken()) && name.equalsIgnoreCase(o.name));
                if (name.isEmpty() || taken) {   // a name is one online player's at a time
                    sendTo(c, msg(Type.LOGIN_RESULT).setLoginResultMessage(LoginResultMessage.newBuilder().setOk(false)
                            .setMessage(taken ? "The name " + name + " is taken" : "The user name is empty")));
                    return;
                }
                if (s == null) sessions.put(m.getToken(), s = new Session(m.getToken()));
                s.conn = c;
                s.name = name;
                s.language = m.getLoginMessage().getLanguage();
                clearPending(s);
                if (s.game != null) quit(s, true);   // a fresh login abandons a game left behind
                send(s, msg(Type.LOGIN_RESULT).setLoginResultMessage(LoginResultMessage.newBuilder().setOk(true)));
                List<IngoingChatMessage.MessageEntry> queued = mail.remove(s.token);
                if (queued != null) {
                    IngoingChatMessage.MessageEntry last = queued.get(queued.size() - 1);
                    send(s, msg(Type.INGOING_CHAT_MESSAGE).setToken(last.getToken()).setIngoingChatMessage(
                            IngoingChatMessage.newBuilder().setName(last.getUsername()).addAllMessages(queued)));
                }
                return;
            }
            case GET_STATUS:
                sendTo(c, msg(Type.STATUS).setStatusMessage(status(s)));
                return;
            default:
        }
        if (s == null) return;   // not logged in
        Game g = s.game;
        Session opp = g == null ? null : g.players[1 - g.idx(s)];
        switch (m.getType()) {
            case CHANGE_SETTINGS:
                if (!m.getChangeSettingsMessage().getUsername().isBlank()) s.name = m.getChangeSettingsMessage().getUsername().trim();
                s.language = m.getChangeSettingsMessage().getLanguage();
                break;
            case PLAY_RANDOM_GAME:
                if (g != null) break;
                clearPending(s);
                Session other = null;
                for (Session w : waiting) if (w.language == s.language && other == null) other = w;
                if (other != null) {
                    lastRandomGame = System.currentTimeMillis();
                    startGame(other, s);
                } else {
                    waiting.add(s);
                    send(s, msg(Type.TIME_SINCE_LAST_RANDOM_GAME).setEllapsed((int) ((System.currentTimeMillis() - lastRandomGame) / 1000)));
                }
                break;
            case STOP_WAITING_FOR_OPPONENT: case REJECT_OFFER: case DECLINE_OFFER:
                clearPending(s);
                break;
            case MAKE_GAME_OFFER: {
                if (g != null) break;
                clearPending(s);
                Session t = sessions.get(m.getMakeGameOfferMessage().getRemoteToken());
                if (t == null || t == s || t.conn == null || t.game != null || waiting.contains(t) || t.offerTo != null || t.offerFrom != null) {
                    send(s, msg(Type.USER_IS_BUSY));
                } else {
                    s.offerTo = t;
                    t.offerFrom = s;
                    send(t, msg(Type.GAME_OFFER).setGameOfferMessage(GameOfferMessage.newBuilder().setRemoteToken(userJson(s))));
                }
                break;
            }
            case ACCEPT_GAME_OFFER: {
                Session o = s.offerFrom;
                s.offerFrom = null;
                if (o == null || o.offerTo != s || g != null) {
                    send(s, msg(Type.OFFER_DECLINED));   // withdrawn meanwhile
                } else {
                    o.offerTo = null;
                    startGame(o, s);
                }
                break;
            }
            case MAKE_MOVE:
                if (g != null && g.turn == g.idx(s)) move(s, g, opp, m);
                else if (m.hasMoveInfo()) send(s, msg(Type.MOVE_REJECTED));   // not in a game or not this player's turn
                break;
            case QUIT_GAME:
                if (g != null) quit(s, false);
                break;
            case OFFER_DRAW_GAME:
                if (g == null) break;
                g.drawOfferBy = s;
                send(opp, msg(Type.OFFER_DRAW_GAME));
                break;
            case ACCEPT_DRAW_GAME_OFFER:
                if (g == null || g.drawOfferBy != opp) break;
                send(opp, msg(Type.DRAW_GAME_OFFER_ACCEPTED));
                finish(g, 0, null);
                break;
            case DECLINE_DRAW_GAME_OFFER:
                if (g == null || g.drawOfferBy != opp) break;
                g.drawOfferBy = null;
                send(opp, msg(Type.DRAW_GAME_OFFER_DECLINED));
                break;
            case OUTGOING_CHAT_MESSAGE: {
                OutgoingChatMessage out = m.getOutgoingChatMessage();
                IngoingChatMessage.MessageEntry entry = IngoingChatMessage.MessageEntry.newBuilder().setMessage(out.getMessage())
                        .setToken(s.token).setTimestamp(System.currentTimeMillis()).setUsername(s.name).build();
                Session dest = sessions.get(out.getDestToken());
                if (dest != null && dest.conn != null) {
                    send(dest, msg(Type.INGOING_CHAT_MESSAGE).setToken(s.token).setIngoingChatMessage(
                            IngoingChatMessage.newBuilder().setName(s.name).addMessages(entry)));
                } else {
                    mail.computeIfAbsent(out.getDestToken(), k -> new ArrayList<>()).add(entry);
                }
                break;
            }
            default:
        }
    }

    private synchronized void closed(Socket c) {
        for (Session s : sessions.values()) {
            if (s.conn != c) continue;
            s.conn = null;
            clearPending(s);
            Game g = s.game;
            if (g != null && running) s.dropTimer = timer.schedule(() -> dropped(s, g), reconnectGrace, TimeUnit.SECONDS);
        }
    }

    private synchronized void dropped(Session s, Game g) {
        if (s.conn == null && s.game == g) quit(s, true);
    }

    /** Ends the player's wait for a random game and any offer it made or received. */
    private void clearPending(Session s) {
        waiting.remove(s);
        Session t = s.offerTo, o = s.offerFrom;
        s.offerTo = s.offerFrom = null;
        if (t != null && t.offerFrom == s) {
            t.offerFrom = null;
            send(t, msg(Type.OFFER_REJECTED));
        }
        if (o != null && o.offerTo == s) {
            o.offerTo = null;
            send(o, msg(Type.OFFER_DECLINED));
        }
    }

    private void startGame(Session a, Session b) {
        clearPending(a);
        clearPending(b);
        List<String> words = startWords.get(a.language);
        if (words.isEmpty()) words = startWords.get(Language.RUSSIAN);
        Game g = new Game(a, b, words.get(random.nextInt(words.size())), random.nextInt(2));
        a.game = b.game = g;
        for (int i = 0; i < 2; i++) {
            Session other = g.players[1 - i];
            send(g.players[i], msg(Type.START_GAME).setStartGameMessage(StartGameMessage.newBuilder().setWord(g.startWord)
                    .setFirstTurn(g.turn == i).setTimeout(turnTimeout).setOpponentName(other.name).setToken(other.token)));
        }
    }

    private void move(Session s, Game g, Session opp, TransportMessage m) {
        if (!m.hasMoveInfo()) {   // skip: nothing back to the mover
            g.passTurn();
            send(opp, msg(Type.OPPONENT_MADE_MOVE));
            return;
        }
        MoveInfo mi = m.getMoveInfo();
        String word = mi.getWord().toUpperCase(Locale.ROOT);
        if (!valid(g, mi, word)) {
            send(s, msg(Type.MOVE_REJECTED));
            return;
        }
        int me = g.idx(s);
        g.board[mi.getY()][mi.getX()] = mi.getLetter().toUpperCase(Locale.ROOT);
        g.words.get(me).add(word);
        g.scores[me] += word.length();
        g.passTurn();
        send(s, msg(Type.MOVE_APPROVED));
        send(opp, msg(Type.OPPONENT_MADE_MOVE).setMoveInfo(mi));
        if (g.full()) finish(g, Integer.compare(g.scores[0], g.scores[1]), null);
    }

    /** The new letter goes into an empty cell next to a letter; the path of adjacent cells spells the word through it. */
    private boolean valid(Game g, MoveInfo mi, String word) {
        int x = mi.getX(), y = mi.getY();
        String letter = mi.getLetter().toUpperCase(Locale.ROOT);
        if (x < 0 || y < 0 || x >= BOARD_SIZE || y >= BOARD_SIZE || g.board[y][x] != null || letter.length() != 1
                || !(g.filled(x - 1, y) || g.filled(x + 1, y) || g.filled(x, y - 1) || g.filled(x, y + 1))
                || !dictionaries.get(g.language).contains(word) || g.used(word)
                || mi.getWordXCount() != word.length() || mi.getWordYCount() != word.length()) return false;
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < word.length(); i++) {
            int cx = mi.getWordX(i), cy = mi.getWordY(i);
            boolean isNew = cx == x && cy == y;
            if (!isNew && !g.filled(cx, cy) || !seen.add(cy * BOARD_SIZE + cx)) return false;
            if (i > 0 && Math.abs(cx - mi.getWordX(i - 1)) + Math.abs(cy - mi.getWordY(i - 1)) != 1) return false;
            if ((isNew ? letter : g.board[cy][cx]).charAt(0) != word.charAt(i)) return false;
        }
        return seen.contains(y * BOARD_SIZE + x);
    }

    private void quit(Session s, boolean disconnect) {
        Game g = s.game;
        send(g.players[1 - g.idx(s)], msg(Type.OPPONENT_QUITTED).setOpponentQuittedMessage(OpponentQuittedMessage.newBuilder().setDisconnect(disconnect)));
        finish(g, g.idx(s) == 0 ? -1 : 1, s);
    }

    /**
     * Records the result (1: the first player won, 0: draw, -1: the second won) for both players. The
     * history shows the score of a player who quit (or lost the connection) as -1: the game was not finished.
     */
    private void finish(Game g, int result, Session quitter) {
        Session a = g.players[0], b = g.players[1];
        int ra = result > 0 ? 1 : 0, rb = result < 0 ? 1 : 0;
        int eloA = EloRating.calcRating(a.elo, ra, b.elo, rb), eloB = EloRating.calcRating(b.elo, rb, a.elo, ra);
        int[] shown = g.scores.clone();
        if (quitter != null) shown[g.idx(quitter)] = -1;
        a.totalScore += g.scores[0];
        b.totalScore += g.scores[1];
        record(a, b, shown[0], shown[1], result, eloA);
        record(b, a, shown[1], shown[0], -result, eloB);
        a.game = b.game = null;
    }

    private static void record(Session s, Session opp, int own, int other, int result, int elo) {
        s.elo = elo;
        if (result > 0) s.wins++;
        if (result < 0) s.loses++;
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        s.history.add(0, "{\"token\":" + quote(s.token) + ",\"gameDate\":{\"time\":" + quote(date) + "},\"opponentName\":" + quote(opp.name)
                + ",\"ownScore\":" + own + ",\"opponentScore\":" + other + ",\"opponentToken\":" + quote(opp.token) + "}");
    }

    private StatusMessage.Builder status(Session s) {
        StatusMessage.Builder st = StatusMessage.newBuilder();
        if (s == null) return st.setStatus(StatusMessage.Status.DISCONNECTED);
        Game g = s.game;
        if (g == null) return st.setStatus(StatusMessage.Status.ONLINE);
        int me = g.idx(s);
        st.setStatus(StatusMessage.Status.PLAYING).setTimeout(turnTimeout).setMyTurn(g.turn == me)
                .setEllapsed((int) ((System.currentTimeMillis() - g.turnStart) / 1000))
                .setFirstScore(g.scores[me]).setSecondScore(g.scores[1 - me])
                .addAllFirstUserWords(g.words.get(me)).addAllSecondUserWords(g.words.get(1 - me));
        for (String[] row : g.board) {
            Line.Builder line = Line.newBuilder();
            for (String cell : row) line.addLetters(cell == null ? "" : cell);
            st.addLines(line);
        }
        return st;
    }

    /** The user object of the HTTP side, also sent inside GAME_OFFER. */
    static String userJson(Session s) {
        return "{\"token\":" + quote(s.token) + ",\"userName\":" + quote(s.name) + ",\"wins\":" + s.wins + ",\"loses\":" + s.loses
                + ",\"elo\":" + s.elo + ",\"totalScore\":" + s.totalScore + ",\"language\":" + quote(s.language.name()) + "}";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
