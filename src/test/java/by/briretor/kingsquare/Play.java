package by.briretor.kingsquare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import by.briretor.kingsquare.pages.AlphabetPage;
import by.briretor.kingsquare.pages.GamePage;
import by.briretor.kingsquare.pages.StartGamePage;
import by.briretor.kingsquare.settings.Settings;
import by.briretor.kingsquare.view.field.GameFieldView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Plays a game as a user does (the start page, taps on the field and the alphabet) and finds legal moves. */
final class Play {

    static final String ALPHABET = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
    private static Set<String> dictionary;

    /** A move: the new letter at (row, col) and the word's cells {row, col} in reading order. */
    static final class Move {
        int row, col;
        char letter;
        String word;
        int[][] path;
    }

    static synchronized Set<String> dictionary() {
        if (dictionary == null) {
            try {
                dictionary = new HashSet<>(Files.readAllLines(Paths.get("target/assets/dict/ru.txt"), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return dictionary;
    }

    /** Runs the main looper with the clock moved on by ms. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Menu -> start page -> size, opponent, start word -> start button; returns the game page. */
    static <T extends GamePage> T start(MainDriver app, Class<T> page, int sizeId, int playerId, String word) {
        if (!(app.container.getCurrent() instanceof StartGamePage)) {
            app.click(R.id.menu_start);
        }
        StartGamePage start = app.waitForPage(StartGamePage.class);
        ((RadioGroup) start.findViewById(R.id.start_field_size_group)).check(sizeId);
        ((RadioGroup) start.findViewById(R.id.start_second_player_group)).check(playerId);
        ((TextView) start.findViewById(R.id.word)).setText(word);
        app.click(R.id.start_button);
        return app.waitForPage(page);
    }

    static GameFieldView field(GamePage page) {
        return (GameFieldView) page.findViewById(R.id.cells_view);
    }

    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapCell(GameFieldView field, int row, int col) {
        int n = field.getLetters().length;
        touch(field, MotionEvent.ACTION_DOWN, (col + .5f) * field.getWidth() / n, (row + .5f) * field.getHeight() / n);
    }

    /** Taps the letter on the alphabet page (4 columns) of the language in use and waits for the game page again. */
    static void pickLetter(MainDriver app, char letter, Class<? extends GamePage> game) {
        View view = app.waitForPage(AlphabetPage.class).findViewById(R.id.alphabet_view);
        String alphabet = String.join("", app.main.getResources().getStringArray(
                Settings.getInstance(app.main).getLanguage() == Settings.Language.RUSSIAN ? R.array.alphabet_ru : R.array.alphabet_en));
        int i = alphabet.indexOf(letter);
        int rows = (alphabet.length() + 3) / 4;
        float x = (i % 4 + .5f) * view.getWidth() / 4, y = (i / 4 + .5f) * view.getHeight() / rows;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        app.waitForPage(game);
    }

    /** Taps the empty cell, picks the letter and traces the word; the info line then shows it. */
    static void enter(MainDriver app, GamePage page, Move move) {
        GameFieldView field = field(page);
        tapCell(field, move.row, move.col);
        pickLetter(app, move.letter, page.getClass());
        for (int[] cell : move.path) {
            tapCell(field, cell[0], cell[1]);
        }
        assertEquals(move.word, ((TextView) page.findViewById(R.id.info)).getText().toString());
    }

    /** Every legal move of at most maxLength letters whose word is in the dictionary. */
    static List<Move> moves(Character[][] letters, int maxLength) {
        List<Move> moves = new ArrayList<>();
        int n = letters.length;
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                if (letters[r][c] != null || !(r > 0 && letters[r - 1][c] != null || r < n - 1 && letters[r + 1][c] != null
                        || c > 0 && letters[r][c - 1] != null || c < n - 1 && letters[r][c + 1] != null)) {
                    continue;
                }
                for (char letter : ALPHABET.toCharArray()) {
                    letters[r][c] = letter;
                    for (int i = 0; i < n * n; i++) {
                        walk(letters, r, c, new int[] {i}, maxLength, moves);
                    }
                    letters[r][c] = null;
                }
            }
        }
        return moves;
    }

    private static void walk(Character[][] letters, int r, int c, int[] path, int maxLength, List<Move> moves) {
        int n = letters.length, last = path[path.length - 1];
        if (letters[last / n][last % n] == null) {
            return;
        }
        StringBuilder word = new StringBuilder();
        int[][] cells = new int[path.length][];
        boolean through = false;
        for (int k = 0; k < path.length; k++) {
            cells[k] = new int[] {path[k] / n, path[k] % n};
            word.append(letters[cells[k][0]][cells[k][1]]);
            through |= path[k] == r * n + c;
        }
        if (through && path.length > 1 && dictionary().contains(word.toString())) {
            Move move = new Move();
            move.row = r;
            move.col = c;
            move.letter = letters[r][c];
            move.word = word.toString();
            move.path = cells;
            moves.add(move);
        }
        if (path.length == maxLength) {
            return;
        }
        for (int next : new int[] {last - n, last + n, last % n > 0 ? last - 1 : -1, last % n < n - 1 ? last + 1 : -1}) {
            if (next >= 0 && next < n * n && Arrays.stream(path).noneMatch(p -> p == next)) {
                int[] longer = Arrays.copyOf(path, path.length + 1);
                longer[path.length] = next;
                walk(letters, r, c, longer, maxLength, moves);
            }
        }
    }

    /** Fills every row but the start word's with Ъ, leaving one cell above it empty where a word not used fits. */
    static Move lastMove(Character[][] letters, int startRow, Collection<String> used) {
        for (Character[] row : letters) {
            if (row != letters[startRow]) {
                Arrays.fill(row, 'Ъ');
            }
        }
        for (int c = 0; c < letters.length; c++) {
            letters[startRow - 1][c] = null;
            for (Move move : moves(letters, 4)) {
                if (!used.contains(move.word)) {
                    return move;
                }
            }
            letters[startRow - 1][c] = 'Ъ';
        }
        throw new AssertionError("no last move");
    }

    /** The first legal move whose word is not among the used ones. */
    static Move freeMove(Character[][] letters, Collection<String> used) {
        for (Move move : moves(letters, 4)) {
            if (!used.contains(move.word)) {
                return move;
            }
        }
        throw new AssertionError("no move");
    }
}
