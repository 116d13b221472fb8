package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.pages.NetworkLoginPage;
import by.briretor.kingsquare.pages.NetworkPageController;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.StatusMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;
import by.briretor.kingsquare.view.field.GameFieldView;

import gameserver.GameServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The connection to the game server: lost and made again, the server's notices and its disconnect. */
@RunWith(RobolectricTestRunner.class)
public class NetworkConnectionTest {

    private MainDriver app;
    private ProtocolClient opponent;

    @After
    public void close() throws IOException {
        if (opponent != null) {
            opponent.close();
        }
        app.close();
    }

    private NetworkPageController controller() {
        return app.container.getNetworkPageController();
    }

    /** The app in the lobby as name and an opponent in a random game with it; returns the app's game page. */
    private NetworkGamePage randomGame(String name) throws IOException {
        opponent = new ProtocolClient(name + "-opponent").login(name + "Opp");
        app.click(R.id.network_random_game);
        opponent.send(Type.PLAY_RANDOM_GAME);
        opponent.expect(Type.START_GAME);
        return app.waitForPage(NetworkGamePage.class);
    }

    /**
     * Cuts every connection to the stand-in, which keeps its users and games: the app shows dialog
     * 404 and tries again; the stand-in comes back, and the app's STATUS request is answered.
     */
    private void cutConnections(GameHandler.State state) throws IOException {
        GameServer server = MainDriver.server();
        server.stop();
        try {
            MainDriver.waitFor(() -> app.showing(404));
        } finally {
            server.start();
        }
        MainDriver.waitFor(() -> !app.showing(404) && !app.showing(400) && controller().getState() == state);
    }

    private String text(int id) {
        return ((TextView) app.container.getCurrent().findViewById(id)).getText().toString();
    }

    @Test
    public void lostConnectionIsMadeAgainAndStatusRestoresLobbyAndGame() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.networkLobby("Reconnect6");
        // in the lobby: STATUS ONLINE, the app logs in again
        cutConnections(GameHandler.State.LOGGED_IN);
        NetworkGamePage game = randomGame("Reconnect6");
        GameFieldView field = Play.field(game);
        if (field.isEnabled()) {
            app.click(R.id.game_skip_btn);
            app.clickInDialog(519, R.id.dialog_btn_left);
        }
        Play.Move move = Play.freeMove(field.getLetters(), List.of());
        opponent.send(TransportMessage.newBuilder().setType(Type.MAKE_MOVE).setMoveInfo(NetworkGameTest.moveInfo(move)));
        opponent.expect(Type.MOVE_APPROVED);
        MainDriver.waitFor(field::isEnabled);
        String board = Arrays.deepToString(field.getLetters());
        // in a game: STATUS PLAYING gives the field, the scores and the turn back
        cutConnections(GameHandler.State.PLAYING);
        assertEquals(board, Arrays.deepToString(field.getLetters()));
        assertEquals(String.valueOf(move.word.length()), text(R.id.droid_score));
        assertEquals("0", text(R.id.brain_score));
        assertTrue(field.isEnabled());
        // the opponent is back as well, and the game goes on
        opponent.close();
        opponent = new ProtocolClient("Reconnect6-opponent");
        opponent.send(Type.GET_STATUS);
        StatusMessage status = opponent.expect(Type.STATUS).getStatusMessage();
        assertEquals(StatusMessage.Status.PLAYING, status.getStatus());
        assertFalse(status.getMyTurn());
        app.click(R.id.game_skip_btn);
        app.clickInDialog(519, R.id.dialog_btn_left);
        assertFalse(opponent.expect(Type.OPPONENT_MADE_MOVE).hasMoveInfo());
    }

    @Test
    public void serverMessageIsShownAndDisconnectEndsNetworkPlay() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.networkLobby("Kicked6");
        randomGame("Kicked6");
        String token = Credentials.getToken(app.main);
        assertTrue(MainDriver.server().sendServerMessage(token, "Сервер перезапустится в 03:00"));
        MainDriver.waitFor(() -> app.showing(30000));
        assertEquals("Сервер перезапустится в 03:00", ((TextView) app.dialog(30000).findViewById(R.id.message)).getText().toString());
        app.clickInDialog(30000, R.id.dialog_btn_left);
        assertFalse(app.showing(30000));
        // DISCONNECT in a game: the app leaves network play, the opponent is told of a lost connection
        assertTrue(MainDriver.server().disconnect(token));
        app.waitForPage(NetworkLoginPage.class);
        MainDriver.waitFor(() -> controller().getNetworkService() == null);
        assertEquals(GameHandler.State.IDLE, controller().getState());
        assertTrue(opponent.expect(Type.OPPONENT_QUITTED).getOpponentQuittedMessage().getDisconnect());
    }
}
