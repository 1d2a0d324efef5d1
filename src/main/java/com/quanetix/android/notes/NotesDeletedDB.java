package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Notes the user deleted since the last sync: app database notes_deleted.db, table
 * deleted(time INTEGER, noteid TEXT), noteid = Note.getID(true), time = when it was deleted.
 */
public class NotesDeletedDB {
	private static NotesDeletedDB instance = null;
	private Context context;

	private NotesDeletedDB(Context context) {
		this.context = context;
	}

	public static NotesDeletedDB getNotesDeletedDB(Context context) {
		if (instance == null) {
			instance = new NotesDeletedDB(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteDatabase openDB() {
		SQLiteDatabase db = context.openOrCreateDatabase("notes_deleted.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS deleted (time INTEGER, noteid TEXT)");
		return db;
	}

	public synchronized void addNote(Note note) {
		ContentValues cv = new ContentValues();
		cv.put("time", System.currentTimeMillis());
		cv.put("noteid", note.getID(true));
		SQLiteDatabase db = openDB();
		db.insert("deleted", null, cv);
		db.close();
	}

	public synchronized ArrayList<String> getRecordsAfterDate(long time) {
		ArrayList<String> result = new ArrayList<String>();
		SQLiteDatabase db = openDB();
		Cursor c = db.query("deleted", new String[]{"noteid"}, "time >= ?", new String[]{"" + time}, null, null, "time");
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
