/*
 * Holds the Google Analytics view names and an Action enum for the rest of the app, and gives out
 * one shared Tracker. That tracker is built from the global_tracker XML configuration on the first
 * call to getDefaultTracker and reused after that.
 */
package com.quanetix.android.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.quanetix.android.R;

public class AnalyticsHelper extends Application {

	/*
	 * GA tracked Views
	 */
	public static final String ANALYTICS_HOME_VIEW = "home_view";
	/**
	 * Each constant is a screen name string sent to Google Analytics, so changing one splits that
	 * screen's reports into old and new names.
	 */
	public static final String ANALYTICS_SETTINGS_VIEW = "settings";
	public static final String ANALYTICS_GRASP_VIEW = "grasp_view";
	public static final String ANALYTICS_FAVORITES_VIEW = "favorites_view";
	public static final String ANALYTICS_RECENTS_VIEW = "recents_view";
	public static final String ANALYTICS_INDEX_VIEW = "index_view";
	public static final String ANALYTICS_SELECTION_VIEW = "drugselection_view";
	public static final String ANALYTICS_INTERACTIONS_VIEW = "druginteractions_view";
	public static final String ANALYTICS_EFFECTS_VIEW = "drugeffects_view";
	public static final String ANALYTICS_NOTES_VIEW = "notes_view";
	public static final String ANALYTICS_TOPIC_VIEW = "topic_view";
	public static final String ANALYTICS_MEDLINE_VIEW = "medline_view";
	public static final String ANALYTICS_SEARCH_INDEX_VIEW = "search_index";
	public static final String ANALYTICS_SEARCH_FULLTEXT_VIEW = "search_fulltext";
	public static final String ANALYTICS_IAP_VIEW = "iap_view";
	public static final String ANALYTICS_REVIEW_VIEW = "review_prompt";

    public static enum Action {
    	displayed,
    	update,
		support,
		feedback,
		rate_app,
    	about_us,
		mobile_subs, 
		all_apps
	}
    
	private Tracker mTracker;

	public static final String TAG = "GoogleAnalytics";

	
	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}

}
