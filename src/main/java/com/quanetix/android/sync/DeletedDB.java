package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * What the user deleted since the last sync: an app database with the table deleted(time INTEGER, <column> TEXT),
 * time = when it was deleted.
 */
public class DeletedDB {
	protected Context context;
	private String dbName, column;

	protected DeletedDB(Context context, String dbName, String column) {
		this.context = context;
		this.dbName = dbName;
		this.column = column;
	}

	private SQLiteDatabase openDB() {
		SQLiteDatabase db = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS deleted (time INTEGER, " + column + " TEXT)");
		return db;
	}

	protected synchronized void add(String id) {
		ContentValues cv = new ContentValues();
		cv.put("time", System.currentTimeMillis());
		cv.put(column, id);
		SQLiteDatabase db = openDB();
		db.insert("deleted", null, cv);
		db.close();
	}

	public synchronized ArrayList<String> getRecordsAfterDate(long time) {
		ArrayList<String> result = new ArrayList<String>();
		SQLiteDatabase db = openDB();
		Cursor c = db.query("deleted", new String[]{column}, "time >= ?", new String[]{"" + time}, null, null, "time");
		while (c.moveToNext()) {
			result.add(c.getString(0));
		}
		c.close();
		db.close();
		return result;
	}

	/** Removes what was deleted before time; later deletions wait for the next sync. */
	public synchronized void removeRecordsBeforeDate(long time) {
		SQLiteDatabase db = openDB();
		db.delete("deleted", "time < ?", new String[]{"" + time});
		db.close();
	}
}
