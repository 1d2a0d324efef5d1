// Stand-in for Google Play services Analytics' Tracker (the library is not served to this build).
// Called members only. Sends nothing: every screen name set and every hit sent is kept in the
// static lists SCREEN_NAMES and SENT_HITS, which a test can read (and clear).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	public static final List<String> SCREEN_NAMES = Collections.synchronizedList(new ArrayList<String>());
	public static final List<Map<String, String>> SENT_HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private String screenName;

	public void setScreenName(String screenName) {
		this.screenName = screenName;
		SCREEN_NAMES.add(screenName);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		SENT_HITS.add(hit);
	}
}
