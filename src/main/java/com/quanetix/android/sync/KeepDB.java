/*
 * Keeps survey submissions in app-private storage until a sync sends them. Each method opens
 * keep.db, creating the table if it is missing, does one step and closes the file again. Entries
 * are stored, optionally replacing the earlier one for the same record and bundle, read back
 * oldest first, and deleted by time and code.
 */
package com.quanetix.android.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Survey submissions waiting to be sent at the next sync: app-private keep.db, table keep.
 */
public class KeepDB {

	private static final String DB_NAME = "keep.db", TABLE = "keep";

	private SQLiteDatabase open(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (time LONG, url TEXT, code INTEGER, ui TEXT, bundle TEXT)");
		return db;
	}

	/**
	 * Stores the entry; with replace, an earlier entry of the same record and form is dropped first.
	 */
	public void storeEntryInDB(Context context, KeepRec rec, boolean replace) {
		SQLiteDatabase db = open(context);
		try {
			if (replace) {
				// Replace matches on code and bundle only, so an earlier answer to the same form
				// is dropped whatever its URL.
				db.delete(TABLE, "code=? AND bundle=?", new String[]{"" + rec.getCode(), "" + rec.getBundleResID()});
			}
			ContentValues cv = new ContentValues();
			cv.put("time", rec.getTime());
			cv.put("url", rec.getUrl());
			cv.put("code", rec.getCode());
			cv.put("ui", rec.getUi());
			cv.put("bundle", rec.getBundleResID());
			// Throws on a failed insert instead of returning -1; the finally still closes the
			// file.
			db.insertOrThrow(TABLE, null, cv);
		} finally {
			db.close();
		}
	}

	public ArrayList<KeepRec> getEntries(Context context) {
		ArrayList<KeepRec> result = new ArrayList<KeepRec>();
		SQLiteDatabase db = open(context);
		Cursor c = db.query(TABLE, new String[]{"url", "code", "ui", "bundle", "time"}, null, null, null, null, "time");
		while (c.moveToNext()) {
			// Column order here follows the query above and the KeepRec constructor: url, code,
			// ui, bundle, time.
			result.add(new KeepRec(c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getLong(4)));
		}
		c.close();
		db.close();
		return result;
	}

	public void deleteEntry(Context context, KeepRec rec) {
		SQLiteDatabase db = open(context);
		// Matches on millisecond time plus code, so entries of one record stored in the same
		// millisecond are all removed.
		db.delete(TABLE, "time=? AND code=?", new String[]{"" + rec.getTime(), "" + rec.getCode()});
		db.close();
	}
}
