package com.quanetix.android.sync;

import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

/**
 * Whether to prompt for a content update at start: once content has been synced, when the last
 * sync (props lastsync, ms) is older than SYNC_INTERVAL_MS, at most once per interval (the time of
 * the last prompt is kept in the props file under "profile_prompted").
 */
public class Profile {
	public static final long SYNC_INTERVAL_MS = 30L * 24 * 60 * 60 * 1000;

	public static boolean shouldWeSync(UBActivity activity) {
		PropsLoader props = PropsLoader.getProperties(activity);
		if (!props.getProperty(PropsLoader.Property.donesyncing, "false").equals("true"))
			return false;
		long now = System.currentTimeMillis();
		try {
			long last = Long.parseLong(props.getProperty(PropsLoader.Property.lastsync, "" + now));
			long prompted = Long.parseLong(props.getProperty("profile_prompted", "0"));
			if (now - last < SYNC_INTERVAL_MS || now - prompted < SYNC_INTERVAL_MS)
				return false;
		} catch (NumberFormatException e) {
			return false;
		}
		props.setProperty("profile_prompted", "" + now);
		props.save(activity);
		return true;
	}
}
