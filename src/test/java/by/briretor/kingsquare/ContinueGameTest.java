/*
 * Robolectric tests of the menu's continue button, driven through MainDriver with the Play and
 * Offline helpers. The first test plays a single-player game to a known state and snapshots it. It
 * then switches language and restarts the process, checking that the button follows the saved
 * game's language. Finally it continues the game and compares the field, scores and word columns
 * with the snapshot. The second test starts from a saved two-player game, finishes it and checks
 * that nothing remains saved. Each test must assign app before it ends, because close dereferences
 * it.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.pages.TwoPlayersGamePage;
import by.briretor.kingsquare.pages.UsedWordsPage;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu's continue: offered only for a saved game of the language in use, restored exactly, gone when finished. */
@RunWith(RobolectricTestRunner.class)
public class ContinueGameTest {

    /**
     * Reassigned mid-test to simulate a new process, so close always ends whichever driver is
     * current.
     */
    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    private boolean continueEnabled() {
        return app.waitForPage(MenuPage.class).findViewById(R.id.menu_continue).isEnabled();
    }

    /**
     * Clones each row as well as the outer array, so the snapshot cannot change if the arrays
     * returned by getLetters are written to later.
     */
    private static Character[][] copy(Character[][] letters) {
        Character[][] copy = new Character[letters.length][];
        for (int i = 0; i < letters.length; i++) {
            copy[i] = letters[i].clone();
        }
        return copy;
    }

    @Test
    public void gameInProgressIsOfferedForItsLanguageOnlyAndComesBackExactlyInANewProcess() {
        app = new MainDriver();
        // Marks the tutorial as seen, so its dialog does not open over the game page.
        Settings.getInstance(app.main).setHelpShowed(true);
        assertFalse(continueEnabled());
        SinglePlayerGamePage game = Play.start(app, SinglePlayerGamePage.class, R.id.size_5, R.id.player_device, "");
        Character[][] field = Play.field(game).getLetters();
        // The start word lies in the middle row (row 2) of the 5x5 field, read left to right; it
        // heads the right column checked at the end.
        String start = new String(new char[] {field[2][0], field[2][1], field[2][2], field[2][3], field[2][4]});
        // The human skips the first turn; the words the computer plays are kept in order for the
        // right-column check.
        List<String> computer = new ArrayList<>(List.of(Offline.skip(game)));
        // The move must avoid the words already on the board: the start word and the computer's
        // first.
        Play.Move move = Play.freeMove(Play.field(game).getLetters(), List.of(start, computer.get(0)));
        Play.enter(app, game, move);
        app.click(R.id.game_accept_btn);
        computer.add(Offline.computerWord(game, computer.get(0).length()));
        // The snapshot is taken while still on the game page, before leaving to the menu.
        Character[][] letters = copy(Play.field(game).getLetters());
        String scores = Offline.text(game, R.id.brain_score) + ":" + Offline.text(game, R.id.droid_score);
        app.click(R.id.game_menu_btn);
        assertTrue(continueEnabled());

        // with English chosen it is not offered, in this process nor in the next, which loads English
        Offline.chooseLanguage(app, 1);
        assertFalse(continueEnabled());
        app.close();
        app = new MainDriver();
        assertEquals(Settings.Language.ENGLISH, WordProcessor.getInstance().getLoadedDictionaryLanguage());
        assertFalse(continueEnabled());

        // Russian again: offered; continuing loads the Russian dictionary and brings the game back as it was
        Offline.chooseLanguage(app, 0);
        assertTrue(continueEnabled());
        app.click(R.id.menu_continue);
        game = app.waitForPage(SinglePlayerGamePage.class);
        assertNotNull(app.dialog(43));
        assertEquals(Settings.Language.RUSSIAN, WordProcessor.getInstance().getLoadedDictionaryLanguage());
        assertArrayEquals(letters, Play.field(game).getLetters());
        assertEquals(scores, Offline.text(game, R.id.brain_score) + ":" + Offline.text(game, R.id.droid_score));
        // A visible accept button shows the restored game is waiting on the human's move.
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_accept_btn).getVisibility());
        app.click(R.id.game_words_btn);
        UsedWordsPage words = app.waitForPage(UsedWordsPage.class);
        // The left column holds only the human's word; the right one holds the start word followed
        // by the computer's words.
        assertEquals(List.of(move.word), Offline.column(words, R.id.leftColumn));
        List<String> right = new ArrayList<>(List.of(start));
        right.addAll(computer);
        assertEquals(right, Offline.column(words, R.id.rightColumn));
    }

    @Test
    public void finishedTwoPlayerGameIsNotOfferedAgain() {
        Offline.saveAlmostFull(false, 2, 3);
        app = new MainDriver();
        // A nonzero timeout index gives each turn a clock, which the check below relies on.
        Settings.getInstance(app.main).setTimeoutIndex(1);
        assertTrue(continueEnabled());
        app.click(R.id.menu_continue);
        TwoPlayersGamePage game = app.waitForPage(TwoPlayersGamePage.class);
        Offline.playLastMove(app, game);
        assertEquals("7", Offline.text(game, R.id.brain_score));
        assertEquals(app.main.getString(R.string.win_first_message, 7), Offline.text(app.dialog(204), android.R.id.message));
        // the turn's 15 s clock no longer runs: no timeout saves the finished game again
        Play.advance(16000);
        // Closing the end dialog returns to the menu, where neither the button nor GameManager
        // should report a saved game.
        Offline.button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(continueEnabled());
        assertFalse(GameManager.getInstance().isSavedGameAvailable(app.main));
    }
}
