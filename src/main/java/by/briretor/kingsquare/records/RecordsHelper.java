/*
 * Creates and opens the local SQLite database for scores, with one records table holding an
 * autoincrement id, a score and a date. The table and column names are public constants so queries
 * elsewhere can use them.
 */
package by.briretor.kingsquare.records;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordsHelper extends SQLiteOpenHelper
{

	private static final int VERSION = 1;
	
	private static final String NAME = "records.db";
	
	/**
	 * Both data columns are NUMERIC: score holds the int passed to saveScore and date holds epoch
	 * milliseconds.
	 */
	private static final String CREATE_SCRIPT =
			"CREATE TABLE records (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"score NUMERIC, " +
				"date NUMERIC" +
			")";

	public static final String RECORDS_TABLE = "records";
	
	public static final String SCORE_COLUMN = "score";
	
	public static final String DATE_COLUMN = "date";
	
	public static final String ID_COLUMN = "_id";
	
	public RecordsHelper(Context ctx)
	{
		super(ctx, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// SQLiteOpenHelper calls this only when the database file is first created, so edits to
		// CREATE_SCRIPT do not reach an existing table.
		db.execSQL(CREATE_SCRIPT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		
	}

}
