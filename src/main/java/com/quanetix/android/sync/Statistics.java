/*
 * Keeps per-category read counts in a properties file and uploads them. incrementCount and send
 * each load the file fresh, work on it, and write it back, all under one static lock, so an
 * increment cannot land between a send's read and its clearing of the file. After a send, the file
 * is replaced by an empty one only when the reply is JSON with status 1. A network or parse
 * failure is only logged, and the counts are kept.
 */
package com.quanetix.android.sync;

import android.util.Log;

import com.quanetix.android.UBActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Usage statistics: records read per category name (app dir file stats.properties) and app opens,
 * POSTed to base + "apis/stats" (ck, cid, pl, nao, tab, counts = JSON {category name: count}).
 * Counts are cleared once the server took them (JSON status 1); else they wait for the next send.
 */
public class Statistics {
	public static final String STATS_PATH = "apis/stats";
	private static final String STATS_FILE = "stats.properties";
	/**
	 * Static, so every Statistics instance in the process uses the same lock; send holds it for
	 * the whole HTTP round trip, and incrementCount waits meanwhile.
	 */
	private static final Object LOCK = new Object();

	public void incrementCount(UBActivity activity, String catName) {
		synchronized (LOCK) {
			Properties p = load(activity);
			int n = 0;
			try {
				// A stored value that is not an integer counts as 0, so the next increment writes
				// 1; a new category name starts at 0 the same way.
				n = Integer.parseInt(p.getProperty(catName, "0"));
			} catch (NumberFormatException e) {
			}
			p.setProperty(catName, "" + (n + 1));
			save(activity, p);
		}
	}

	public void send(UBActivity activity, String baseUrl, String customerKey, String creatorId, int nao, boolean tabMode) {
		synchronized (LOCK) {
			Properties p = load(activity);
			HashMap<String, String> pairs = new HashMap<String, String>();
			pairs.put("ck", customerKey);
			pairs.put("cid", creatorId);
			pairs.put("pl", "an");
			pairs.put("nao", "" + nao);
			pairs.put("tab", "" + tabMode);
			// Properties maps string keys to string values, so each count goes into the JSON as a
			// string, e.g. {"A":"3"}; an empty file gives {}.
			pairs.put("counts", new JSONObject((java.util.Map) p).toString());
			try {
				String result = HttpConnectivity.httpPost(baseUrl + STATS_PATH, pairs);
				// optInt gives 0 when status is missing, so the file is cleared only when status
				// is 1; a reply that is not JSON throws JSONException and the counts stay.
				if (new JSONObject(result).optInt("status") == 1)
					save(activity, new Properties());
			} catch (IOException | JSONException e) {
				Log.e("ub", "Statistics.send(): " + e);
			}
		}
	}

	/**
	 * A missing file or a read error gives an empty Properties, which callers treat as every count
	 * being zero.
	 */
	private static Properties load(UBActivity activity) {
		Properties p = new Properties();
		File f = new File(UBActivity.getAppDir(activity) + STATS_FILE);
		if (f.exists()) {
			try {
				FileInputStream is = new FileInputStream(f);
				p.load(is);
				is.close();
			} catch (IOException e) {
				Log.e("ub", "Statistics: " + e);
			}
		}
		return p;
	}

	private static void save(UBActivity activity, Properties p) {
		try {
			// Overwrites the whole file with p; a failure is only logged, and the caller goes on
			// as if the save had worked.
			FileOutputStream os = new FileOutputStream(UBActivity.getAppDir(activity) + STATS_FILE);
			p.store(os, null);
			os.close();
		} catch (IOException e) {
			Log.e("ub", "Statistics: " + e);
		}
	}
}
