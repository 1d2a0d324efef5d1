package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

/** Time (ms) of the last successful notes sync, 0 before the first; kept in shared preferences. */
public class LastNotesSyncTime {
	private static final String PREFS = "last_notes_sync_time";
	private static LastNotesSyncTime instance = null;
	private final SharedPreferences prefs;

	private LastNotesSyncTime(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized LastNotesSyncTime getLastNotesSyncTime(Context context) {
		if (instance == null)
			instance = new LastNotesSyncTime(context);
		return instance;
	}

	public long getLastSync() {
		return prefs.getLong("last_sync", 0);
	}

	public void setLastSync(long time) {
		prefs.edit().putLong("last_sync", time).commit();
	}
}
