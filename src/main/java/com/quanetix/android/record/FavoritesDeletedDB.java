package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.sync.SyncFavorites;

import java.util.ArrayList;

/**
 * Favorites the user removed since the last sync: app database favorites_deleted.db, table
 * deleted(time INTEGER, tumbler TEXT), tumbler = SyncFavorites.createTumbler(record), time = when
 * it was removed.
 */
public class FavoritesDeletedDB {
	private static FavoritesDeletedDB instance = null;
	private Context context;

	private FavoritesDeletedDB(Context context) {
		this.context = context;
	}

	public static FavoritesDeletedDB getFavoritesDeletedDB(Context context) {
		if (instance == null) {
			instance = new FavoritesDeletedDB(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteDatabase openDB() {
		SQLiteDatabase db = context.openOrCreateDatabase("favorites_deleted.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS deleted (time INTEGER, tumbler TEXT)");
		return db;
	}

	public synchronized void addRecord(Record rec) {
		String tumbler = SyncFavorites.getSyncFavorites(context).createTumbler(rec);
		if (tumbler.length() > 0) {
			ContentValues cv = new ContentValues();
			cv.put("time", System.currentTimeMillis());
			cv.put("tumbler", tumbler);
			SQLiteDatabase db = openDB();
			db.insert("deleted", null, cv);
			db.close();
		}
	}

	public synchronized ArrayList<String> getRecordsAfterDate(long time) {
		ArrayList<String> result = new ArrayList<String>();
		SQLiteDatabase db = openDB();
		Cursor c = db.query("deleted", new String[]{"tumbler"}, "time >= ?", new String[]{"" + time}, null, null, "time");
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		db.close();
		return result;
	}

	public synchronized void removeAll() {
		SQLiteDatabase db = openDB();
		db.delete("deleted", null, null);
		db.close();
	}
}
