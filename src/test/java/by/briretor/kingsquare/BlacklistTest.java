package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import by.briretor.kingsquare.pages.BlacklistPage;
import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.pages.UsedWordsPage;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The computer's word black-listed from the game, dropped from its words, listed per language, and playable again once removed. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    private long letters(SinglePlayerGamePage game) {
        return Arrays.stream(Play.field(game).getLetters()).flatMap(Arrays::stream).filter(c -> c != null).count();
    }

    /** A new one-player game from the menu: the engine starts it with the session's black list. */
    private SinglePlayerGamePage newGame() {
        app.waitForPage(MenuPage.class);
        return Play.start(app, SinglePlayerGamePage.class, R.id.size_5, R.id.player_device, "");
    }

    /** From the menu: the black-list page and the words it lists. */
    private ListView blacklist() {
        app.waitForPage(MenuPage.class);
        app.click(R.id.settings_btn);
        app.waitForPage(SettingsPage.class);
        app.click(R.id.settings_black_list);
        return (ListView) app.waitForPage(BlacklistPage.class).findViewById(R.id.blacklist);
    }

    private static List<String> words(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            words.add(row.getString(row.getColumnIndex("date")));
        }
        return words;
    }

    @Test
    public void computersWordBlacklistedInGameListedAndPlayableAgainOnceRemoved() {
        app = new MainDriver();
        Settings.getInstance(app.main).setHelpShowed(true);
        SinglePlayerGamePage game = newGame();
        String word = Offline.skip(game);
        assertEquals(6, letters(game));

        // the info line offers the computer's last word; "remove" asks, "yes" black-lists it
        assertTrue(game.findViewById(R.id.info).performClick());
        Offline.idle();
        assertEquals(word + " (" + word.length() + (word.length() < 5 ? " очка)" : " очков)"),
                Offline.text(Offline.dialog(), R.id.message));
        Offline.tap(R.id.dialog_btn_center_text);
        assertEquals(app.main.getString(R.string.add_to_black_list_message, word),
                Offline.text(Offline.dialog(), android.R.id.message));
        Offline.button(DialogInterface.BUTTON_POSITIVE);
        // points taken back, its letter gone and the computer's new word in its place, also among its used words
        String again = Offline.computerWord(game, 0);
        assertNotEquals(word, again);
        assertEquals(String.valueOf(again.length()), Offline.text(game, R.id.droid_score));
        assertEquals(6, letters(game));
        app.click(R.id.game_words_btn);
        List<String> computers = Offline.column(app.waitForPage(UsedWordsPage.class), R.id.rightColumn);
        assertEquals(List.of(again), computers.subList(1, computers.size()));
        app.click(R.id.used_words_back);
        app.waitForPage(SinglePlayerGamePage.class);
        app.click(R.id.game_menu_btn);

        // listed for its language only
        assertEquals(List.of(word), words(blacklist()));
        Offline.settingsToMenu(app);
        Offline.chooseLanguage(app, 1);
        assertEquals(List.of(), words(blacklist()));
        Offline.settingsToMenu(app);
        Offline.chooseLanguage(app, 0);

        // a new run refuses it; removed from the list, the next game of that run takes it again
        app.close();
        app = new MainDriver();
        newGame();
        assertFalse(WordProcessor.getInstance().isAcceptable(word));
        app.click(R.id.game_menu_btn);
        ListView list = blacklist();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Offline.idle();
        Offline.button(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), words(list));
        Offline.settingsToMenu(app);
        newGame();
        assertTrue(WordProcessor.getInstance().isAcceptable(word));
    }
}
