/*
 * Creates and opens a local SQLite database with one table of user rows, each holding a name, a
 * token and an integer list type. Other classes use the public table and column names to build
 * queries against it.
 */
package by.briretor.kingsquare.network.lists;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BlackWhiteListHelper extends SQLiteOpenHelper {
	
	public BlackWhiteListHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static final String USERS_LIST_TABLE = "users_list";
	public static final String ID_COLUMN = "_id";
	public static final String TOKEN_COLUMN = "token";
	public static final String USER_NAME_COLUMN = "user_name";
	public static final String TYPE_COLUMN = "type";
	/**
	 * Token has no unique constraint, so one row per token holds only if callers delete before
	 * inserting.
	 */
	private static final String CREATE_SCRIPT = 
			"CREATE TABLE " + USERS_LIST_TABLE + " (" 
			+ ID_COLUMN + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ USER_NAME_COLUMN + " TEXT, "
			+ TOKEN_COLUMN + " TEXT, "
			+ TYPE_COLUMN + " INTEGER)";
	private static final String NAME = "usersbalckwhitelist.db";
	private static final int VERSION = 1;
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SCRIPT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
