package com.quanetix.android.sync;

import android.content.Context;

/** Time of the last successful notes sync. */
public class LastNotesSyncTime extends LastSyncTime {
	private LastNotesSyncTime(Context context) {
		super(context, "last_notes_sync_time");
	}

	public static LastNotesSyncTime getLastNotesSyncTime(Context context) {
		return new LastNotesSyncTime(context);
	}
}
