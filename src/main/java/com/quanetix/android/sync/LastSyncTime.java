package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

/** Time (ms) of the last successful sync, 0 before the first; kept in the named shared preferences. */
public class LastSyncTime {
	private final SharedPreferences prefs;

	LastSyncTime(Context context, String prefsName) {
		prefs = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public long getLastSync() {
		return prefs.getLong("last_sync", 0);
	}

	public void setLastSync(long time) {
		prefs.edit().putLong("last_sync", time).commit();
	}
}
