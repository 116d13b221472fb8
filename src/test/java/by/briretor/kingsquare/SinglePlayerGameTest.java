/*
 * Plays one-player games on a 5×5 field against the computer, starting each one through the menu
 * and the start page with a chosen AI level, timeout index and tutorial flag. Play finds
 * dictionary moves and taps them in. awaitComputerWord runs the Robolectric clock in 200 ms steps
 * until the computer's score rises and the accept button is back, then checks the word against the
 * dictionary, the highlighted cells and the score gain. The tests cover the tutorial and a first
 * exchange, unknown and repeated words, a computer with no word, skips and timeouts, and full
 * fields that end the game and save a record.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import by.briretor.kingsquare.pages.SinglePlayerGamePage;
import by.briretor.kingsquare.records.Record;
import by.briretor.kingsquare.records.RecordsManager;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One player against the computer, from the menu through the start page. */
@RunWith(RobolectricTestRunner.class)
public class SinglePlayerGameTest {

    private MainDriver app;
    private SinglePlayerGamePage game;
    /**
     * The game page's cell view; the tests read it and also write straight into its letter array
     * to set up positions.
     */
    private GameFieldView field;

    @After
    public void close() {
        app.close();
    }

    /**
     * The settings are written after MainDriver builds Main but before the game starts, so the new
     * game picks them up; the empty start word leaves the choice of start word to the game.
     */
    private void start(Settings.AILevel level, int timeoutIndex, boolean helpShowed) {
        app = new MainDriver();
        Settings settings = Settings.getInstance(app.main);
        settings.setAILevel(level);
        settings.setTimeoutIndex(timeoutIndex);
        settings.setHelpShowed(helpShowed);
        game = Play.start(app, SinglePlayerGamePage.class, R.id.size_5, R.id.player_device, "");
        field = Play.field(game);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /**
     * Counts the non-null cells of the live letter array; it is 5 after a five-letter start word
     * and grows by one with each placed letter that stays.
     */
    private long letterCount() {
        return Arrays.stream(field.getLetters()).flatMap(Arrays::stream).filter(c -> c != null).count();
    }

    /** Runs the clock until the computer has written its word and handed the turn back. */
    private String awaitComputerWord(int scoreBefore) {
        // Each poll advances the main looper by 200 ms, because the computer's move only proceeds
        // as simulated time passes.
        MainDriver.waitFor(() -> {
            Play.advance(200);
            return Integer.parseInt(text(R.id.droid_score)) > scoreBefore
                    && game.findViewById(R.id.game_accept_btn).getVisibility() == View.VISIBLE;
        });
        String word = text(R.id.info);
        assertTrue(word, Play.dictionary().contains(word));
        // the field highlights the word's cells (x column, y row)
        assertEquals(word, field.getSelected().stream().map(p -> field.getLetters()[p.y][p.x].toString())
                .collect(Collectors.joining()));
        // The computer scores one point per letter: a three-letter word after a score of 0 makes
        // it 3.
        assertEquals(scoreBefore + word.length(), Integer.parseInt(text(R.id.droid_score)));
        return word;
    }

    @Test
    public void tutorialStartWordPlayerWordAndComputerAnswer() {
        start(Settings.AILevel.EASY, 0, false);
        // the tutorial shows on the first game and is tapped through
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        View pages = help.findViewById(R.id.help_view_animator);
        // Three clicks step through the help pages, and the last one closes the dialog.
        for (int i = 0; i < 3; i++) {
            pages.performClick();
        }
        assertFalse(help.isShowing());
        assertTrue(Settings.getInstance(app.main).isHelpShowed());

        // a dictionary word of the chosen size in the middle row, nothing else
        Character[][] letters = field.getLetters();
        assertEquals(5, letters.length);
        StringBuilder start = new StringBuilder();
        for (Character c : letters[2]) {
            start.append(c);
        }
        assertTrue(Play.dictionary().contains(start.toString()));
        // Only the five start letters are on the field so far.
        assertEquals(5, letterCount());

        // The start word is passed as used, so the move found cannot repeat it.
        Play.Move move = Play.freeMove(letters, List.of(start.toString()));
        Play.enter(app, game, move);
        app.click(R.id.game_accept_btn);
        assertEquals(String.valueOf(move.word.length()), text(R.id.brain_score));
        assertEquals(move.letter, (char) field.getLetters()[move.row][move.col]);

        String answer = awaitComputerWord(0);
        // EASY limits the computer to three letters
        assertTrue(answer, answer.length() <= 3);
        // 7 letters: the 5 of the start word, one from the player and one from the computer.
        assertEquals(7, letterCount());
        assertFalse(answer.equals(move.word) || answer.equals(start.toString()));
    }

    @Test
    public void unknownWordAsksAndUsedWordIsRefused() {
        start(Settings.AILevel.NORMAL, 0, true);
        Character[][] letters = field.getLetters();
        // Row 2, the middle row of five, holds the start word.
        String start = new String(new char[] {letters[2][0], letters[2][1], letters[2][2], letters[2][3], letters[2][4]});

        // Ъ and the letter below it: no such word
        Play.Move unknown = new Play.Move();
        unknown.row = 1;
        unknown.col = 0;
        unknown.letter = 'Ъ';
        // The path runs from the new Ъ at (1, 0) down to the start word's first letter, so the
        // word is Ъ followed by that letter.
        unknown.path = new int[][] {{1, 0}, {2, 0}};
        unknown.word = "Ъ" + start.charAt(0);
        Play.enter(app, game, unknown);
        ((TextView) game.findViewById(R.id.info)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.main.getString(R.string.word_not_found_title), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(unknown.word));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Play.advance(0);
        assertFalse(dialog.isShowing());
        assertEquals("0", text(R.id.brain_score));

        // the start word again, in the top row through a new last letter
        for (int c = 0; c < 4; c++) {
            letters[0][c] = start.charAt(c);
        }
        Play.Move used = new Play.Move();
        used.letter = start.charAt(4);
        used.col = 4;
        used.path = new int[][] {{0, 0}, {0, 1}, {0, 2}, {0, 3}, {0, 4}};
        used.word = start;
        Play.enter(app, game, used);
        app.click(R.id.game_accept_btn);
        assertEquals(app.main.getString(R.string.already_used), ShadowToast.getTextOfLatestToast());
        assertEquals("0", text(R.id.brain_score));
        // The refused letter is taken off the field and the accept button stays, so the player can
        // try again.
        assertNull(field.getLetters()[0][4]);
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_accept_btn).getVisibility());
    }

    @Test
    public void computerWithoutAWordHandsTheTurnBack() {
        start(Settings.AILevel.NORMAL, 0, true);
        // after КОШКА only the corner is empty, and no word passes through it
        Character[][] almostFull = Offline.almostFull();
        almostFull[0][0] = null;
        for (int r = 0; r < 5; r++) {
            // Copied row by row into the live array returned by getLetters, because that array is
            // the field the game reads.
            System.arraycopy(almostFull[r], 0, field.getLetters()[r], 0, 5);
        }
        Offline.playLastMove(app, game);
        Offline.until(() -> app.main.getString(R.string.nothing_found_toast).equals(ShadowToast.getTextOfLatestToast()));
        // The player's five-letter move scored 5; the computer found nothing, and the turn came
        // back with accept and cancel shown.
        assertEquals("5", text(R.id.brain_score));
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_accept_btn).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_cancel_btn).getVisibility());
    }

    @Test
    public void skipAndTimeoutPassTheTurn() {
        start(Settings.AILevel.NORMAL, 1, true); // 15 s a turn
        Play.Move move = Play.freeMove(field.getLetters(), List.of());
        Play.enter(app, game, move);
        app.click(R.id.game_skip_btn);
        Dialog skip = ShadowDialog.getLatestDialog();
        // The left button of the skip dialog confirms the skip.
        skip.findViewById(R.id.dialog_btn_left).performClick();
        String first = awaitComputerWord(0);
        assertNull(field.getUserLetter()); // the player's letter was taken back
        // 6 letters: the 5 start letters plus the computer's one, since the player's letter was
        // taken back.
        assertEquals(6, letterCount());
        assertEquals("0", text(R.id.brain_score));
        assertEquals("00:15", text(R.id.timer));

        // 16 s runs past the 15 s limit, so the player's turn times out and passes to the
        // computer.
        Play.advance(16000);
        assertEquals(app.main.getString(R.string.timeout), ShadowToast.getTextOfLatestToast());
        String second = awaitComputerWord(first.length());
        // The second word must differ from the first, because used words are refused.
        assertFalse(first.equals(second));
        assertEquals("0", text(R.id.brain_score));

        // a skip when no word is left for the computer ends the game
        for (Character[] row : field.getLetters()) {
            Arrays.fill(row, 'Ъ');
        }
        field.getLetters()[0][0] = null;
        app.click(R.id.game_skip_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        MainDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog over = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.main.getString(R.string.nothing_found_title), shadowOf(over).getTitle().toString());
        assertEquals(app.main.getString(R.string.nothing_found_lose_message, 0), shadowOf(over).getMessage().toString());
    }

    @Test
    public void fullFieldEndsTheGameWithResultAndRecord() {
        start(Settings.AILevel.HARD, 0, true);
        // the player fills the last empty cell and wins
        Play.Move last = Play.lastMove(field.getLetters(), 2, List.of());
        Play.enter(app, game, last);
        app.click(R.id.game_accept_btn);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(app.main.getString(R.string.win_title), shadowOf(result).getTitle().toString());
        // The message carries the player's score, which is the length of the last word because it
        // was the player's only move.
        assertEquals(app.main.getString(R.string.win_message, last.word.length()), shadowOf(result).getMessage().toString());
        // The record is saved asynchronously, so the test waits for it to appear.
        MainDriver.waitFor(() -> RecordsManager.getInstance(app.main).fetchScore().size() == 1);
        assertEquals(last.word.length(), RecordsManager.getInstance(app.main).fetchScore().get(0).getScore());

        // "yes" starts a new game; the computer fills the last cell after a skip and wins
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the new game is set up; 5 letters means only its new start word is on
        // the field.
        Play.advance(0);
        assertEquals(5, letterCount());
        // Prepares the new field the same way but discards the move, leaving the last empty cell
        // to the computer after the skip.
        Play.lastMove(field.getLetters(), 2, List.of());
        app.click(R.id.game_skip_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        // Advances 1 s per poll until the result dialog is showing.
        MainDriver.waitFor(() -> {
            Play.advance(1000);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.main.getString(R.string.lose_title), shadowOf(result).getTitle().toString());
        MainDriver.waitFor(() -> RecordsManager.getInstance(app.main).fetchScore().size() == 2);
        List<Record> records = RecordsManager.getInstance(app.main).fetchScore();
        // Index 1 holds this lost game's 0, ranked below the earlier win.
        assertEquals(0, records.get(1).getScore());
    }
}
