/*
 * Runs network lobby scenarios against a test server, with ProtocolClient peers standing in for
 * other users. The first test checks the online users list and offers both ways: outgoing ones
 * declined or answered as busy, incoming ones refused, withdrawn or accepted into a
 * NetworkGamePage. The second cycles a user's smiley mark, which is shown before the name in the
 * list and kept across an app restart. The helpers rely on this order: lobbyAndOpponent first,
 * then the list helpers, with close tearing down whatever clients exist.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.http.UserInfo;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.NetworkGamePage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The online users list, game offers both ways, and the black/white mark of a user. */
@RunWith(RobolectricTestRunner.class)
public class UsersListTest {

    private MainDriver app;
    /**
     * Null until a test logs them in; busy exists only in the offers test.
     */
    private ProtocolClient opponent, busy;

    @After
    public void close() throws IOException {
        // The null check lets the smiley test, which never creates busy, share this teardown.
        for (ProtocolClient client : new ProtocolClient[] {opponent, busy}) {
            if (client != null) {
                client.close();
            }
        }
        app.close();
    }

    /** The opponent logged in, then the app in the lobby as name. */
    private void lobbyAndOpponent(String name) throws IOException {
        // The server is started before any client logs in, and the opponent logs in before the app
        // enters the lobby.
        MainDriver.server();
        opponent = new ProtocolClient(name + "-opponent").login(name + "Opp");
        app = new MainDriver();
        app.networkLobby(name);
    }

    /** The opponent offers the app a game: the app shows dialog 20402. */
    private void offerToApp() throws IOException {
        // The offer names the app by its own token, which is how it reaches the app rather than
        // another user.
        opponent.send(TransportMessage.newBuilder().setType(Type.MAKE_GAME_OFFER).setMakeGameOfferMessage(
                TransportMessage.MakeGameOfferMessage.newBuilder().setRemoteToken(Credentials.getToken(app.main))));
        // The offer arrives asynchronously, so the test polls until the dialog is showing.
        MainDriver.waitFor(() -> app.showing(20402));
    }

    /** Taps the user and "play" in dialog 600: the app waits in dialog 20401. */
    private void offer(ListView list, String token) {
        Lists.click(list, Lists.user(list, token));
        app.clickInDialog(600, R.id.dialog_btn_left);
        assertTrue(app.showing(20401));
    }

    /** The server's reply closed dialog 20401 with this toast. */
    private void replied(int toast) {
        // The reply is handled asynchronously; both the dialog closing and the controller
        // returning to LOGGED_IN are awaited before the toast is read.
        MainDriver.waitFor(() -> !app.showing(20401)
                && app.container.getNetworkPageController().getState() == GameHandler.State.LOGGED_IN);
        assertEquals(app.main.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlineUsersAndOffersDeclinedBusyWithdrawnAndAccepted() throws IOException {
        lobbyAndOpponent("Offer7");
        busy = new ProtocolClient("Offer7-busy").login("Offer7Busy");
        // busy asks for a random game and waits for the server's answer, so it is already waiting
        // when the app's offer reaches it.
        busy.send(Type.PLAY_RANDOM_GAME);
        busy.expect(Type.TIME_SINCE_LAST_RANDOM_GAME);
        ListView list = Lists.usersList(app);
        // The app's own user is never in its list, and Lists.user gives -1 for a missing token.
        assertEquals(-1, Lists.user(list, Credentials.getToken(app.main)));
        int row = Lists.user(list, opponent.token);
        // A row shows the user's name and rank.
        assertEquals("Offer7Opp 1000", Lists.text(list, row, R.id.text_view) + " " + Lists.text(list, row, R.id.user_rank));
        // the app offers: declined; to a user waiting for a random game: busy, and the user leaves the list
        offer(list, opponent.token);
        // The offer the opponent receives carries the app's user as JSON, with its login name and
        // token.
        UserInfo offerer = UserInfo.fromJson(opponent.expect(Type.GAME_OFFER).getGameOfferMessage().getRemoteToken());
        assertEquals("Offer7 " + Credentials.getToken(app.main), offerer.getName() + " " + offerer.getToken());
        opponent.send(Type.DECLINE_OFFER);
        replied(R.string.network_offer_declined);
        offer(list, busy.token);
        replied(R.string.network_user_is_busy);
        // A busy user also disappears from the list.
        assertEquals(-1, Lists.user(list, busy.token));
        // offers to the app: refused, withdrawn, accepted
        offerToApp();
        // The incoming-offer dialog shows the name, the rank and two zeros, followed by three
        // texts that are joined here with spaces.
        assertEquals(app.main.getString(R.string.network_incoming_offer_message, "Offer7Opp", 1000, 0, 0) + " +8 -7 +0",
                Arrays.stream(new int[] {R.id.message, R.id.message_win, R.id.message_lose, R.id.message_draw})
                        .mapToObj(id -> Offline.text(app.dialog(20402), id)).collect(Collectors.joining(" ")));
        // The right button refuses, which the opponent receives as OFFER_DECLINED.
        app.clickInDialog(20402, R.id.dialog_btn_right);
        opponent.expect(Type.OFFER_DECLINED);
        offerToApp();
        // The opponent withdraws its offer; the app closes the dialog and shows the canceled
        // toast.
        opponent.send(Type.REJECT_OFFER);
        MainDriver.waitFor(() -> !app.showing(20402));
        assertEquals(app.main.getString(R.string.network_incoming_offer_canceled), ShadowToast.getTextOfLatestToast());
        offerToApp();
        // The left button accepts; the app then waits in dialog 20401 until START_GAME, which
        // names the app's user to the opponent.
        app.clickInDialog(20402, R.id.dialog_btn_left);
        assertTrue(app.showing(20401));
        assertEquals("Offer7", opponent.expect(Type.START_GAME).getStartGameMessage().getOpponentName());
        NetworkGamePage game = app.waitForPage(NetworkGamePage.class);
        assertEquals("Offer7Opp", Offline.text(game, R.id.second_player_name));
        // The waiting dialog is gone once the game page is shown.
        assertFalse(app.showing(20401));
    }

    /** The mark before the user's name in the shown list: the drawable's resource, 0 for none. */
    private static int mark(ListView list, int row) {
        // getChildAt counts only the visible rows, so the position is shifted by the first visible
        // one.
        TextView name = (TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.text_view);
        // Index 0 of the compound drawables is the left one.
        Drawable left = name.getCompoundDrawables()[0];
        // Robolectric records the resource each drawable was created from, which identifies the
        // mark.
        return left == null ? 0 : shadowOf(left).getCreatedFromResId();
    }

    /** Opens the user's dialog 600, checks the smiley's level, taps it once and closes the dialog. */
    private void tapSmiley(ListView list, int row, int level) {
        Lists.click(list, row);
        ImageView smiley = (ImageView) app.dialog(600).findViewById(R.id.dialog_icon);
        // The level shows the state before the tap: 0 for none, 1 after a tap giving the happy
        // mark, 2 after a second tap giving the sad one.
        assertEquals(level, smiley.getDrawable().getLevel());
        assertTrue(smiley.performClick());
        // The right button closes the dialog, and idle lets the list redraw before the mark is
        // read.
        app.clickInDialog(600, R.id.dialog_btn_right);
        Offline.idle();
    }

    @Test
    public void smileyCyclesNoneWhiteBlackIsKeptAndMarksTheUser() throws IOException {
        lobbyAndOpponent("Smile7");
        ListView list = Lists.usersList(app);
        int row = Lists.user(list, opponent.token);
        assertEquals(0, mark(list, row));
        tapSmiley(list, row, 0);
        assertEquals(R.drawable.smile_happy, mark(list, row));
        tapSmiley(list, row, 1);
        assertEquals(R.drawable.smile_sad, mark(list, row));
        // kept after a restart of the app
        app.close();
        // A fresh MainDriver after close must still show the sad mark, so the mark is stored
        // beyond the running app.
        app = new MainDriver();
        app.networkLobby("Smile7");
        ListView again = Lists.usersList(app);
        int now = Lists.user(again, opponent.token);
        assertEquals(R.drawable.smile_sad, mark(again, now));
        tapSmiley(again, now, 2);
        // A third tap takes the cycle back to no mark.
        assertEquals(0, mark(again, now));
    }
}
