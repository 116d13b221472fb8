/*
 * Goes from the menu to the start page and types start words. Refused words must raise the
 * matching toast and keep the start page current. A lower-case five-letter word must start a game
 * whose field size comes from the word, with only that word on it.
 */
package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import by.briretor.kingsquare.pages.StartGamePage;
import by.briretor.kingsquare.pages.TwoPlayersGamePage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A start word typed on the start page. */
@RunWith(RobolectricTestRunner.class)
public class StartWordTest {

    @Test
    public void typedStartWordIsCheckedAndUsedAsGiven() {
        MainDriver app = new MainDriver();
        app.click(R.id.menu_start);
        StartGamePage start = app.waitForPage(StartGamePage.class);
        TextView word = (TextView) start.findViewById(R.id.word);
        // Each pair holds the typed text and the toast it must raise: a three-letter word is too
        // short, and a word in Latin letters is wrong.
        String[][] refused = {{"КОТ", app.main.getString(R.string.start_word_too_short)},
            {"CATS", app.main.getString(R.string.start_word_wrong)}};
        for (String[] typed : refused) {
            word.setText(typed[0]);
            app.click(R.id.start_button);
            assertEquals(typed[1], ShadowToast.getTextOfLatestToast());
            // After a refusal the start page is still the current page.
            assertEquals(StartGamePage.class, app.container.getCurrent().getClass());
        }

        // typed in lower case; the word sets the field size
        TwoPlayersGamePage game = Play.start(app, TwoPlayersGamePage.class, R.id.size_7, R.id.player_human, "кошка");
        Character[][] letters = Play.field(game).getLetters();
        // Although size_7 was chosen, the five-letter word makes the field 5x5.
        assertEquals(5, letters.length);
        // The word sits in the middle row, index 2 of 5, in upper case.
        assertEquals("[К, О, Ш, К, А]", Arrays.toString(letters[2]));
        // Only the start word's five cells are filled, so nothing else is placed at start.
        assertEquals(5, Arrays.stream(letters).flatMap(Arrays::stream).filter(c -> c != null).count());
        app.close();
    }
}
