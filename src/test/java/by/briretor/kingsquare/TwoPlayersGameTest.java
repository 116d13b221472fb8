/*
 * Plays a whole two-player game on a 4x4 field through the Play helpers, with the start word left
 * to the app. Moves alternate, each confirmed in one of two ways, and scores and the crown marks
 * are checked after each. Two skips hand the turn over and back, and a last move fills the field
 * and raises the result dialog. The used list grows before each move so that later freeMove calls
 * never pick a word already played.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import by.briretor.kingsquare.pages.TwoPlayersGamePage;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Two players on one device, from the menu through the start page. */
@RunWith(RobolectricTestRunner.class)
public class TwoPlayersGameTest {

    /**
     * Set at the start of the test and read by score and assertTurn, so those helpers only work
     * after the game has started.
     */
    private TwoPlayersGamePage game;

    /**
     * The score views hold plain integers; any other text throws NumberFormatException and fails
     * the test.
     */
    private int score(int id) {
        return Integer.parseInt(((TextView) game.findViewById(id)).getText().toString());
    }

    /**
     * The crowns mark whose turn it is: exactly one is visible, the first player's when first is
     * true.
     */
    private void assertTurn(boolean first) {
        assertEquals(first ? View.VISIBLE : View.INVISIBLE, game.findViewById(R.id.crown_first).getVisibility());
        assertEquals(first ? View.INVISIBLE : View.VISIBLE, game.findViewById(R.id.crown_second).getVisibility());
    }

    @Test
    public void turnsAndScoresAlternateUntilTheFieldIsFull() {
        MainDriver app = new MainDriver();
        // An empty start word leaves its choice to the app, and size_4 gives a 4x4 field.
        game = Play.start(app, TwoPlayersGamePage.class, R.id.size_4, R.id.player_human, "");
        GameFieldView field = Play.field(game);
        assertEquals(4, field.getLetters().length);
        List<String> used = new ArrayList<>();
        // The start word lies in row 1, so its four cells are read back to recover it and count it
        // as used.
        used.add(new String(new char[] {field.getLetters()[1][0], field.getLetters()[1][1], field.getLetters()[1][2],
                field.getLetters()[1][3]}));
        assertTrue(Play.dictionary().contains(used.get(0)));
        assertTurn(true);

        // the first player confirms by tapping the word's last letter again
        Play.Move first = Play.freeMove(field.getLetters(), used);
        // The word goes into the used list right away so that the next freeMove avoids it.
        used.add(first.word);
        Play.enter(app, game, first);
        Play.tapCell(field, first.path[first.path.length - 1][0], first.path[first.path.length - 1][1]);
        // A move scores its word's length, and only for the player who made it.
        assertEquals(first.word.length(), score(R.id.brain_score));
        assertEquals(0, score(R.id.droid_score));
        assertTurn(false);

        // the second player confirms by tapping the word line
        Play.Move second = Play.freeMove(field.getLetters(), used);
        used.add(second.word);
        Play.enter(app, game, second);
        // Tapping the word line confirms the move just like tapping its last letter again.
        game.findViewById(R.id.info).performClick();
        assertEquals(first.word.length(), score(R.id.brain_score));
        assertEquals(second.word.length(), score(R.id.droid_score));
        assertTurn(true);

        // a skip passes the turn and back
        app.click(R.id.game_skip_btn);
        // The left dialog button confirms the skip; two skips in a row return the turn to the
        // first player.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertTurn(false);
        app.click(R.id.game_skip_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_left).performClick();
        assertTurn(true);

        // the first player fills the last cell
        Play.Move last = Play.lastMove(field.getLetters(), 1, used);
        Play.enter(app, game, last);
        game.findViewById(R.id.info).performClick();
        // own is the first player's total and other the second's; for example, words of 3 and 4
        // letters against one of 5 give 7 to 5, so the first player wins with 7.
        int own = first.word.length() + last.word.length(), other = second.word.length();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        // The message is chosen by comparing totals, and a draw message carries the shared total.
        String expected = own > other ? app.main.getString(R.string.win_first_message, own)
                : own < other ? app.main.getString(R.string.win_second_message, other)
                : app.main.getString(R.string.draw_message, own);
        // The game must end by itself once the last cell is filled, showing the matching result
        // text.
        assertEquals(expected, shadowOf(result).getMessage().toString());
        app.close();
    }
}
