package com.quanetix.android.record;

import android.content.Context;

/**
 * Recently viewed records: app database history.db, table history.
 */
public class HistoryDB extends RecordDB {

	public HistoryDB(Context context) {
		super(context);
	}

	@Override
	public String getDBName() {
		return "history.db";
	}

	@Override
	public String getTableName() {
		return "history";
	}
}
