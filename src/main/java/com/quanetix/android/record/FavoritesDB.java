package com.quanetix.android.record;

import android.content.Context;

/**
 * Favorite records: app database favorites.db, table favorites. Removals made by the user are
 * also recorded in FavoritesDeletedDB so the next sync sends them; removeRecord(int), used for
 * removals that come from the server, is not.
 */
public class FavoritesDB extends RecordDB {

	public FavoritesDB(Context context) {
		super(context);
	}

	@Override
	public String getDBName() {
		return "favorites.db";
	}

	@Override
	public String getTableName() {
		return "favorites";
	}

	@Override
	public void removeRecord(Record entry) {
		super.removeRecord(entry);
		FavoritesDeletedDB.getFavoritesDeletedDB(context).addRecord(entry);
	}

	@Override
	public void removeAll() {
		FavoritesDeletedDB ddb = FavoritesDeletedDB.getFavoritesDeletedDB(context);
		for (Record rec : getAllRecords(context)) {
			ddb.addRecord(rec);
		}
		super.removeAll();
	}
}
