/*
 * Robolectric tests that drive the app through MainDriver against the game server from
 * MainDriver.server(), from the main menu's network button to the login page and on into the
 * lobby. signIn types a name and taps sign in. waitForState and assertLeftNetwork poll the
 * NetworkPageController until it reaches a state or lets go of its network service. closeApp
 * closes the MainDriver that each test assigns to app. One test stops the shared server, runs
 * another GameServer in its place, and restarts the shared one in a finally block so the rest of
 * the test, and later tests, still reach it.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import by.briretor.kingsquare.http.HttpUtil;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.network.client.GameHandler;
import by.briretor.kingsquare.pages.NetworkLobbyPage;
import by.briretor.kingsquare.pages.NetworkLoginPage;
import by.briretor.kingsquare.pages.NetworkPageController;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Network login page: the name checks, sign-in, connecting to the game server, leaving network play. */
@RunWith(RobolectricTestRunner.class)
public class NetworkLoginTest {

    private MainDriver app;

    @After
    public void closeApp() {
        app.close();
    }

    /** Types the name on the login page and taps "sign in". */
    private void signIn(String name) {
        ((EditText) app.waitForPage(NetworkLoginPage.class).findViewById(R.id.network_login_user_name)).setText(name);
        app.click(R.id.network_login_signin);
    }

    /**
     * Polls instead of asserting once, since the controller's state changes while the app talks to
     * the server; states are enum constants, so == is enough.
     */
    private void waitForState(GameHandler.State state) {
        MainDriver.waitFor(() -> app.container.getNetworkPageController().getState() == state);
    }

    /** Back on the login page, the network service let go and dialog 400 closed. */
    private void assertLeftNetwork() {
        app.waitForPage(NetworkLoginPage.class);
        NetworkPageController controller = app.container.getNetworkPageController();
        // Polls until the service reference is dropped; only after that is the state checked to be
        // IDLE.
        MainDriver.waitFor(() -> controller.getNetworkService() == null);
        assertEquals(GameHandler.State.IDLE, controller.getState());
        assertFalse(app.showing(400));
    }

    @Test
    public void nameChecksThenSignInOpensTheLobbyWhichLogsIn() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.click(R.id.menu_network);
        NetworkLoginPage login = app.waitForPage(NetworkLoginPage.class);
        // Each row pairs a typed name with the toast it must raise: a blank, two letters, the
        // default first-player name and 31 Cyrillic letters.
        Object[][] checks = {{" ", R.string.network_force_change_name}, {"Ab", R.string.network_force_change_too_short},
                {app.main.getString(R.string.default_player_1_name), R.string.network_force_change_default},
                {"Я".repeat(31), R.string.network_force_change_too_long}};
        for (Object[] check : checks) {
            signIn((String) check[0]);
            assertEquals(app.main.getString((Integer) check[1]), ShadowToast.getTextOfLatestToast());
            // A refused name leaves the same login page instance current.
            assertSame(login, app.container.getCurrent());
        }
        // After the last attempt, the field holds 30 of the 31 letters typed.
        assertEquals("Я".repeat(30), ((EditText) login.findViewById(R.id.network_login_user_name)).getText().toString());
        // The spaces around the name are dropped: the lobby shows "Signin6".
        signIn(" Signin6 ");
        NetworkLobbyPage lobby = app.waitForPage(NetworkLobbyPage.class);
        assertEquals("Signin6", ((TextView) lobby.findViewById(R.id.network_lobby_user_name)).getText().toString());
        // version check and login: dialog 400 closes, and the server knows the name under the token
        waitForState(GameHandler.State.LOGGED_IN);
        // Dialog 400 was created but is no longer showing once login is done.
        assertNotNull(app.dialog(400));
        assertFalse(app.showing(400));
        // The server, asked over HTTP with the token stored in Credentials, reports the trimmed
        // name.
        assertEquals("Signin6", HttpUtil.getUserInfo(Credentials.getToken(app.main)).getName());
    }

    @Test
    public void refusedVersionAndRefusedLoginShowTheirMessagesAndLeave() throws IOException {
        GameServer shared = MainDriver.server();
        shared.stop();
        // The second server is built on the same dictionary directory but with a different second
        // argument; under it the app's version check is refused, as the old_version toast shows.
        GameServer old = new GameServer(new File("target/assets/dict"), Integer.MAX_VALUE);
        try {
            old.start();
            app = new MainDriver();
            app.click(R.id.menu_network);
            signIn("Outdated6");
            MainDriver.waitFor(() -> ShadowToast.showedToast(app.main.getString(R.string.old_version)));
            assertLeftNetwork();
        } finally {
            old.stop();
            shared.start();
        }
        // Another client logs in as Taken6 first, so the app's sign-in with that name is refused;
        // try-with-resources closes that client after the check.
        try (ProtocolClient other = new ProtocolClient("taken6-token").login("Taken6")) {
            signIn("Taken6");
            MainDriver.waitFor(() -> ShadowToast.showedToast("The name Taken6 is taken"));
            assertLeftNetwork();
        }
    }

    @Test
    public void backInTheLobbyLeavesNetworkPlay() throws IOException {
        MainDriver.server();
        app = new MainDriver();
        app.networkLobby("Leave6");
        // The back key goes straight to the activity's onKeyDown, as Main receives it.
        app.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertLeftNetwork();
    }
}
