/*
 * Runs the app against the local game server, with ProtocolClient connections acting as other
 * players. The first test sends and receives chat messages through the conversation page, the
 * popup, the lobby button and the history list, then deletes the conversation. The second test
 * checks the status text for a partner who logged off and one who is in a game. Server replies
 * arrive asynchronously, so the helpers and assertions poll UI state through MainDriver.waitFor
 * instead of checking once.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.network.chat.ChatMessageEntity;
import by.briretor.kingsquare.network.chat.Interlocutor;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.pages.ChatHistoryPage;
import by.briretor.kingsquare.pages.MessagePage;
import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.UsersListPage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.IngoingChatMessage.MessageEntry;
import by.briretor.kingsquare.proto.GameMessageProtos.TransportMessage.Type;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** Chat between the app and players over the protocol: messages, notices, the history, the partner's status. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private MainDriver app;
    /**
     * Fields rather than locals, so close() can shut whichever clients a test opened; the first
     * test sets only partner.
     */
    private ProtocolClient partner, other, gone;

    @After
    public void close() throws IOException {
        // Null checks are needed because the first test leaves other and gone unset.
        for (ProtocolClient client : new ProtocolClient[] {partner, other, gone}) {
            if (client != null) {
                client.close();
            }
        }
        app.close();
    }

    /** The client sends the app a chat message. */
    private void say(ProtocolClient client, String text) throws IOException {
        // The message is addressed to the app's own token from Credentials, so it arrives in the
        // app as an ingoing chat message.
        client.send(TransportMessage.newBuilder().setType(Type.OUTGOING_CHAT_MESSAGE).setOutgoingChatMessage(
                TransportMessage.OutgoingChatMessage.newBuilder().setDestToken(Credentials.getToken(app.main)).setMessage(text)));
    }

    private List<String> messages(MessagePage page) {
        List<ChatMessageEntity> items = Lists.items((ListView) page.findViewById(R.id.messages_list));
        // Turns the list into strings such as "< hello" or "> hi", so a whole conversation,
        // direction and order included, compares as one list.
        return items.stream().map(m -> (m.isIngoing() ? "< " : "> ") + m.getText()).collect(Collectors.toList());
    }

    /** Lobby -> chat history, loaded. */
    private ListView history(int count) {
        app.click(R.id.network_lobby_messages);
        ChatHistoryPage page = app.waitForPage(ChatHistoryPage.class);
        ListView list = (ListView) page.findViewById(R.id.chat_history_list);
        // Both conditions are needed: with only the count, history(0) could pass on the empty list
        // shown before loading finishes.
        MainDriver.waitFor(() -> page.findViewById(R.id.chat_history_progress).getVisibility() == View.GONE
                && list.getAdapter().getCount() == count);
        return list;
    }

    /** The unread mark before the interlocutor's name. */
    private static Drawable unread(ListView list, int row) {
        // Index 0 of getCompoundDrawables is the left drawable, and null there means the row has
        // no unread mark.
        return ((TextView) Lists.row(list, row).findViewById(R.id.text_view)).getCompoundDrawables()[0];
    }

    private void waitStatus(MessagePage page, int status) {
        String text = app.main.getString(status);
        // Compares against the resolved resource string, so the wait follows whatever text the
        // current locale gives.
        MainDriver.waitFor(() -> Offline.text(page, R.id.messages_status).equals(text));
    }

    @Test
    public void messagesBothWaysAreFilteredStoredAnnouncedAndDeleted() throws IOException {
        // The server must be up before any client logs in.
        MainDriver.server();
        partner = new ProtocolClient("chat7-partner").login("Chat7Partner");
        app = new MainDriver();
        NetworkLobbyPage lobby = app.networkLobby("Chat7");
        // users list -> the user's dialog -> mail button: the conversation, the partner online
        ListView users = Lists.usersList(app);
        Lists.click(users, Lists.user(users, partner.token));
        app.clickInDialog(600, R.id.dialog_btn_center_image);
        MessagePage page = app.waitForPage(MessagePage.class);
        assertEquals("Chat7Partner", Offline.text(page, R.id.messages_nick));
        assertEquals(app.main.getString(R.string.messages_status_online), Offline.text(page, R.id.messages_status));
        // an obscene word is sent as a smiley, the words around it as they are
        ((EditText) page.findViewById(R.id.messages_edit_text)).setText("hi blya, box your items");
        app.click(R.id.enter_btn);
        TransportMessage received = partner.expect(Type.INGOING_CHAT_MESSAGE);
        MessageEntry entry = received.getIngoingChatMessage().getMessages(0);
        // The token on the delivered message is the sender's, here the app's own.
        assertEquals(Credentials.getToken(app.main), received.getToken());
        // Only the obscene word becomes ":)" and the comma after it stays. Neighbouring words such
        // as "box" pass unchanged, and the sender name Chat7 comes from the lobby login.
        assertEquals("Chat7 hi :), box your items", entry.getUsername() + " " + entry.getMessage());
        // the answer shows in the conversation
        say(partner, "hello");
        // The sent message comes first and the reply second, in arrival order.
        MainDriver.waitFor(() -> messages(page).equals(List.of("> hi :), box your items", "< hello")));
        // on another page a message pops up; the popup opens the conversation, read from the store
        Offline.back(app);
        app.waitForPage(UsersListPage.class);
        ShadowChoreographer.setPaused(true);   // frames wait for the clock: the popup's 4 s fade stays
        say(partner, "are you there");
        // The popup is the parent view of popup_text, so the visibility check and the click act on
        // the container.
        View popup = (View) app.main.findViewById(R.id.popup_text).getParent();
        MainDriver.waitFor(() -> popup.getVisibility() == View.VISIBLE);
        assertTrue(popup.performClick());
        ShadowChoreographer.setPaused(false);
        Play.advance(20);   // the frames that waited
        app.waitForPage(MessagePage.class);
        // The check uses the earlier page reference, so it passes only if the reopened
        // conversation is the same MessagePage instance. The third message is read from the store.
        MainDriver.waitFor(() -> messages(page).equals(List.of("> hi :), box your items", "< hello", "< are you there")));
        // in the lobby the mail button wobbles
        Offline.back(app);
        app.waitForPage(UsersListPage.class);
        Offline.back(app);
        app.waitForPage(NetworkLobbyPage.class);
        say(partner, "bye");
        // A non-null animation on the mail button is the wobble that announces the new message.
        MainDriver.waitFor(() -> lobby.findViewById(R.id.network_lobby_messages).getAnimation() != null);
        // the chat history: the partner with an unread mark, read once the conversation was open
        ListView list = history(1);
        assertNotNull(unread(list, 0));
        Lists.click(list, 0);
        waitStatus(app.waitForPage(MessagePage.class), R.string.messages_status_online);
        // Four messages now, counting "bye" that arrived while the lobby was shown.
        MainDriver.waitFor(() -> messages(page).size() == 4);
        Offline.back(app);
        app.waitForPage(ChatHistoryPage.class);
        // After the conversation is opened, the row stays but its left drawable is gone.
        MainDriver.waitFor(() -> list.getAdapter().getCount() == 1 && unread(list, 0) == null);
        // a long press deletes the conversation
        AdapterView.OnItemLongClickListener longPress = list.getOnItemLongClickListener();
        // The long press has to report that it consumed the event, and it opens the confirmation
        // dialog.
        assertTrue(longPress.onItemLongClick(list, Lists.row(list, 0), 0, 0));
        app.clickInDialog(14042, R.id.dialog_btn_left);
        // The empty view shows straight after the confirmation, without waiting.
        assertEquals(View.VISIBLE, app.page(ChatHistoryPage.class).findViewById(R.id.chat_history_empty).getVisibility());
        Offline.back(app);
        app.waitForPage(NetworkLobbyPage.class);
        // Reopening from the lobby loads zero rows, so the deletion reached the store and not just
        // the list.
        history(0);
    }

    @Test
    public void partnerStatusShowsOfflineAndPlaying() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.networkLobby("Status7");
        gone = new ProtocolClient("status7-gone").login("Status7Gone");
        partner = new ProtocolClient("status7-player").login("Status7Player");
        other = new ProtocolClient("status7-other").login("Status7Other");
        // Both send before their status changes, so both appear in the app's history.
        say(gone, "bye");
        say(partner, "wait");
        // Closing the connection is what makes the server report this user as offline.
        gone.close();
        // Only partner and other ask for a random game, so they are paired, and START_GAME
        // confirms that partner is now playing.
        partner.send(Type.PLAY_RANDOM_GAME);
        other.send(Type.PLAY_RANDOM_GAME);
        partner.expect(Type.START_GAME);
        // Polls the server's HTTP status so the history is not opened before the server has
        // noticed the disconnect.
        MainDriver.waitFor(() -> HttpUtil.getUserStatus(gone.token) == HttpUtil.UserStatus.OFFLINE);
        // Two rows, because other never sent a message.
        ListView list = history(2);
        Object[][] expected = {{"Status7Gone", R.string.messages_status_offline}, {"Status7Player", R.string.messages_status_playing}};
        for (Object[] partnerStatus : expected) {
            // Rows are found by user name, since the test does not rely on their order.
            Lists.click(list, Lists.index(Lists.<Interlocutor>items(list), i -> i.getUserName().equals(partnerStatus[0])));
            waitStatus(app.waitForPage(MessagePage.class), (Integer) partnerStatus[1]);
            Offline.back(app);
            app.waitForPage(ChatHistoryPage.class);
            // Waits for both rows to reload before the next partner's row is clicked.
            MainDriver.waitFor(() -> list.getAdapter().getCount() == 2);
        }
    }
}
