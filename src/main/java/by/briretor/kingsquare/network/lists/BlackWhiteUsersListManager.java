/*
 * Keeps an in-memory cache of black- and white-listed users keyed by token, backed by the helper's
 * SQLite table. getInstance builds the single instance and fills both maps from the database
 * before publishing it. Later updates write to the database and the matching map under the same
 * lock, so getUserType reads only memory.
 */
package by.briretor.kingsquare.network.lists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlackWhiteUsersListManager {
	
	/**
	 * volatile so a thread that sees a non-null instance also sees the maps getInstance loaded
	 * before assigning it.
	 */
	private static volatile BlackWhiteUsersListManager instance;
	private final BlackWhiteListHelper helper;
	
	private Map<String, ListEntity> tokenToWhiteEntity = new HashMap<String, ListEntity>();
	private Map<String, ListEntity> tokenToBlackEntity = new HashMap<String, ListEntity>();
	
	private BlackWhiteUsersListManager(Context ctx) {
		helper = new BlackWhiteListHelper(ctx);
	}
	
	/**
	 * Rows are filtered by the enum ordinal stored in the type column. If two rows share a token,
	 * the later row returned replaces the earlier one in outMap.
	 */
	private synchronized void loadListEntities(ListEntity.Type type, Map<String, ListEntity> outMap) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query(BlackWhiteListHelper.USERS_LIST_TABLE,
				null,
				BlackWhiteListHelper.TYPE_COLUMN + " = ?",
				new String[]{String.valueOf(type.ordinal())}, 
				null,
				null,
				null);
		
		// moveToFirst is false for an empty result, which leaves outMap unchanged.
		if(c.moveToFirst()) {
			int tokenCol = c.getColumnIndex(BlackWhiteListHelper.TOKEN_COLUMN);
			int nameCol = c.getColumnIndex(BlackWhiteListHelper.USER_NAME_COLUMN);
			do {
				String token = c.getString(tokenCol);
				String name = c.getString(nameCol);
				
				ListEntity entity = new ListEntity(token, name, type);
				outMap.put(token, entity);
			} while(c.moveToNext());
		}
		
		c.close();
	}
	
	/**
	 * The black map is checked first, so a token present in both maps reports BLACK_LIST_ITEM. A
	 * token in neither gives null.
	 */
	public synchronized ListEntity.Type getUserType(String token) {
		return tokenToBlackEntity.containsKey(token) ? ListEntity.Type.BLACK_LIST_ITEM 
				: tokenToWhiteEntity.containsKey(token) ? ListEntity.Type.WHITE_LIST_ITEM : null;
	}
	
	private void loadWhiteListEntities() {
		loadListEntities(ListEntity.Type.WHITE_LIST_ITEM, tokenToWhiteEntity);
	}
	
	private void loadBlackListEntities() {
		loadListEntities(ListEntity.Type.BLACK_LIST_ITEM, tokenToBlackEntity);
	}
	
	/**
	 * Removal runs first and deletes every row with the token, so the user ends with at most the
	 * one new row. A null movedToType only clears the user, and a null token or name leaves
	 * everything untouched.
	 */
	public void updateListEntity(String userName, String token, ListEntity.Type movedToType) {
		if(token != null && userName != null) {
			removeListEntity(token);
			if(movedToType != null) {
				addListEntity(userName, token, movedToType);
			} 
		}
	}
	
	private synchronized void addListEntity(String userName, String token, ListEntity.Type type) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(BlackWhiteListHelper.TOKEN_COLUMN, token);
		cv.put(BlackWhiteListHelper.USER_NAME_COLUMN, userName);
		cv.put(BlackWhiteListHelper.TYPE_COLUMN, type.ordinal());
		
		db.insert(BlackWhiteListHelper.USERS_LIST_TABLE, null, cv);
		
		ListEntity entity = new ListEntity(token, userName, type);
		switch(type) {
		case BLACK_LIST_ITEM: tokenToBlackEntity.put(token, entity); break;
		case WHITE_LIST_ITEM: tokenToWhiteEntity.put(token, entity); break;
		}
	}
	
	private synchronized void removeListEntity(String token) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(BlackWhiteListHelper.USERS_LIST_TABLE,
				BlackWhiteListHelper.TOKEN_COLUMN + " = ?",
				new String[]{token});
		
		tokenToBlackEntity.remove(token);
		tokenToWhiteEntity.remove(token);
	}
	
	public List<ListEntity> getBlackListUsers() {
		return Collections.emptyList();
	}
	
	public List<ListEntity> getWhiteListUsers() {
		return Collections.emptyList();
	}
	
	/**
	 * Double-checked locking: the second null check stops two threads that both passed the first
	 * from each building and loading a manager.
	 */
	public static BlackWhiteUsersListManager getInstance(Context ctx) {
		if(instance == null) {
			synchronized (BlackWhiteUsersListManager.class) {
				if(instance == null) {
					// The application context is kept instead of the caller's, since the helper
					// lives as long as the singleton.
					BlackWhiteUsersListManager manager = new BlackWhiteUsersListManager(ctx.getApplicationContext());
					manager.loadWhiteListEntities();
					manager.loadBlackListEntities();
					instance = manager;
				}
			}
		}
		return instance;
	}
}
