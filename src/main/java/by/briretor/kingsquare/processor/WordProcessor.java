/*
 * Wraps native methods of the kingsquare library behind one eagerly built instance. init must run
 * first: it reads the language from settings, loads the user's saved word list for that language,
 * fetches the stored black list, and passes all of it with the APK path to native init. Any change
 * to the user list saves the list, tears the engine down and runs init again. Game calls pass only
 * the current session's black words to native code.
 */
package by.briretor.kingsquare.processor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import by.briretor.kingsquare.Log;
import by.briretor.kingsquare.settings.Settings;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class WordProcessor {
    private static final String TAG = WordProcessor.class.getSimpleName();

    private static final int RU_DICTIONARY = 0;
    private static final int EN_DICTIONARY = 1;

    private static final String USER_DICTIONARY_FILE_NAME = "user_dictionary_";

    /**
     * Set once in the static block; when false, init does nothing and initialized stays false.
     */
    private static boolean sLoaded;

    static {
        try {
            System.loadLibrary("kingsquare");
            sLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            sLoaded = false;
        }
    }

    private static final WordProcessor instance = new WordProcessor();

    private Settings.Language language;
    private List<String> userDictionary;

    private WordProcessor() {
    }

    public static WordProcessor getInstance() {
        return instance;
    }

    public synchronized void init(Context ctx) {
        // Repeated calls do nothing until destroyProcessor clears initialized, which is how the
        // word-list mutators force a reload.
        if (!sLoaded || initialized) return;


        PackageManager packMgmr = ctx.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packMgmr.getApplicationInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to locate assets, aborting...");
        }

        String apkFilePath = applicationInfo.sourceDir;

        // The language must be set before loading, since the user dictionary file name is built
        // from it.
        language = Settings.getInstance(ctx).getLanguage();
        // The cached list belongs to the previously loaded language.
        userDictionary = null;

        loadUserDictionary(ctx);

        String[] words = null;
        // Empty or missing lists are passed to native code as null rather than as empty arrays,
        // and the black list below is handled the same way.
        if (userDictionary != null && !userDictionary.isEmpty()) {
            words = new String[userDictionary.size()];
            words = userDictionary.toArray(words);
        }

        // The full stored black list for the language is used here, not only this session's words.
        List<String> blacklist = BlackListManager.getInstance(ctx).fetchAll(language);
        String[] prohibited = null;
        if (!blacklist.isEmpty()) {
            prohibited = new String[blacklist.size()];
            prohibited = blacklist.toArray(prohibited);
        }

        init(words, prohibited, apkFilePath, getDictionaryByLanguage(language));
        initialized = true;
    }

    /**
     * Saves the whole list after each addition and removes the word from the stored black list.
     * The native engine is loaded again with the new list, which clears its used words.
     */
    public void addUserWord(Context ctx, String word) {
        if (userDictionary == null) {
            userDictionary = new ArrayList<String>();
        }
        userDictionary.add(word);
        saveUserDictionary(ctx);

        // Removing the word from the stored black list also drops it from every session list, so
        // neither the reloaded engine nor later games ban it.
        BlackListManager.getInstance(ctx).remove(word);
        destroyProcessor();
        init(ctx);
    }

    /**
     * Also clears the cached list, so the next load reads storage afresh and finds no file. The
     * native engine is loaded again without the words.
     */
    public void removeUserDictionary(Context ctx) {
        userDictionary = null;
        ctx.deleteFile(getUserDictionaryFileName());
        destroyProcessor();
        init(ctx);
    }

    public void removeUserWord(Context ctx, String word) {
        // With no cached list there is nothing to remove, and this path does not load the list
        // from storage first.
        if (userDictionary == null || userDictionary.isEmpty()) return;

        // List.remove drops only the first occurrence, so a word added twice is still present
        // once.
        userDictionary.remove(word);
        saveUserDictionary(ctx);
        destroyProcessor();
        init(ctx);
    }

    private String getUserDictionaryFileName() {
        return USER_DICTIONARY_FILE_NAME + language.toString();
    }

    private void saveUserDictionary(Context ctx) {
        String filename = getUserDictionaryFileName();

        FileOutputStream fos = null;
        try {
            fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // The whole list is written with Java serialization and replaces the previous file
            // contents.
            oos.writeObject(userDictionary);
        } catch (FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "can't load user dictionary");
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    public List<String> getUserDictionary(Context ctx) {
        loadUserDictionary(ctx);
        return userDictionary;
    }

    private void loadUserDictionary(Context ctx) {
        // The cache takes precedence over storage; init clears it first so that a language change
        // reads the right file.
        if (userDictionary != null) return;
        String filename = getUserDictionaryFileName();

        FileInputStream fis = null;
        try {
            fis = ctx.openFileInput(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            // A missing file leaves the list null, and any other read failure is logged and leaves
            // the list as it was.
            userDictionary = (List<String>) ois.readObject();
        } catch (FileNotFoundException e) {
            // no user dictionary saved yet
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "can't load user dictionary");
        } finally {
            if (fis != null ) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Settings.Language getLoadedDictionaryLanguage() {
        return language;
    }

    private int getDictionaryByLanguage(Settings.Language language) {
        int dic;
        // Russian maps to dictionary 0; English and any other language map to 1.
        switch (language) {
            case RUSSIAN:
                dic = RU_DICTIONARY;
                break;
            case ENGLISH:
                dic = EN_DICTIONARY;
                break;
            default:
                dic = EN_DICTIONARY;
        }
        return dic;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    private boolean initialized = false;

    public synchronized Result solve(String word, Character[][] letters, int maxLength) {
        Result result = null;
        // A null or empty grid is logged and yields null without calling native code.
        if (letters == null || letters.length == 0 || letters[0].length == 0) {
            Log.e(TAG, "letters are empty, nothing to solve");
        } else {
            // The grid is treated as rectangular, with its width taken from the first row: a 5-row
            // grid whose first row has 4 cells passes w = 4, h = 5. Empty cells stay as null
            // strings.
            String[][] chars = new String[letters.length][letters[0].length];
            for (int i = 0; i < letters.length; i++) {
                for (int j = 0; j < letters[0].length; j++) {
                    chars[i][j] = letters[i][j] == null ? null : letters[i][j].toString();
                }
            }
            Object obj = solve(word, chars, letters[0].length, letters.length, maxLength);
            // Anything the native solver returns other than a Result, including null, is treated
            // as no move.
            if (obj instanceof Result) {
                result = (Result) obj;
                Log.d(TAG, "word = " + result.getWord() + ", letter = " + result.getLetter() + " at " + result.getX() + ", " + result.getY());
            }
        }
        return result;
    }

    public synchronized void destroyProcessor() {
        // The guard makes native destroy run only on a live engine, so a second call does nothing.
        if (initialized) {
            destroy();
            initialized = false;
        }
    }

    public synchronized void continueGame(Context ctx, String startWord, List<String> playerWords, List<String> aiWords) {
        // Words are passed in this order: player words, then AI words, then the start word. Null
        // lists are skipped, and when there is nothing to pass the native call is not made.
        List<String> list = new ArrayList<String>();
        if (playerWords != null) {
            list.addAll(playerWords);
        }
        if (aiWords != null) {
            list.addAll(aiWords);
        }
        if (startWord != null) {
            list.add(startWord);
        }
        if (list.isEmpty()) {
            return;
        }

        String[] array = new String[list.size()];

        continueGame(list.toArray(array), getProhibitedWords(ctx));
    }

    private String[] getProhibitedWords(Context ctx) {
        // Uses the session black list, not the stored one, and passes null when it is empty.
        List<String> list = BlackListManager.getInstance(ctx).getCurrentSessionBlackWords(language);
        String[] words = null;
        if (!list.isEmpty()) {
            words = new String[list.size()];
            words = list.toArray(words);
        }
        return words;
    }

    public synchronized String startNewGame(Context ctx, int length) {
        return getNewWord(length, getProhibitedWords(ctx));
    }

    public synchronized boolean isAcceptableInbuiltDictionary(String word) {
        return isAcceptable(word);
    }

    /**
     * These native methods are bound from the kingsquare library, and calling any of them when the
     * library failed to load throws UnsatisfiedLinkError.
     */
    private native Object solve(String word, String[][] letters, int w, int h, int maxLength);

    private native int init(String[] userWords, String[] prohibitedWords, String apkPath, int dictionary);

    public native synchronized boolean isAcceptable(String word);

    private synchronized native String getNewWord(int length, String[] prohibitedWords);

    private native void continueGame(String[] playerWords, String[] prohibitedWords);

    private native void destroy();
}
