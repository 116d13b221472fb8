package by.briretor.kingsquare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.briretor.kingsquare.pages.GamePage;
import by.briretor.kingsquare.pages.MenuPage;
import by.briretor.kingsquare.pages.SettingsPage;
import by.briretor.kingsquare.pages.UsedWordsPage;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the offline-page tests share: dialogs, the game page's texts, a saved game to continue. */
final class Offline {

    /** A 5 x 5 field with БАЛДА in the middle row and КОШК_ below: А at (3, 4) makes КОШКА and fills it. */
    static Character[][] almostFull() {
        String[] rows = {"ЪЪЪЪЪ", "ЪЪЪЪЪ", "БАЛДА", "КОШК", "ЪЪЪЪЪ"};
        Character[][] letters = new Character[5][5];
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                letters[r][c] = rows[r].charAt(c);
            }
        }
        return letters;
    }

    /** Leaves the almost full game as the app saves it, as a previous run did. */
    static void saveAlmostFull(boolean singlePlayer, int playerScore, int aiScore) {
        assertTrue(GameManager.getInstance().saveGame(RuntimeEnvironment.getApplication(), almostFull(), "БАЛДА",
                new ArrayList<>(List.of("ЪЪ")), new ArrayList<>(List.of("ЪЪЪ")), playerScore, aiScore,
                Settings.Language.RUSSIAN, singlePlayer, GamePage.Turn.FIRST_PLAYER));
    }

    /** The last move of the almost full game: А at (3, 4), КОШКА read along row 3. */
    static void playLastMove(MainDriver app, GamePage game) {
        play(app, game, 3, 4, 'А', new int[] {3, 0}, new int[] {3, 1}, new int[] {3, 2}, new int[] {3, 3}, new int[] {3, 4});
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the latest dialog (an InfoDialog's buttons, a custom layout's views). */
    static void tap(int id) {
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(id).performClick());
        idle();
    }

    /** Clicks a button of the latest AlertDialog. */
    static void button(int which) {
        assertTrue(dialog().isShowing());
        assertTrue(((AlertDialog) dialog()).getButton(which).performClick());
        idle();
    }

    static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** Clicks the settings row and the dialog's item. */
    static void choose(MainDriver app, int rowId, int item) {
        app.click(rowId);
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        idle();
    }

    /** From the menu: chooses the dictionary language (0 Russian, 1 English) in the settings and goes back. */
    static void chooseLanguage(MainDriver app, int item) {
        app.waitForPage(MenuPage.class);
        app.click(R.id.settings_btn);
        app.waitForPage(SettingsPage.class);
        choose(app, R.id.settings_dictionary, item);
        back(app);
        app.waitForPage(MenuPage.class);
    }

    /** Runs the clock (and the background tasks) until the condition holds. */
    static void until(BooleanSupplier condition) {
        MainDriver.waitFor(() -> {
            Play.advance(100);
            return condition.getAsBoolean();
        });
    }

    /** Waits until the computer has written its word and the player has the turn; returns the word. */
    static String computerWord(GamePage game, int scoreBefore) {
        until(() -> Integer.parseInt(text(game, R.id.droid_score)) > scoreBefore
                && game.findViewById(R.id.game_accept_btn).getVisibility() == View.VISIBLE);
        return text(game, R.id.info);
    }

    /** Skips the player's turn through the game page's button and dialog; returns the computer's word. */
    static String skip(GamePage game) {
        int score = Integer.parseInt(text(game, R.id.droid_score));
        assertTrue(game.findViewById(R.id.game_skip_btn).performClick());
        idle();
        tap(R.id.dialog_btn_left);
        return computerWord(game, score);
    }

    /** The words of one column of the used-words page. */
    static List<String> column(UsedWordsPage page, int id) {
        LinearLayout column = (LinearLayout) page.findViewById(id);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < column.getChildCount(); i++) {
            words.add(((TextView) column.getChildAt(i)).getText().toString());
        }
        return words;
    }

    /**
     * Taps the empty cell, picks the letter on the alphabet page of the language in use and taps
     * the word's cells {row, col}; the last tap on a selected cell confirms the word.
     */
    static void play(MainDriver app, GamePage game, int row, int col, char letter, int[]... path) {
        GameFieldView field = Play.field(game);
        Play.tapCell(field, row, col);
        Play.pickLetter(app, letter, game.getClass());
        for (int[] cell : path) {
            Play.tapCell(field, cell[0], cell[1]);
        }
        Play.tapCell(field, path[path.length - 1][0], path[path.length - 1][1]);
    }

    /** From a page opened from the settings page back to the menu. */
    static void settingsToMenu(MainDriver app) {
        back(app);
        app.waitForPage(SettingsPage.class);
        back(app);
    }

    /** The back key, as Main receives it. */
    static void back(MainDriver app) {
        assertTrue(app.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
