package com.quanetix.android.sync;

/**
 * A category's SQL-style content DB: its catcode and its file name relative to the data dir.
 */
public class SQLiteRec {

	private final int catCode;
	private final String dbName;

	public SQLiteRec(int catCode, String dbName) {
		this.catCode = catCode;
		this.dbName = dbName;
	}

	public int getCatCode() {
		return catCode;
	}

	public String getDBName() {
		return dbName;
	}
}
