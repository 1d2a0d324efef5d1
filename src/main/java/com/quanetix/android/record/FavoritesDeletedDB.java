package com.quanetix.android.record;

import android.content.Context;

import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.sync.DeletedDB;
import com.quanetix.android.sync.SyncFavorites;

/**
 * Favorites the user removed since the last sync: app database favorites_deleted.db, table
 * deleted(time INTEGER, tumbler TEXT), tumbler = SyncFavorites.createTumbler(record), time = when
 * it was removed.
 */
public class FavoritesDeletedDB extends DeletedDB {
	private static FavoritesDeletedDB instance = null;

	private FavoritesDeletedDB(Context context) {
		super(context, "favorites_deleted.db", "tumbler");
	}

	public static FavoritesDeletedDB getFavoritesDeletedDB(Context context) {
		if (instance == null) {
			instance = new FavoritesDeletedDB(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void addRecord(Record rec) {
		String tumbler = SyncFavorites.getSyncFavorites(context).createTumbler(rec);
		if (tumbler.length() > 0) {
			add(tumbler);
		}
	}

	public synchronized void addRecord(MedlineDBSavable savable) {
		add(SyncFavorites.getSyncFavorites(context).createTumbler(savable));
	}
}
