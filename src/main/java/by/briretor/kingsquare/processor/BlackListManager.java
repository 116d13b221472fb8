/*
 * Keeps words banned from play in two places: a SQLite table that persists across sessions, and
 * in-memory lists per language for the current session. Inserts and removals update both, fetchAll
 * reads only the table, and the session words are read from the lists.
 */
package by.briretor.kingsquare.processor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import by.briretor.kingsquare.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackListManager {
    private static BlackListManager instance = null;

    /**
     * Only English and Russian get a list, so session words for any other language are not kept in
     * memory.
     */
    private final Map<Settings.Language, List<String>> map;
    private final SQLiteOpenHelper helper;

    private BlackListManager(Context ctx) {
        helper = new BlackListHelper(ctx);
        map = new HashMap<Settings.Language, List<String>>();
        map.put(Settings.Language.ENGLISH, new ArrayList<String>());
        map.put(Settings.Language.RUSSIAN, new ArrayList<String>());
    }

    public static BlackListManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BlackListManager(ctx.getApplicationContext());
        }
        return instance;
    }

    private String[] getSelectionArgs(Settings.Language language) {
        // A null language falls back to English, both for queries and for the lang column on
        // insert.
        return language == null
                ? new String[]{Settings.Language.ENGLISH.toString()}
                : new String[]{language.toString()};
    }

    public synchronized void removeAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete("blacklist", null, null);
        for (List<String> list : map.values()) {
            list.clear();
        }
    }

    public synchronized void remove(String word) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Matching is on the date column, which holds the word itself, and ignores the language,
        // so the word is dropped for every language.
        db.delete("blacklist", "date=?", new String[] {word});
        removeFromSession(word);
    }

    public synchronized void remove(long id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The word is read before the row is deleted, because the session lists hold words and the
        // id alone cannot find the word once the row is gone.
        Cursor c = db.query("blacklist", new String[] {"date"}, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
        while (c.moveToNext()) {
            removeFromSession(c.getString(0));
        }
        c.close();
        db.delete("blacklist", "_id=?", new String[] {String.valueOf(id)});
    }

    /**
     * Drops every copy of the word from the session lists, so the next game may use it again.
     */
    private void removeFromSession(String word) {
        for (List<String> list : map.values()) {
            list.removeAll(Collections.singleton(word));
        }
    }

    public List<String> getCurrentSessionBlackWords(Settings.Language language) {
        // Returns the live session list, so later inserts and removals show up in it; unknown
        // languages get an immutable empty list.
        List<String> list = map.get(language);
        if (list == null) {
            list = Collections.emptyList();
        }
        return list;
    }

    public synchronized List<String> fetchAll(Settings.Language language) {
        Cursor c = query(language);
        List<String> words;
        if (c != null && c.getCount() != 0) {
            words = new ArrayList<String>();
            c.moveToFirst();
            do {
                String word = c.getString(c.getColumnIndex("date"));
                words.add(word);
            } while (c.moveToNext());
            c.close();
        } else {
            words = Collections.emptyList();
            c.close();
        }
        return words;
    }

    public synchronized Cursor query(Settings.Language language) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Rows come sorted by word in ascending order, and the caller owns the returned cursor and
        // must close it.
        return db.query("blacklist", null, "lang=?", getSelectionArgs(language), null, null, "date ASC");
    }

    public synchronized void insert(Settings.Language language, String word) {
        if (word == null) return;

        // The session list is updated before the database is opened, so the word is banned for
        // this session even if opening fails. A null language finds no list here and is stored
        // only in the table, under English.
        List<String> list = map.get(language);
        if (list != null) {
            list.add(word);
        }

        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
        } catch (SQLException e) {
            return;
        }

        String lang = getSelectionArgs(language)[0];
        ContentValues cv = new ContentValues();
        cv.put("lang", lang);
        cv.put("date", word);
        db.insert("blacklist", null, cv);
    }
}
