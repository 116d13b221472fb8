/*
 * Stores and reads game scores through one shared instance bound to the application context.
 * saveScore inserts a row stamped with the current time, and fetchScore reads rows ordered by
 * score, highest first, up to a limit, turning each into a Record. Both methods are synchronized
 * on the instance, so calls through it run one at a time.
 */
package by.briretor.kingsquare.records;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RecordsManager
{
	
	/**
	 * Default row count for the no-argument fetchScore.
	 */
	private static final int LIMIT = 20;
	
	private static RecordsManager instance;
	
	private final SQLiteOpenHelper helper;
	
	private RecordsManager(Context ctx)
	{
		helper = new RecordsHelper(ctx);
	}
	
	public static RecordsManager getInstance(Context ctx)
	{
		if (instance == null)
		{
			// Holds the application context, not the caller's, so the shared instance does not
			// keep an activity alive.
			instance = new RecordsManager(ctx.getApplicationContext());
		}
		return instance;
	}
	
	public synchronized void saveScore(int score)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(RecordsHelper.SCORE_COLUMN, score);
		cv.put(RecordsHelper.DATE_COLUMN, System.currentTimeMillis());
		db.insert(RecordsHelper.RECORDS_TABLE, null, cv);
		db.close();
	}
	
	public List<Record> fetchScore()
	{
		return fetchScore(LIMIT);
	}
	
	public synchronized List<Record> fetchScore(int limit)
	{
		SQLiteDatabase db = null;
		try
		{
			db = helper.getWritableDatabase();
		}
		catch (SQLException e)
		{
			// If the database cannot be opened, callers get an empty immutable list instead of an
			// exception.
			return Collections.emptyList();
		}
		// The limit becomes the SQL LIMIT after sorting by score descending, so only top entries
		// come back. For example, with 25 rows and the default 20, the five lowest scores are left
		// out.
		Cursor c = db.query(RecordsHelper.RECORDS_TABLE, null, null, null, null, null, RecordsHelper.SCORE_COLUMN + " DESC", String.valueOf(limit));
		if (!c.moveToFirst())
		{
			c.close();
			// No rows gives the same empty immutable list as a failed open.
			return Collections.emptyList();
		}
		
		List<Record> records = new ArrayList<Record>();
		do
		{
			int score = c.getInt(c.getColumnIndex(RecordsHelper.SCORE_COLUMN));
			// Read as long because the date column holds milliseconds from
			// System.currentTimeMillis.
			long time = c.getLong(c.getColumnIndex(RecordsHelper.DATE_COLUMN));
			
			Record rec = new Record();
			rec.setDate(new Date(time));
			rec.setScore(score);
			records.add(rec);
		} while (c.moveToNext());
		c.close();
		
		return records;
	}
}
