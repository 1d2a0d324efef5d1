package com.quanetix.android.sync;

import android.content.Context;
import android.content.SharedPreferences;

/** Time (ms) of the last successful favorites sync, 0 before the first; kept in shared preferences. */
public class LastFavoritesSyncTime {
	private static final String PREFS = "last_favorites_sync_time";
	private static LastFavoritesSyncTime instance = null;
	private final SharedPreferences prefs;

	private LastFavoritesSyncTime(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized LastFavoritesSyncTime getLastFavoritesSyncTime(Context context) {
		if (instance == null)
			instance = new LastFavoritesSyncTime(context);
		return instance;
	}

	public long getLastSync() {
		return prefs.getLong("last_sync", 0);
	}

	public void setLastSync(long time) {
		prefs.edit().putLong("last_sync", time).commit();
	}
}
