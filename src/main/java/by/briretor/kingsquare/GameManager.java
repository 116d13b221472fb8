/*
 * Keeps at most one offline game on disk as a single Java-serialized object in a fixed private
 * file, so it can be resumed later. The saveGame method wraps the board, start word, both word
 * lists, scores, language, mode and turn in a SavedGame and writes it. The loadGame method reads
 * it back, deleteGame removes it, and isSavedGameAvailable only checks that the file exists. All
 * four instance methods lock the one shared instance, so a load or delete cannot interleave with a
 * write.
 */
package by.briretor.kingsquare;

import android.content.Context;

import by.briretor.kingsquare.pages.GamePage;
import by.briretor.kingsquare.settings.Settings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Singleton that keeps the one unfinished offline game in a private file, as a serialized
 * SavedGame. Saving runs on a background thread, so every access is synchronized.
 */
public class GameManager {
    private static final String TAG = GameManager.class.getSimpleName();

    /**
     * All four methods use this name, so changing it makes games saved under the old name
     * invisible.
     */
    private static final String FILE_NAME = "saved_game";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking of its own.
     */
    private static final GameManager instance = new GameManager();

    private GameManager() {
    }

    public static GameManager getInstance() {
        return instance;
    }

    public synchronized boolean isSavedGameAvailable(Context ctx) {
        // Checks only that the file exists, so a file that cannot be deserialized still gives true
        // while loadGame returns null for it.
        return ctx.getFileStreamPath(FILE_NAME).exists();
    }

    /**
     * Returns null when nothing is saved or the file cannot be read.
     */
    public synchronized SavedGame loadGame(Context ctx) {
        FileInputStream fis = null;
        try {
            // When nothing is saved this throws FileNotFoundException, which is caught on its own
            // so an absent game is not logged as an error.
            fis = ctx.openFileInput(FILE_NAME);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // A class mismatch, such as a changed serialVersionUID or field type in SavedGame, or
            // an object of another type, lands in the general catch, is logged and yields null.
            return (SavedGame) ois.readObject();
        } catch (FileNotFoundException e) {
            // no game saved
        } catch (Exception e) {
            Log.e(TAG, "can't load game", e);
        } finally {
            // fis stays null when openFileInput threw, and a close failure is ignored because the
            // result is already decided.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    public synchronized boolean saveGame(Context ctx, Character[][] letters, String startWord, List<String> playerWords,
            List<String> aiWords, int playerScore, int aiScore, Settings.Language language, boolean singlePlayer,
            GamePage.Turn turn) {
        // The constructor stores the given array and lists without copying, so their contents are
        // captured when writeObject runs below.
        SavedGame game = new SavedGame(letters, startWord, playerWords, aiWords, playerScore, aiScore, language,
                singlePlayer, turn);
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE truncates the file, so each save replaces the previous game.
            fos = ctx.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(game);
            // The object stream itself is never closed, so flush is what moves its buffered bytes
            // into fos before the finally block closes fos.
            oos.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "can't save game", e);
            // Any failure gives false. A file truncated above may then hold a partial object,
            // which loadGame reports as unreadable.
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public synchronized void deleteGame(Context ctx) {
        // The boolean result is ignored, so deleting when nothing is saved does nothing.
        ctx.deleteFile(FILE_NAME);
    }

    /**
     * Every field type, including Settings.Language and GamePage.Turn, must be serializable for
     * writeObject to succeed.
     */
    public static class SavedGame implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Character[][] letters;
        private final String startWord;
        private final List<String> playerWords;
        private final List<String> aiWords;
        private final int playerScore;
        private final int aiScore;
        private final Settings.Language language;
        private final boolean singlePlayerGame;
        private final GamePage.Turn turn;

        /**
         * Private, so within this code only GameManager.saveGame creates instances.
         */
        private SavedGame(Character[][] letters, String startWord, List<String> playerWords, List<String> aiWords,
                int playerScore, int aiScore, Settings.Language language, boolean singlePlayerGame, GamePage.Turn turn) {
            this.letters = letters;
            this.startWord = startWord;
            this.playerWords = playerWords;
            this.aiWords = aiWords;
            this.playerScore = playerScore;
            this.aiScore = aiScore;
            this.language = language;
            this.singlePlayerGame = singlePlayerGame;
            this.turn = turn;
        }

        public Character[][] getLetters() {
            return letters;
        }

        public String getStartWord() {
            return startWord;
        }

        public List<String> getPlayerWords() {
            return playerWords;
        }

        public List<String> getAiWords() {
            return aiWords;
        }

        public int getPlayerScore() {
            return playerScore;
        }

        public int getAiScore() {
            return aiScore;
        }

        public Settings.Language getLanguage() {
            return language;
        }

        public boolean isSinglePlayerGame() {
            return singlePlayerGame;
        }

        public GamePage.Turn getTurn() {
            return turn;
        }
    }
}
