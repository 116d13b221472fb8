package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import by.briretor.kingsquare.processor.BlackListManager;
import by.briretor.kingsquare.processor.Result;
import by.briretor.kingsquare.processor.WordProcessor;
import by.briretor.kingsquare.settings.Settings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The word engine's rules, through WordProcessor as the pages call it (the app loads it at start). */
@RunWith(RobolectricTestRunner.class)
public class WordEngineTest {

    private final WordProcessor processor = WordProcessor.getInstance();

    /** Rows of letters, '.' for an empty cell. */
    private static Character[][] board(String... rows) {
        Character[][] letters = new Character[rows.length][rows.length];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows.length; c++) {
                letters[r][c] = rows[r].charAt(c) == '.' ? null : rows[r].charAt(c);
            }
        }
        return letters;
    }

    /** Asserts a legal move: one letter in an empty cell, a dictionary word along adjacent cells through it. */
    private static String assertLegal(Character[][] letters, Result result) {
        assertNotNull(result);
        assertNull(letters[result.getX()][result.getY()]);
        int[] xs = result.getWordX(), ys = result.getWordY();
        StringBuilder word = new StringBuilder();
        Set<Integer> cells = new HashSet<>();
        for (int k = 0; k < xs.length; k++) {
            assertTrue(k == 0 || Math.abs(xs[k] - xs[k - 1]) + Math.abs(ys[k] - ys[k - 1]) == 1);
            assertTrue(cells.add(xs[k] * letters.length + ys[k]));
            boolean isNew = xs[k] == result.getX() && ys[k] == result.getY();
            word.append(isNew ? result.getLetter() : letters[xs[k]][ys[k]].toString());
        }
        assertTrue(cells.contains(result.getX() * letters.length + result.getY()));
        assertEquals(word.toString(), result.getWord());
        assertTrue(Play.dictionary().contains(result.getWord()));
        return result.getWord();
    }

    /** The length of the longest legal move of at most maxLength letters whose word is not used. */
    private static int longest(Character[][] letters, int maxLength, List<String> used) {
        return Play.moves(letters, maxLength).stream().filter(m -> !used.contains(m.word))
                .mapToInt(m -> m.word.length()).max().orElse(0);
    }

    @Test
    public void dictionaryStartWordsAndProhibitedWords() {
        MainDriver app = new MainDriver();
        Context context = app.main.getApplicationContext();
        assertTrue(processor.isAcceptable("СЛОН"));
        assertTrue(processor.isAcceptable("КОТЁЛ"));
        assertFalse(processor.isAcceptable("СЛОНХ"));
        assertFalse(processor.isAcceptable("CAT"));
        for (int length = 4; length <= 8; length++) {
            String word = processor.startNewGame(context, length);
            assertEquals(length, word.length());
            assertTrue(word, Play.dictionary().contains(word));
        }

        // a black-listed word: not accepted, and not played although it is the longest move here
        Character[][] letters = board("КОШК.", ".....", ".....", ".....", ".....");
        assertEquals("КОШКА", processor.solve(null, letters, 100).getWord());
        BlackListManager.getInstance(context).insert(Settings.Language.RUSSIAN, "КОШКА");
        processor.destroyProcessor();
        processor.init(context);
        assertFalse(processor.isAcceptable("КОШКА"));
        assertEquals(3, assertLegal(letters, processor.solve(null, letters, 100)).length());
        app.close();
    }

    @Test
    public void solvePlaysTheLongestFreeMoveWithinTheLimit() {
        MainDriver app = new MainDriver();
        Context context = app.main.getApplicationContext();
        Character[][] letters = board("....", "КОРТ", "....", "....");
        processor.continueGame(context, "КОРТ", List.of(), List.of());
        String first = assertLegal(letters, processor.solve(null, letters, 100));
        assertEquals(longest(letters, 16, List.of("КОРТ")), first.length());

        // a used word is not played again
        processor.continueGame(context, "КОРТ", List.of(first), List.of());
        String second = assertLegal(letters, processor.solve(null, letters, 100));
        assertFalse(second.equals(first) || second.equals("КОРТ"));
        assertEquals(longest(letters, 16, List.of("КОРТ", first)), second.length());
        // the limit
        String third = assertLegal(letters, processor.solve(null, letters, 3));
        assertEquals(longest(letters, 3, List.of()), third.length());
        // a field wider than high
        Result wide = processor.solve(null, new Character[][] {{'К', 'О', 'Ш', 'К', null}}, 100);
        assertEquals("КОШКА", wide.getWord());
        assertEquals(0, wide.getX());
        assertEquals(4, wide.getY());
        // the player's last word counts as used
        Character[][] cat = board("КОШК.", ".....", ".....", ".....", ".....");
        assertEquals(3, assertLegal(cat, processor.solve("КОШКА", cat, 100)).length());

        // no move: a full field, and an empty cell whose only word would be of Ъ
        assertNull(processor.solve(null, board("ЪЪ", "ЪЪ"), 100));
        assertNull(processor.solve(null, board("ЪЪЪ", "ЪЪЪ", "ЪЪ."), 100));
        app.close();
    }
}
