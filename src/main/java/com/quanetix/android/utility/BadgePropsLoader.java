/*
 * Holds badge counts in one process-wide instance, loaded from the file on first use. The
 * Context-taking setProperty and removeProperty change the table and then rewrite the file.
 * Changes made through the inherited Properties methods stay in memory until one of these two
 * saves.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The badge counts of the tablet home tiles: category code (as a string) -> number of new items,
 * kept in the app dir file badges.properties.
 */
public class BadgePropsLoader extends java.util.Properties {
	public static final String BADGE_FILE_NAME = "badges.properties";
	private static final long serialVersionUID = 1L;
	private static BadgePropsLoader instance = null;

	public static BadgePropsLoader getProperties(Context context) {
		// Loaded only once; later calls return the same object even if the file changes on disk,
		// and a failed read leaves the instance empty.
		if (instance == null) {
			instance = new BadgePropsLoader();
			File f = new File(UBActivity.getAppDir(context) + BADGE_FILE_NAME);
			if (f.exists()) {
				try {
					FileInputStream is = new FileInputStream(f);
					instance.load(is);
					is.close();
				} catch (IOException e) {
					Log.e("ub", "BadgePropsLoader: " + e);
				}
			}
		}
		return instance;
	}

	public void removeProperty(String key, Context context) {
		remove(key);
		save(context);
	}

	public void setProperty(String key, String value, Context context) {
		setProperty(key, value);
		save(context);
	}

	private void save(Context context) {
		try {
			// Rewrites the whole file from the in-memory table each time, so a save also writes
			// any earlier unsaved changes.
			FileOutputStream os = new FileOutputStream(UBActivity.getAppDir(context) + BADGE_FILE_NAME);
			store(os, null);
			os.close();
		} catch (IOException e) {
			Log.e("ub", "BadgePropsLoader.save(): " + e);
		}
	}
}
