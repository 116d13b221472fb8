package by.briretor.kingsquare.processor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The "blacklist" table: one row per prohibited word and language. The word is kept in the "date"
 * column, as BlackListManager reads and writes it.
 */
public class BlackListHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;

    private static final String NAME = "blacklist.db";

    private static final String CREATE_SCRIPT =
            "CREATE TABLE blacklist (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "lang TEXT, " +
                "date TEXT" +
            ")";

    public BlackListHelper(Context ctx) {
        super(ctx, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
