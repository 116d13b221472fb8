package by.briretor.kingsquare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import by.briretor.kingsquare.ad.PersonData;
import by.briretor.kingsquare.network.chat.ChatHistoryManager;
import by.briretor.kingsquare.network.client.Credentials;
import by.briretor.kingsquare.network.lists.BlackWhiteUsersListManager;
import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.Page;
import by.briretor.kingsquare.processor.BlackListManager;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.records.RecordsManager;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.sound.SoundManager;
import by.briretor.kingsquare.view.PageContainer;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts Main as the launcher does and drives it: pages, clicks, the main looper. */
public class MainDriver {

    private static GameServer server;

    public final ActivityController<Main> controller;
    public final Main main;
    public final PageContainer container;

    /** The game-server stand-in, once per JVM. */
    public static synchronized GameServer server() throws IOException {
        if (server == null) {
            server = new GameServer(new File("target/assets/dict"));
            server.start();
        }
        return server;
    }

    public MainDriver() {
        resetProcessState();
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        container = (PageContainer) main.findViewById(R.id.pageView);
        waitForPage(MenuPage.class);
    }

    /** A new test is a new process: singletons forget the previous test's application. */
    private static void resetProcessState() {
        try {
            for (Class<?> c : new Class<?>[] {Settings.class, SoundManager.class, RecordsManager.class,
                    BlackListManager.class, ChatHistoryManager.class, BlackWhiteUsersListManager.class, PersonData.class}) {
                setStatic(c, "instance", null);
            }
            for (String name : new String[] {"sToken", "sUserNickname", "deviceId", "uuidFactory", "prefs"}) {
                setStatic(Credentials.class, name, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        WordProcessor.getInstance().destroyProcessor();
    }

    private static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Ends the activity as the system does; Main leaves network play on destroy. */
    public void close() {
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public <T extends Page> T waitForPage(Class<T> clazz) {
        waitFor(() -> container.getCurrent() != null && container.getCurrent().getClass() == clazz
                && !container.isInTransition());
        return container.getPage(clazz);
    }

    public <T extends Page> T page(Class<T> clazz) {
        return container.getPage(clazz);
    }

    /** Clicks a view of the current page and runs the looper. */
    public void click(int id) {
        View view = container.getCurrent().findViewById(id);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's managed dialog with this id (showDialog), or null if it was never created. */
    public android.app.Dialog dialog(int dialogId) {
        android.util.SparseArray<?> managed = org.robolectric.util.ReflectionHelpers.getField(main, "mManagedDialogs");
        Object entry = managed.get(dialogId);
        return entry == null ? null : org.robolectric.util.ReflectionHelpers.getField(entry, "mDialog");
    }

    public boolean showing(int dialogId) {
        return dialog(dialogId) != null && dialog(dialogId).isShowing();
    }

    /** Clicks a view (e.g. R.id.dialog_btn_left) of the showing dialog with this id and runs the looper. */
    public void clickInDialog(int dialogId, int viewId) {
        assertTrue("dialog " + dialogId, showing(dialogId));
        assertTrue(dialog(dialogId).findViewById(viewId).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu -> network login page -> name -> sign in; returns the lobby once logged in to the game server. */
    public by.briretor.kingsquare.pages.NetworkLobbyPage networkLobby(String name) {
        click(R.id.menu_network);
        waitForPage(by.briretor.kingsquare.pages.NetworkLoginPage.class);
        ((android.widget.EditText) container.getCurrent().findViewById(R.id.network_login_user_name)).setText(name);
        click(R.id.network_login_signin);
        waitFor(() -> container.getNetworkPageController().getState()
                == by.briretor.kingsquare.network.client.GameHandler.State.LOGGED_IN && !showing(400));
        return waitForPage(by.briretor.kingsquare.pages.NetworkLobbyPage.class);
    }
}
