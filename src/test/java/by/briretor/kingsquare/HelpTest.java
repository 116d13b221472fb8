/*
 * Robolectric tests of help-related behaviour. They cover the three-step tutorial (dialog 300) on
 * the first game and the game page's two-item options menu. They also cover the rules (67) and
 * info (68) dialogs and the rating prompt (65) shown on leaving. Settings persist within a test,
 * so the tutorial flag set by the first game decides whether the next one shows it.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.settings.Settings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** The tutorial, the menu's rules and info, the rate prompt on leaving, and the game pages' options menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void tutorialOnceAndTheGamePagesOptionsMenu() {
        app = new MainDriver();
        // On the menu page the options menu is refused.
        assertFalse(app.main.onPrepareOptionsMenu(new RoboMenu(app.main)));
        SinglePlayerGamePage game = Play.start(app, SinglePlayerGamePage.class, R.id.size_5, R.id.player_device, "");
        // three steps, each tap on the page shows the next; the last one closes it for good
        for (int step = 0; step < 3; step++) {
            assertTrue(app.showing(300));
            // Each tap on the animator advances a step, and idling runs the looper so the next
            // step is drawn.
            app.dialog(300).findViewById(R.id.help_view_animator).performClick();
            Offline.idle();
        }
        assertFalse(app.showing(300));
        // This persisted flag is what keeps the tutorial away from the game started further down.
        assertTrue(Settings.getInstance(app.main).isHelpShowed());

        // the options menu: a new game (after a question) and the settings
        RoboMenu menu = new RoboMenu(app.main);
        assertTrue(app.main.onPrepareOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals(app.main.getString(R.string.options_menu_new_game), menu.getItem(0).getTitle().toString());
        assertEquals(app.main.getString(R.string.options_menu_settings), menu.getItem(1).getTitle().toString());
        // Skipping changes the game first, so the reset check below is meaningful.
        Offline.skip(game);
        // Menu.FIRST is the new-game item; confirming with button1 of dialog 256 restarts the
        // game.
        shadowOf(app.main).clickMenuItem(Menu.FIRST);
        app.clickInDialog(256, android.R.id.button1);
        assertEquals("0:0", Offline.text(game, R.id.brain_score) + ":" + Offline.text(game, R.id.droid_score));
        // Only the five letters of the new start word remain on the field.
        assertEquals(5, Arrays.stream(Play.field(game).getLetters()).flatMap(Arrays::stream).filter(c -> c != null).count());
        shadowOf(app.main).clickMenuItem(Menu.FIRST + 1);
        app.waitForPage(SettingsPage.class);

        // the next game goes without the tutorial
        Offline.back(app);
        app.waitForPage(MenuPage.class);
        Play.start(app, SinglePlayerGamePage.class, R.id.size_5, R.id.player_device, "");
        assertFalse(app.showing(300));
    }

    @Test
    public void rulesInfoAndRatePromptOnLeaving() {
        app = new MainDriver();
        app.click(R.id.help_btn);
        // The rules footer closes the rules dialog.
        app.clickInDialog(67, R.id.rules_footer);
        assertFalse(app.showing(67));
        app.click(R.id.info_btn);
        // The info text is formatted with an empty argument to get just its fixed prefix, which
        // the shown text must start with.
        assertTrue(Offline.text(app.dialog(68), R.id.info_text)
                .startsWith(app.main.getString(R.string.info_message, "")));
        app.clickInDialog(68, R.id.ok_button);
        assertFalse(app.showing(68));

        // after a minute on the menu and two exits, leaving may ask for a rating (one time in three)
        Play.advance(61000);
        // Because the prompt appears at random, back is pressed up to 100 times, stopping as soon
        // as dialog 65 shows.
        for (int exits = 0; exits < 100 && !app.showing(65); exits++) {
            Offline.back(app);
        }
        assertTrue(Settings.getInstance(app.main).getExitsCount() >= 2);
        assertEquals(app.main.getString(R.string.vote_message), Offline.text(app.dialog(65), R.id.message));
        // The left button accepts the offer: it opens the store page, records acceptance and
        // finishes the activity.
        app.clickInDialog(65, R.id.dialog_btn_left);
        Intent store = shadowOf(app.main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=by.briretor.kingsquare", store.getDataString());
        assertTrue(Settings.getInstance(app.main).isVoteOfferAccepted());
        assertTrue(app.main.isFinishing());
    }
}
