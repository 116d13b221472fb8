package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.TwoPlayersGamePage;
import by.briretor.kingsquare.pages.UserDictionaryPage;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Words the player adds from the game's unknown-word dialog: played, kept per language, listed, removed. */
@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest {

    private static final int[] START = {2, 0};

    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    private TwoPlayersGamePage newGame(String startWord) {
        app.waitForPage(MenuPage.class);
        return Play.start(app, TwoPlayersGamePage.class, R.id.size_5, R.id.player_human, startWord);
    }

    /** The letter goes above (row 1) or below (row 3) the start word's first letter; the word is read through both. */
    private void play(TwoPlayersGamePage game, int row, char letter) {
        int[] cell = {row, 0};
        Offline.play(app, game, row, 0, letter, row == 1 ? new int[][] {cell, START} : new int[][] {START, cell});
    }

    /** Answers "yes" to the unknown-word dialog: the word goes into the user dictionary and is played. */
    private void addUnknownWord(String word) {
        AlertDialog dialog = (AlertDialog) Offline.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.main.getString(R.string.word_not_found_message, word), Offline.text(dialog, android.R.id.message));
        Offline.button(DialogInterface.BUTTON_POSITIVE);
    }

    /** A new game from the menu: the word is unknown again, the dialog asks; "no", then back to the menu. */
    private void refusedInNextGame(int row, String word) {
        play(newGame("БАЛДА"), row, 'Ъ');
        assertEquals(app.main.getString(R.string.word_not_found_message, word), Offline.text(Offline.dialog(), android.R.id.message));
        Offline.button(DialogInterface.BUTTON_NEGATIVE);
        app.click(R.id.game_menu_btn);
    }

    /** From the menu: the words the user-dictionary page lists. */
    private List<String> listed() {
        app.waitForPage(MenuPage.class);
        app.click(R.id.settings_btn);
        app.waitForPage(SettingsPage.class);
        app.click(R.id.settings_user_dictionary);
        ListAdapter adapter = ((ListView) app.waitForPage(UserDictionaryPage.class).findViewById(R.id.words)).getAdapter();
        List<String> words = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            words.add((String) adapter.getItem(i));
        }
        return words;
    }

    @Test
    public void addedWordIsPlayableInThatGameAndTheNextListedAndRemovable() {
        app = new MainDriver();
        TwoPlayersGamePage game = newGame("БАЛДА");
        play(game, 1, 'Ъ');
        addUnknownWord("ЪБ");
        assertEquals("2", Offline.text(game, R.id.brain_score));
        // the engine knows it at once, the second player's unknown word too
        assertTrue(WordProcessor.getInstance().isAcceptable("ЪБ"));
        play(game, 3, 'Ъ');
        addUnknownWord("БЪ");
        assertEquals("2", Offline.text(game, R.id.droid_score));

        // the next game takes both without asking
        app.click(R.id.game_menu_btn);
        game = newGame("БАЛДА");
        play(game, 1, 'Ъ');
        play(game, 3, 'Ъ');
        assertEquals("2:2", Offline.text(game, R.id.brain_score) + ":" + Offline.text(game, R.id.droid_score));
        app.click(R.id.game_menu_btn);

        // listed; removed one by one (the first) and cleared (the rest): the next game asks again
        assertEquals(List.of("ЪБ", "БЪ"), listed());
        ListView list = (ListView) app.page(UserDictionaryPage.class).findViewById(R.id.words);
        list.getAdapter().getView(0, null, list).performClick();
        Offline.idle();
        Offline.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of("БЪ"), WordProcessor.getInstance().getUserDictionary(app.main));
        Offline.settingsToMenu(app);
        refusedInNextGame(1, "ЪБ");
        assertEquals(List.of("БЪ"), listed());
        list = (ListView) app.page(UserDictionaryPage.class).findViewById(R.id.words);
        app.click(R.id.userDictionaryFooter);
        Offline.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        Offline.settingsToMenu(app);
        refusedInNextGame(3, "БЪ");

        // for good: a new process lists nothing
        app.close();
        app = new MainDriver();
        assertEquals(List.of(), listed());
    }

    @Test
    public void wordsBelongToTheLanguageTheyWereAddedIn() {
        app = new MainDriver();
        TwoPlayersGamePage game = newGame("БАЛДА");
        play(game, 1, 'Ъ');
        addUnknownWord("ЪБ");
        app.click(R.id.game_menu_btn);
        assertEquals(List.of("ЪБ"), listed());
        Offline.settingsToMenu(app);

        // English: the next game loads its dictionary, whose list is empty; JH is no word
        Offline.chooseLanguage(app, 1);
        newGame("HOUSE");
        assertEquals(Settings.Language.ENGLISH, WordProcessor.getInstance().getLoadedDictionaryLanguage());
        app.click(R.id.game_menu_btn);
        assertEquals(List.of(), listed());
        Offline.settingsToMenu(app);
        game = newGame("HOUSE");
        play(game, 1, 'J');
        addUnknownWord("JH");
        app.click(R.id.game_menu_btn);
        assertEquals(List.of("JH"), listed());
        Offline.settingsToMenu(app);

        // back to Russian: only its own word
        Offline.chooseLanguage(app, 0);
        newGame("БАЛДА");
        app.click(R.id.game_menu_btn);
        assertEquals(List.of("ЪБ"), listed());
    }
}
