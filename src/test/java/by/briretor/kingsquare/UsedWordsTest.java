/*
 * Starts a 5x5 two-player game with a fixed start word, plays one move for each player and opens
 * the used-words page. It then checks both columns, the player names from Settings and the points
 * dialog of each word in the right column, and goes back to the game.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import by.briretor.kingsquare.pages.TwoPlayersGamePage;
import by.briretor.kingsquare.pages.UsedWordsPage;
import by.briretor.kingsquare.settings.Settings;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The used-words page of a game: both players' words with their points, the start word heading the second column. */
@RunWith(RobolectricTestRunner.class)
public class UsedWordsTest {

    private MainDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void bothPlayersWordsAndStartWordWithPoints() {
        app = new MainDriver();
        Settings settings = Settings.getInstance(app.main);
        TwoPlayersGamePage game = Play.start(app, TwoPlayersGamePage.class, R.id.size_5, R.id.player_human, "БАЛДА");
        // The start word counts as used, so the first move never plays it again.
        Play.Move first = Play.freeMove(Play.field(game).getLetters(), List.of("БАЛДА"));
        Play.enter(app, game, first);
        Play.tapCell(Play.field(game), first.path[first.path.length - 1][0], first.path[first.path.length - 1][1]);
        Play.Move second = Play.freeMove(Play.field(game).getLetters(), List.of("БАЛДА", first.word));
        Play.enter(app, game, second);
        Play.tapCell(Play.field(game), second.path[second.path.length - 1][0], second.path[second.path.length - 1][1]);
        // The second player's score showing the word's length proves that the second move was
        // counted before the page is opened.
        assertEquals(String.valueOf(second.word.length()), Offline.text(game, R.id.droid_score));

        app.click(R.id.game_words_btn);
        UsedWordsPage words = app.waitForPage(UsedWordsPage.class);
        // The left column holds the first player's words; the right one holds the start word
        // first, then the second player's.
        assertEquals(List.of(first.word), Offline.column(words, R.id.leftColumn));
        assertEquals(List.of("БАЛДА", second.word), Offline.column(words, R.id.rightColumn));
        assertEquals(settings.getPlayer1Name(), Offline.text(words, R.id.first_player_name));
        assertEquals(settings.getPlayer2Name(), Offline.text(words, R.id.second_player_name));

        // a word's points: its letters
        for (String word : List.of("БАЛДА", second.word)) {
            LinearLayout column = (LinearLayout) words.findViewById(R.id.rightColumn);
            // Child 0 is the start word's row and child 1 the second player's word.
            column.getChildAt(word.equals("БАЛДА") ? 0 : 1).performClick();
            // Lets the main looper run so the dialog opened by the click is showing before it is
            // read.
            Offline.idle();
            int n = word.length();
            // A word's points equal its letter count, and the suffix form depends on it: below 5
            // one form, otherwise the other, so the five-letter start word reads " (5 очков)".
            assertEquals(word + " (" + n + (n < 5 ? " очка)" : " очков)"),
                    Offline.text(Offline.dialog(), android.R.id.message));
            // Closing the dialog with its positive button before the next row is clicked keeps the
            // latest dialog the one being checked.
            Offline.button(DialogInterface.BUTTON_POSITIVE);
        }
        app.click(R.id.used_words_back);
        // Back from the used-words page returns to the same game page.
        app.waitForPage(TwoPlayersGamePage.class);
    }
}
