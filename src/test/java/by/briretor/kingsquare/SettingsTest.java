/*
 * Walks the settings page through Main. The first test checks the defaults (every box on except
 * inverse colours), toggles each check row and looks at its effect at once: layer type and
 * background, wake lock, a silent and instant page change, and the notification and vibration
 * flags. It then builds a new MainDriver and finds every box still off. The second test makes the
 * meaning row appear by registering a dictionary app's search activity, and sets AI level,
 * timeout, both player names and the dictionary. It then starts a two-player game that uses them
 * and reads them back after a restart.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import by.briretor.kingsquare.meaning.ColorDictProvider;
import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.TwoPlayersGamePage;
import by.briretor.kingsquare.pages.UserDictionaryPage;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.sound.SoundManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Every row of the settings page: what it changes at once, that it persists, and what the next game takes from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The check rows the tests read; only the inverse row starts unchecked.
     */
    private static final int[] CHECKS = {R.id.settings_inverse_check, R.id.settings_notification_check, R.id.settings_vibration_check,
        R.id.settings_animation_check, R.id.settings_sound_check, R.id.settings_screen_lights_check};

    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    /**
     * Waits for the menu first, so it can be called right after a back step or a new MainDriver.
     */
    private SettingsPage settingsPage() {
        app.waitForPage(MenuPage.class);
        app.click(R.id.settings_btn);
        return app.waitForPage(SettingsPage.class);
    }

    private boolean checked(int id) {
        return ((CheckBox) app.page(SettingsPage.class).findViewById(id)).isChecked();
    }

    /**
     * Reads the private soundPool of the SoundManager instance and clears what it recorded, so
     * each call reports only sounds played since the previous call; a bare call therefore discards
     * earlier plays.
     */
    private boolean played(int sound) {
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(app.main), "soundPool");
        boolean played = shadowOf(pool).wasResourcePlayed(sound);
        shadowOf(pool).clearPlayed();
        return played;
    }

    /**
     * Opens the row's name dialog, types the name and confirms with button1, the positive button.
     */
    private void name(int rowId, int dialogId, String name) {
        app.click(rowId);
        ((EditText) app.dialog(dialogId).findViewById(R.id.edit_text)).setText(name);
        app.clickInDialog(dialogId, android.R.id.button1);
    }

    @Test
    public void checkRowsActAtOnceAndPersist() {
        app = new MainDriver();
        Settings settings = Settings.getInstance(app.main);
        SettingsPage page = settingsPage();
        for (int id : CHECKS) {
            assertEquals(id != R.id.settings_inverse_check, checked(id));
        }
        // inverse colours: Main repaints through a layer at once, and back
        app.click(R.id.settings_inverse_row);
        View root = app.main.findViewById(R.id.root);
        assertEquals(View.LAYER_TYPE_HARDWARE, root.getLayerType());
        assertTrue(page.getBackground() instanceof ColorDrawable);
        // Tapping the row's text toggles it back, so both the row and its label respond to taps.
        app.click(R.id.settings_inverse_text);
        assertEquals(View.LAYER_TYPE_NONE, root.getLayerType());
        assertFalse(page.getBackground() instanceof ColorDrawable);
        // keep screen on: the splash took the wake lock, the row lets it go
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        app.click(R.id.settings_screen_lights);
        assertFalse(lock.isHeld());
        // sound and animation off: the next page comes silently and at once
        app.click(R.id.settings_sound_row);
        app.click(R.id.settings_animation_row);
        // Discards the page-turn plays from opening the settings page, so the check below sees
        // only the next transition.
        played(R.raw.page_turn);
        app.click(R.id.settings_user_dictionary);
        assertEquals(UserDictionaryPage.class, app.container.getCurrent().getClass());
        // With animation off, the page swap completes at once and no transition is left running.
        assertFalse(app.container.isInTransition());
        assertFalse(played(R.raw.page_turn));
        Offline.back(app);
        app.click(R.id.settings_notification);
        app.click(R.id.settings_vibration_text);
        assertFalse(settings.isNotificationEnabled() || settings.isVibrationEnabled() || settings.isKeepScreenOn());

        // a new process: all off as left, no wake lock; sound on again plays the page turns
        app.close();
        app = new MainDriver();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        settingsPage();
        for (int id : CHECKS) {
            assertFalse(checked(id));
        }
        app.click(R.id.settings_sound_row);
        // Clears earlier plays, so only the back navigation's sound is counted.
        played(R.raw.page_turn_back);
        Offline.back(app);
        assertTrue(played(R.raw.page_turn_back));
    }

    @Test
    public void choiceRowsPersistAndTheNextGameTakesThem() {
        app = new MainDriver();
        SettingsPage page = settingsPage();
        // Visibility is checked on the parent, the row container around the clickable text.
        View meaning = (View) page.findViewById(R.id.settings_search_meaning).getParent();
        assertEquals(View.GONE, meaning.getVisibility());
        // with a dictionary app besides the web search the meaning row shows
        ResolveInfo colorDict = new ResolveInfo();
        colorDict.activityInfo = new ActivityInfo();
        colorDict.activityInfo.packageName = "com.socialnmobile.colordict";
        colorDict.activityInfo.name = "Search";
        // Registers an activity for the dictionary app's search intent; the test then leaves and
        // reopens the page so the page looks for available apps again.
        shadowOf(app.main.getPackageManager()).addResolveInfoForIntent(new Intent("colordict.intent.action.SEARCH"), colorDict);
        Offline.back(app);
        settingsPage();
        assertEquals(View.VISIBLE, meaning.getVisibility());
        app.click(R.id.settings_search_meaning);
        // Picks the first item in dialog 47 and confirms it; after this the dictionary app's
        // provider reports itself disabled.
        shadowOf((AlertDialog) app.dialog(47)).clickOnItem(0);
        app.clickInDialog(47, android.R.id.button1);
        assertFalse(new ColorDictProvider().isEnabled(app.main));

        // Index 2 of the AI level list; the check after the restart expects it to read as HARD.
        Offline.choose(app, R.id.settings_ai_level, 2);
        Offline.choose(app, R.id.settings_timeout, 1);
        name(R.id.settings_first_player, 48, "Аня");
        name(R.id.settings_second_player, 49, "Боря");
        // Index 1 of the dictionary list, which the game below shows to be the English one.
        Offline.choose(app, R.id.settings_dictionary, 1);

        // the next game loads the English dictionary first, and shows the names and the 15 s turn
        Offline.back(app);
        app.waitForPage(MenuPage.class);
        TwoPlayersGamePage game = Play.start(app, TwoPlayersGamePage.class, R.id.size_5, R.id.player_human, "HOUSE");
        // Dialog 43 has been created for the game but is not on screen.
        assertNotNull(app.dialog(43));
        assertFalse(app.showing(43));
        assertEquals(Settings.Language.ENGLISH, WordProcessor.getInstance().getLoadedDictionaryLanguage());
        assertEquals("Аня:Боря", Offline.text(game, R.id.first_player_name) + ":" + Offline.text(game, R.id.second_player_name));
        // Timeout index 1 gives 15 s per turn, shown as 00:15.
        assertEquals("00:15", Offline.text(game, R.id.timer));
        assertEquals(View.VISIBLE, game.findViewById(R.id.timer).getVisibility());

        // a new process shows them as chosen
        app.close();
        app = new MainDriver();
        page = settingsPage();
        // The expected row texts are built from the same resources the page uses, so the check
        // does not depend on the translation.
        String[] rows = {
            app.main.getString(R.string.settings_ai_level, app.main.getResources().getStringArray(R.array.settings_ai_levels)[2]),
            app.main.getString(R.string.settings_timeout, app.main.getResources().getStringArray(R.array.settings_timeouts)[1]),
            app.main.getString(R.string.settings_player_1_name, "Аня"), app.main.getString(R.string.settings_player_2_name, "Боря"),
            app.main.getResources().getStringArray(R.array.settings_dictionary_list)[1]};
        int[] ids = {R.id.settings_ai_level, R.id.settings_timeout, R.id.settings_first_player, R.id.settings_second_player,
            R.id.settings_dictionary};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(rows[i], Offline.text(page, ids[i]));
        }
        assertEquals(Settings.AILevel.HARD, Settings.getInstance(app.main).getAILevel());
    }
}
