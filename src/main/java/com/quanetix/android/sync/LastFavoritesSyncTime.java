/*
 * Stores the favorites sync time through LastSyncTime under its own key; each factory call builds
 * a new instance.
 */
package com.quanetix.android.sync;

import android.content.Context;

/** Time of the last successful favorites sync. */
public class LastFavoritesSyncTime extends LastSyncTime {
	private LastFavoritesSyncTime(Context context) {
		super(context, "last_favorites_sync_time");
	}

	public static LastFavoritesSyncTime getLastFavoritesSyncTime(Context context) {
		return new LastFavoritesSyncTime(context);
	}
}
