package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.BaseNetworkPage;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.MoveInfo;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.StartGameMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Random games against a second player that the test plays over the protocol. */
@RunWith(RobolectricTestRunner.class)
public class NetworkGameTest {

    private MainDriver app;
    private ProtocolClient opponent;
    private NetworkGamePage game;
    private GameFieldView field;

    @After
    public void close() throws IOException {
        if (opponent != null) {
            opponent.close();
        }
        app.close();
    }

    /** The app in the lobby as name, the opponent logged in as name + "Opp". */
    private void lobbyAndOpponent(String name) throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.networkLobby(name);
        opponent = new ProtocolClient(name + "-opponent").login(name + "Opp");
    }

    /** Both ask for a random game; returns the opponent's START_GAME once the app shows the game. */
    private StartGameMessage randomGame() throws IOException {
        app.click(R.id.network_random_game);
        assertTrue(app.showing(10401));
        opponent.send(Type.PLAY_RANDOM_GAME);
        StartGameMessage start = opponent.expect(Type.START_GAME).getStartGameMessage();
        game = app.waitForPage(NetworkGamePage.class);
        field = Play.field(game);
        return start;
    }

    /** A random game in which the app has the turn: an opponent who moves first skips. */
    private void randomGameAppMoves() throws IOException {
        if (randomGame().getFirstTurn()) {
            opponent.send(Type.MAKE_MOVE);
            MainDriver.waitFor(field::isEnabled);
        }
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private String dialogMessage(int id) {
        return ((TextView) app.dialog(id).findViewById(R.id.message)).getText().toString();
    }

    /** Waits for the condition while the clock runs on (the highlight of the opponent's word, its clear). */
    private static void waitRunning(BooleanSupplier condition) {
        MainDriver.waitFor(() -> {
            Play.advance(100);
            return condition.getAsBoolean();
        });
    }

    private void waitForLobby() {
        waitRunning(() -> app.container.getCurrent() instanceof NetworkLobbyPage && !app.container.isInTransition()
                && app.container.getNetworkPageController().getState() == GameHandler.State.LOGGED_IN);
    }

    /** A copy of the field's letters. */
    private Character[][] board() {
        return Arrays.stream(field.getLetters()).map(Character[]::clone).toArray(Character[][]::new);
    }

    /** MoveInfo as the app sends it: x is the column, y the row. */
    static MoveInfo moveInfo(Play.Move move) {
        MoveInfo.Builder info = MoveInfo.newBuilder().setWord(move.word).setLetter(String.valueOf(move.letter))
                .setX(move.col).setY(move.row);
        for (int[] cell : move.path) {
            info.addWordX(cell[1]).addWordY(cell[0]);
        }
        return info.build();
    }

    /** Skip button, yes in dialog 519: the opponent gets a move without a letter. */
    private void skip() throws IOException {
        app.click(R.id.game_skip_btn);
        app.clickInDialog(519, R.id.dialog_btn_left);
        assertFalse(opponent.expect(Type.OPPONENT_MADE_MOVE).hasMoveInfo());
    }

    private void appMove(Play.Move move) {
        Play.enter(app, game, move);
        app.click(R.id.game_accept_btn);
    }

    /** The opponent's move, approved; then the app has the turn and has shown the letter and the word. */
    private void opponentMove(Play.Move move) throws IOException {
        opponent.send(TransportMessage.newBuilder().setType(Type.MAKE_MOVE).setMoveInfo(moveInfo(move)));
        opponent.expect(Type.MOVE_APPROVED);
        waitRunning(() -> Objects.equals(field.getLetters()[move.row][move.col], move.letter) && field.isEnabled()
                && text(R.id.info).equals(move.word));
    }

    /** Moves that fill the field, found depth first: a cell with the fewest moves first. */
    private static boolean fill(Character[][] letters, Set<String> used, List<Play.Move> plan) {
        Map<Integer, List<Play.Move>> byCell = new HashMap<>();
        for (Play.Move m : Play.moves(letters, 4)) {
            if (!used.contains(m.word)) {
                byCell.computeIfAbsent(m.row * 5 + m.col, k -> new ArrayList<>()).add(m);
            }
        }
        if (byCell.isEmpty()) {
            return Arrays.stream(letters).flatMap(Arrays::stream).allMatch(Objects::nonNull);
        }
        List<Play.Move> fewest = Collections.min(byCell.values(), Comparator.comparingInt(List::size));
        for (Play.Move m : fewest.subList(0, Math.min(3, fewest.size()))) {
            letters[m.row][m.col] = m.letter;
            used.add(m.word);
            plan.add(m);
            if (fill(letters, used, plan)) {
                return true;
            }
            letters[m.row][m.col] = null;
            used.remove(m.word);
            plan.remove(plan.size() - 1);
        }
        return false;
    }

    @Test
    public void randomGameMovesSkipsAndTurnTimer() throws IOException {
        lobbyAndOpponent("Random6");
        StartGameMessage start = randomGame();
        assertEquals(start.getWord(), Arrays.stream(field.getLetters()[2]).map(String::valueOf).collect(Collectors.joining()));
        assertEquals("Random6", start.getOpponentName());
        assertEquals("Random6Opp", text(R.id.second_player_name));
        assertEquals(!start.getFirstTurn(), field.isEnabled());
        if (start.getFirstTurn()) {
            opponent.send(Type.MAKE_MOVE);
            MainDriver.waitFor(field::isEnabled);
        }
        // a letter that makes no word: the server rejects it, the turn stays
        Play.Move unknown = new Play.Move();
        unknown.row = 1;
        unknown.letter = 'Ъ';
        unknown.word = "Ъ" + start.getWord().charAt(0);
        unknown.path = new int[][] {{1, 0}, {2, 0}};
        appMove(unknown);
        MainDriver.waitFor(() -> ShadowToast.showedToast(app.main.getString(R.string.multiplayer_word_not_found, unknown.word)));
        assertTrue(field.isEnabled());
        // a word below the start word: approved, and the opponent gets the same move
        List<String> used = new ArrayList<>(List.of(start.getWord()));
        Play.Move mine = Play.moves(board(), 4).stream().filter(m -> m.row == 3 && !used.contains(m.word)).findFirst().get();
        appMove(mine);
        assertEquals(moveInfo(mine), opponent.expect(Type.OPPONENT_MADE_MOVE).getMoveInfo());
        MainDriver.waitFor(() -> text(R.id.brain_score).equals(String.valueOf(mine.word.length())));
        assertFalse(field.isEnabled());
        used.add(mine.word);
        // the same word read from the cell above is used: rejected; a new word: approved, the app shows it
        mine.row = 1;
        for (int[] cell : mine.path) {
            cell[0] = cell[0] == 3 ? 1 : 2;
        }
        opponent.send(TransportMessage.newBuilder().setType(Type.MAKE_MOVE).setMoveInfo(moveInfo(mine)));
        opponent.expect(Type.MOVE_REJECTED);
        Play.Move theirs = Play.freeMove(board(), used);
        opponentMove(theirs);
        assertEquals(String.valueOf(theirs.word.length()), text(R.id.droid_score));
        // the app skips: the opponent gets a move without a letter
        skip();
        assertFalse(field.isEnabled());
        // the opponent skips, then the app's turn times out
        opponent.send(Type.MAKE_MOVE);
        MainDriver.waitFor(field::isEnabled);
        Play.advance(start.getTimeout() * 1000L + 1000);
        assertFalse(opponent.expect(Type.OPPONENT_MADE_MOVE).hasMoveInfo());
        assertEquals(app.main.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
        assertFalse(field.isEnabled());
    }

    @Test
    public void fullFieldEndsTheGameWithTheScores() throws IOException {
        lobbyAndOpponent("Full6");
        StartGameMessage start = randomGame();
        List<Play.Move> plan = new ArrayList<>();
        assertTrue(fill(board(), new HashSet<>(Set.of(start.getWord())), plan));
        if (!start.getFirstTurn()) {
            skip();
        }
        // the opponent makes the first move and the last two: the app looks at the word for 2 s, then skips
        int own = 0, other = 0;
        for (int i = 0; i < plan.size(); i++) {
            Play.Move move = plan.get(i);
            if (i % 2 == 1 && i < plan.size() - 1) {
                appMove(move);
                opponent.expect(Type.OPPONENT_MADE_MOVE);
                own += move.word.length();
            } else {
                if (i % 2 == 1) {
                    Play.advance(2000);
                    skip();
                }
                opponentMove(move);
                other += move.word.length();
            }
        }
        waitForLobby();
        assertTrue(app.showing(403));
        assertEquals(app.main.getString(own > other ? R.string.network_win_message : own < other ? R.string.network_lose_message
                : R.string.network_draw_message, own), dialogMessage(403));
    }

    @Test
    public void drawOffersDeclinedAndAccepted() throws IOException {
        lobbyAndOpponent("Draw6");
        randomGameAppMoves();
        // the app offers, the opponent declines
        app.click(R.id.offer_draw_game);
        app.clickInDialog(900, R.id.dialog_btn_left);
        assertTrue(app.showing(901));
        opponent.expect(Type.OFFER_DRAW_GAME);
        opponent.send(Type.DECLINE_DRAW_GAME_OFFER);
        MainDriver.waitFor(() -> !app.showing(901));
        assertEquals(app.main.getString(R.string.network_game_offer_draw_refused), ShadowToast.getTextOfLatestToast());
        // the opponent offers, the app declines
        opponent.send(Type.OFFER_DRAW_GAME);
        MainDriver.waitFor(() -> app.showing(902));
        app.clickInDialog(902, R.id.dialog_btn_right);
        opponent.expect(Type.DRAW_GAME_OFFER_DECLINED);
        // the opponent offers again, the app accepts: a draw
        opponent.send(Type.OFFER_DRAW_GAME);
        MainDriver.waitFor(() -> app.showing(902));
        app.clickInDialog(902, R.id.dialog_btn_left);
        opponent.expect(Type.DRAW_GAME_OFFER_ACCEPTED);
        waitForLobby();
        assertEquals(app.main.getString(R.string.network_draw_accepted, 0), dialogMessage(403));
        // next game: the app offers, the opponent accepts
        app.clickInDialog(403, R.id.dialog_btn_left);
        randomGameAppMoves();
        app.click(R.id.offer_draw_game);
        app.clickInDialog(900, R.id.dialog_btn_left);
        opponent.expect(Type.OFFER_DRAW_GAME);
        opponent.send(Type.ACCEPT_DRAW_GAME_OFFER);
        waitForLobby();
        assertTrue(app.showing(403));
        assertFalse(app.showing(901));
        assertEquals(app.main.getString(R.string.network_draw_accepted, 0), dialogMessage(403));
    }

    @Test
    public void quitByEitherPlayerReturnsBothToTheLobby() throws IOException {
        lobbyAndOpponent("Quit6");
        randomGame();
        opponent.send(Type.QUIT_GAME);
        waitForLobby();
        assertEquals(app.main.getString(R.string.multiplayer_opponent_exit), ShadowToast.getTextOfLatestToast());
        // back in the game, yes in dialog 501
        randomGame();
        app.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.clickInDialog(501, R.id.dialog_btn_left);
        waitForLobby();
        assertFalse(opponent.expect(Type.OPPONENT_QUITTED).getOpponentQuittedMessage().getDisconnect());
        // the menu button, yes in dialog 500: the connection is made anew
        randomGame();
        app.click(R.id.game_menu_btn);
        app.clickInDialog(500, R.id.dialog_btn_left);
        assertFalse(opponent.expect(Type.OPPONENT_QUITTED).getOpponentQuittedMessage().getDisconnect());
        waitForLobby();
    }

    @Test
    public void serversVerdictEndsTheGameForBoth() throws IOException {
        lobbyAndOpponent("Verdict6");
        randomGame();
        String verdict = "Verdict6Opp took too long";
        assertTrue(MainDriver.server().declareWinner(Credentials.getToken(app.main), verdict));
        assertEquals(verdict, opponent.expect(Type.GAME_LOSE).getMessage());
        waitForLobby();
        assertTrue(app.showing(403));
        assertEquals(app.main.getString(R.string.win_title), Offline.text(app.dialog(403), R.id.title));
        assertEquals(verdict, dialogMessage(403));
    }

    @Test
    public void cancelledRandomSearchIsLeft() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.networkLobby("Cancel6");
        app.click(R.id.network_random_game);
        String waiting = app.main.getString(R.string.waiting_opponent_message_with_time, "");
        MainDriver.waitFor(() -> dialogMessage(10401).matches(waiting + "\\d\\d:\\d\\d"));
        // a second count from the server restarts the seconds, it does not add a second clock
        ((BaseNetworkPage) app.container.getCurrent()).updateTimeSinceLastGame(0);
        Play.advance(1000);
        assertEquals(app.main.getString(R.string.waiting_opponent_message_with_time, "00:01"), dialogMessage(10401));
        app.dialog(10401).onBackPressed();
        MainDriver.waitFor(() -> app.container.getNetworkPageController().getState() == GameHandler.State.LOGGED_IN);
        assertFalse(app.showing(10401));
        // a player asking now waits instead of being paired with the app; when the app asks again, they are
        opponent = new ProtocolClient("Cancel6-opponent").login("Cancel6Opp");
        opponent.send(Type.PLAY_RANDOM_GAME);
        opponent.expect(Type.TIME_SINCE_LAST_RANDOM_GAME);
        app.click(R.id.network_random_game);
        opponent.expect(Type.START_GAME);
        app.waitForPage(NetworkGamePage.class);
    }
}
