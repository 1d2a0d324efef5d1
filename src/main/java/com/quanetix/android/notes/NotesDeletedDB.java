package com.quanetix.android.notes;

import android.content.Context;

import com.quanetix.android.sync.DeletedDB;

/**
 * Notes the user deleted since the last sync: app database notes_deleted.db, table
 * deleted(time INTEGER, noteid TEXT), noteid = Note.getID(true), time = when it was deleted.
 */
public class NotesDeletedDB extends DeletedDB {
	private static NotesDeletedDB instance = null;

	private NotesDeletedDB(Context context) {
		super(context, "notes_deleted.db", "noteid");
	}

	public static NotesDeletedDB getNotesDeletedDB(Context context) {
		if (instance == null) {
			instance = new NotesDeletedDB(context.getApplicationContext());
		}
		return instance;
	}

	public void addNote(Note note) {
		add(note.getID(true));
	}
}
