/*
 * Defines the SQLite schema for chat history and creates it when the database file is first
 * opened. There are two tables: interlocutors, and messages whose rows point to an interlocutors
 * row through its _id. Other classes build their queries from the public column and table names
 * here.
 */
package by.briretor.kingsquare.network.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Wrapper class to organize work with database.
 */
public class ChatHistoryHelper extends SQLiteOpenHelper {

    /**
     * Schema version passed to SQLiteOpenHelper; onUpgrade runs only when this value is higher
     * than the version recorded in the database file.
     */
    private static final int VERSION = 1;

    private static final String NAME = "messages.db";

    /**
     * _id is the primary key of both tables; the other three columns belong to the interlocutors
     * table only.
     */
    public static final String
            ID_COLUMN = "_id",
            TOKEN_COLUMN = "token",
            USER_NAME_COLUMN = "user_name",
            UNREAD_COLUMN = "unread";

    public static final String INTERLOCUTORS_TABLE = "interlocutors";

    /**
     * Columns of the messages table: interlocutor_id holds an interlocutors _id, while ingoing (1
     * or 0) and timestamp (milliseconds) are stored as integers.
     */
    public static final String
            INTERLOCUTOR_ID_COLUMN = "interlocutor_id",
            TEXT_COLUMN = "text",
            INGOING_COLUMN = "ingoing",
            TIMESTAMP_COLUMN = "timestamp";

    public static final String MESSAGES_TABLE = "messages";

    private static final String CREATE_SCRIPT_MESSAGES = "CREATE TABLE " + MESSAGES_TABLE + " ("
            + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + INTERLOCUTOR_ID_COLUMN + " INTEGER, "
            + TEXT_COLUMN + " TEXT, "
            + INGOING_COLUMN + " INTEGER, "
            + TIMESTAMP_COLUMN + " INTEGER)";

    private static final String CREATE_SCRIPT_INTERLOCUTORS = "CREATE TABLE " + INTERLOCUTORS_TABLE + " ("
            + ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + TOKEN_COLUMN + " TEXT, "
            + USER_NAME_COLUMN + " TEXT, "
            + UNREAD_COLUMN + " INTEGER)";

    public ChatHistoryHelper(Context context) {
        // A null factory makes SQLite use its default cursor type.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file does not exist yet, so both tables are always
        // created together.
        db.execSQL(CREATE_SCRIPT_MESSAGES);
        db.execSQL(CREATE_SCRIPT_INTERLOCUTORS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /* do nothing for now */
    }

}
