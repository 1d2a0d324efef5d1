/*
 * Keeps saved MEDLINE citations and searches in one SQLite table through a single process-wide
 * helper built on the application context. saveSavable writes rows and replaces any row with the
 * same type and key. getSavablesByDate reads them back, rebuilding Citation or SearchData objects
 * from the stored columns. Deleting a user's favourite citation also passes it to
 * FavoritesDeletedDB.
 */
package com.quanetix.android.medline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.record.FavoritesDeletedDB;

import java.text.ParseException;
import java.util.Vector;

/**
 * The saved MEDLINE citations and searches, in the app database "medline.db":
 * savables(type, key, display, params, savedate, favorite), one row per (type, key).
 */
public class MedlineDB extends SQLiteOpenHelper {
	/**
	 * The constant names are stored as text in the type column and read back with valueOf, so
	 * stored rows depend on these exact names.
	 */
	public enum SavableType { citation, search }

	private static final String TABLE = "savables";
	private static MedlineDB instance = null;
	private final Context context;

	private MedlineDB(Context context) {
		super(context.getApplicationContext(), "medline.db", null, 1);
		// Only the application context is kept, so the singleton holds no activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized MedlineDB getDB(Context context) {
		if (instance == null)
			instance = new MedlineDB(context);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (type TEXT, key TEXT, display TEXT, params TEXT, savedate INTEGER, favorite INTEGER, PRIMARY KEY (type, key))");
	}

	/**
	 * The schema exists only at version 1, so there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void getSavables(Vector<MedlineDBSavable> out, boolean favorite) {
		// A lower bound of -1 lets through every row whose save date is zero or more.
		getSavablesByDate(out, favorite, -1);
	}

	/** The items saved after sinceMillis, newest first. */
	public void getSavablesByDate(Vector<MedlineDBSavable> out, boolean favorite, long sinceMillis) {
		Cursor c = getReadableDatabase().rawQuery("SELECT type, key, display, params, savedate FROM " + TABLE + " WHERE favorite=? AND savedate>? ORDER BY savedate DESC",
				new String[]{favorite ? "1" : "0", Long.toString(sinceMillis)});
		try {
			while (c.moveToNext()) {
				MedlineDBSavable s;
				try {
					// Citations are rebuilt from key and display text, searches only from params;
					// the stored save date is applied to both below.
					if (SavableType.valueOf(c.getString(0)) == SavableType.citation)
						s = new Citation(Integer.parseInt(c.getString(1)), c.getString(2));
					else
						s = new SearchData(c.getString(3));
				} catch (ParseException | NumberFormatException e) {
					Log.e("MedlineDB", "skipping bad row " + c.getString(1) + ": " + e);
					continue;
				}
				s.setSaveDate(c.getLong(4));
				out.add(s);
			}
		} finally {
			c.close();
		}
	}

	public boolean isSaved(SavableType type, String key) {
		// Matches on type and key only, whatever the favourite flag.
		Cursor c = getReadableDatabase().rawQuery("SELECT key FROM " + TABLE + " WHERE type=? AND key=?", new String[]{type.name(), key});
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/** saveTime is the save date in ms as text (the server's date for synced items). */
	public void saveSavable(MedlineDBSavable s, boolean favorite, String saveTime, boolean fromUser) {
		// saveTime must parse as a long, or NumberFormatException is thrown before anything is
		// written.
		s.setSaveDate(Long.parseLong(saveTime));
		ContentValues cv = new ContentValues();
		cv.put("type", s.getSavableType().name());
		cv.put("key", s.getKeyString());
		cv.put("display", s.getDisplayString());
		cv.put("params", s.getParamsString());
		cv.put("savedate", s.getSaveDate());
		cv.put("favorite", favorite ? 1 : 0);
		// CONFLICT_REPLACE means saving an existing item overwrites its display, params, date and
		// favourite flag.
		getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteSavable(SavableType type, String key, boolean favorite) {
		deleteSavable(type, key, favorite, true);
	}

	/** A favorite citation the user removes is also recorded in FavoritesDeletedDB, so the next sync sends it. */
	public void deleteSavable(SavableType type, String key, boolean favorite, boolean fromUser) {
		// The favourite flag is part of the match, so a row with the other flag value stays.
		getWritableDatabase().delete(TABLE, "type=? AND key=? AND favorite=?", new String[]{type.name(), key, favorite ? "1" : "0"});
		if (fromUser && favorite && type == SavableType.citation)
			FavoritesDeletedDB.getFavoritesDeletedDB(context).addRecord(new Citation(Integer.parseInt(key), ""));
	}
}
