/*
 * Checks in Robolectric how the app looks up a word's meaning. A dialog button offers the lookup
 * from the game (for an unknown word) and from the used-words page, and the lookup ends either in
 * WebSearchActivity or in an installed dictionary that answers the colordict search intent. The
 * helpers chain: an action runs inside dialogAfter, which returns the newly shown dialog; a button
 * click then makes the app start an activity, which nextStarted takes from the main activity's
 * shadow; searchOnWeb builds WebSearchActivity from that intent and finds the expected text with
 * findText. Shadow state (the latest dialog, the queue of started activities) is shared, so each
 * helper must follow right after the action it observes.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.pages.UsedWordsPage;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Finding a word's meaning from the game, the used-words page and the settings. */
@RunWith(RobolectricTestRunner.class)
public class WordMeaningTest {

    @Test
    public void findsMeaningOfKnownAndUnknownWordsOnTheServer() throws Exception {
        // Called before MainDriver is built; the second test never calls it and never waits for a
        // WebSearchActivity result.
        MainDriver.server();
        MainDriver app = new MainDriver();
        startGame(app, "СЛОВО");

        // an unknown word: the game's dialog offers the meaning; the server knows none
        AlertDialog unknown = playUnknownWord(app);
        // The neutral button is the meaning offer in the game's dialog; at the end of the second
        // test the same button is GONE once both providers are switched off.
        assertEquals(View.VISIBLE, unknown.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        unknown.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // With only the web search available no chooser appears, so the click starts
        // WebSearchActivity directly; the word is read from the tapped cells, Ъ then С, giving ЪС.
        searchOnWeb(app, "ЪС", app.main.getString(R.string.meaning_not_found));

        // the start word on the used-words page: its meaning comes from the server
        app.click(R.id.game_words_btn);
        AlertDialog used = clickWord(app, "СЛОВО");
        // In the used-words dialog the meaning offer is the negative button, not the neutral one
        // used by the game's dialog.
        used.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        searchOnWeb(app, "СЛОВО", "Единица речи, которая называет предмет, действие или признак.");
    }

    @Test
    public void installedColorDictIsOfferedAndProvidersCanBeSwitchedOff() {
        Intent colorDict = new Intent("colordict.intent.action.SEARCH");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "example.dictionary";
        info.activityInfo.name = "example.dictionary.Lookup";
        MainDriver app = new MainDriver();
        app.click(R.id.settings_btn);
        // the web search alone: nothing to choose, so no settings row
        assertFalse(app.waitForPage(SettingsPage.class).findViewById(R.id.settings_search_meaning).isShown());
        app.container.onBackPressed();
        app.waitForPage(MenuPage.class);
        // Registered only after the first settings check, so that check sees the web search alone;
        // from here on the colordict action resolves to info, and the chooser below lists it.
        shadowOf(app.main.getPackageManager()).addResolveInfoForIntent(colorDict, info);

        // the chooser offers both, and ColorDict gets the word through its intent
        startGame(app, "СЛОВО");
        app.click(R.id.game_words_btn);
        AlertDialog used = clickWord(app, "СЛОВО");
        // The chooser is a second dialog over the used-words one; dialogAfter tells them apart by
        // comparing against the latest dialog before the click.
        AlertDialog chooser = dialogAfter(() -> used.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
        // The installed dictionary comes first and the web search second, so item 0 below is
        // ColorDict.
        assertEquals(Arrays.asList("ColorDict", "Internet"), items(chooser));
        shadowOf(chooser).clickOnItem(0);
        Intent started = nextStarted(app);
        assertEquals("colordict.intent.action.SEARCH", started.getAction());
        // The word travels in the EXTRA_QUERY extra here, not in the by.briretor.kingsquare.WORD
        // extra that WebSearchActivity receives.
        assertEquals("СЛОВО", started.getStringExtra("EXTRA_QUERY"));

        // with two providers the settings row is shown; switching both off hides "find meaning"
        app.container.onBackPressed();
        app.waitForPage(SinglePlayerGamePage.class);
        app.container.onBackPressed();
        app.waitForPage(MenuPage.class);
        app.click(R.id.settings_btn);
        SettingsPage settings = app.waitForPage(SettingsPage.class);
        assertTrue(settings.findViewById(R.id.settings_search_meaning).isShown());
        AlertDialog providers = dialogAfter(() -> app.click(R.id.settings_search_meaning));
        assertEquals(Arrays.asList("ColorDict", "Internet"), items(providers));
        // Each click toggles one entry of the multi-choice list, switching ColorDict and then
        // Internet off; the positive button applies the change.
        shadowOf(providers).clickOnItem(0);
        shadowOf(providers).clickOnItem(1);
        providers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.container.onBackPressed();
        app.waitForPage(MenuPage.class);
        startGame(app, "СЛОВО");
        assertEquals(View.GONE, playUnknownWord(app).getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * A 5-cell board against the device with a fixed start word, so the cell coordinates used in
     * playUnknownWord are known in advance.
     */
    private static void startGame(MainDriver app, String word) {
        Play.start(app, SinglePlayerGamePage.class, R.id.size_5, R.id.player_device, word);
    }

    /** Puts Ъ above the first letter of the start word and plays Ъ and that letter. */
    private static AlertDialog playUnknownWord(MainDriver app) {
        GameFieldView field = Play.field(app.page(SinglePlayerGamePage.class));
        // Tapping (1,0) selects the empty cell above the start word's first letter at (2,0); after
        // the letter is picked, the taps on (1,0) and (2,0) trace the word.
        Play.tapCell(field, 1, 0);
        Play.pickLetter(app, 'Ъ', SinglePlayerGamePage.class);
        Play.tapCell(field, 1, 0);
        Play.tapCell(field, 2, 0);
        return dialogAfter(() -> Play.tapCell(field, 2, 0)); // a second tap confirms the word
    }

    /** The alert dialog that the action shows. */
    private static AlertDialog dialogAfter(Runnable action) {
        // Taken before the action so that a dialog left from an earlier step is not returned; the
        // wait also requires the new dialog to be showing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        MainDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        // The shadow returns the list entries as CharSequence, so each becomes a String to compare
        // with Arrays.asList.
        return Arrays.stream(shadowOf(dialog).getItems()).map(Object::toString).toList();
    }

    private static AlertDialog clickWord(MainDriver app, String word) {
        UsedWordsPage page = app.waitForPage(UsedWordsPage.class);
        // assertTrue fails the test when performClick reports that no click listener ran on the
        // word's view.
        AlertDialog dialog = dialogAfter(() -> assertTrue(findText(page, word).performClick()));
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        return dialog;
    }

    /** Starts the web search that the app asked for; once done it shows the text. */
    private static void searchOnWeb(MainDriver app, String word, String shown) {
        Intent intent = nextStarted(app);
        assertEquals(WebSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(word, intent.getStringExtra("by.briretor.kingsquare.WORD"));
        WebSearchActivity search = Robolectric.buildActivity(WebSearchActivity.class, intent).setup().get();
        // The title becomes the word only when the lookup is done, and only then is the expected
        // text looked for in the window.
        MainDriver.waitFor(() -> word.equals(search.getTitle().toString()));
        // The expected text doubles as the failure message, so a failing run names the missing
        // meaning.
        assertNotNull(shown, findText(search.getWindow().getDecorView(), shown));
    }

    private static Intent nextStarted(MainDriver app) {
        // Only peeks while waiting, because getNextStartedActivity removes the intent from the
        // queue.
        MainDriver.waitFor(() -> shadowOf(app.main).peekNextStartedActivity() != null);
        return shadowOf(app.main).getNextStartedActivity();
    }

    /**
     * Depth-first in child order and returns the first match; null when no TextView in the tree
     * has exactly this text.
     */
    private static View findText(View view, String text) {
        // contentEquals compares with the view's CharSequence, which need not be a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
