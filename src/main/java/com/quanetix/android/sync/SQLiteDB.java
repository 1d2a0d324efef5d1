package com.quanetix.android.sync;

import com.quanetix.android.UBActivity;

import java.io.File;

/**
 * Finds the SQL-style content DB a sync stored for a category: DATA/<catcode>.db.
 */
public class SQLiteDB {

	public static String getDBName(int catCode) {
		return catCode + ".db";
	}

	/**
	 * The category's DB record, or null when the sync stored no DB for that catcode.
	 */
	public static SQLiteRec getRecByCatcode(int catCode, String baseDataDir, String crId) {
		String name = getDBName(catCode);
		if (!new File(UBActivity.getDataDir(baseDataDir, crId) + name).exists()) {
			return null;
		}
		return new SQLiteRec(catCode, name);
	}
}
