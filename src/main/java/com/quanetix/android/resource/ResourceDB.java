package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The resource store, DATA/resources.db, table resources (id INTEGER PRIMARY KEY, type TEXT, extra
 * TEXT, blob BLOB), written by a sync. Every lookup opens the file read-only and closes it again,
 * so a sync or a reset may replace or delete the file at any time. Before the first sync there is
 * no file and every lookup returns null (or false).
 */
public class ResourceDB {

	public static final String DB_NAME = "resources.db";
	private static final String TABLE = "resources";
	private static ResourceDB instance = null;

	private ResourceDB() {
	}

	public static ResourceDB getResourceDB(Context context) {
		if (instance == null) {
			instance = new ResourceDB();
		}
		return instance;
	}

	public static String getDBPath(Context context) {
		return UBActivity.getDataDir(context) + DB_NAME;
	}

	public ResourceRec getResourceByID(Context context, int id) {
		ArrayList<ResourceRec> recs = query(context, "id=?", new String[]{"" + id}, 1);
		return recs.isEmpty() ? null : recs.get(0);
	}

	public ResourceRec getResourceByType(Context context, String type) {
		ArrayList<ResourceRec> recs = query(context, "type=?", new String[]{type}, 1);
		return recs.isEmpty() ? null : recs.get(0);
	}

	public ResourceRec getResourceByExtra(Context context, String extra, String type) {
		ArrayList<ResourceRec> recs = query(context, "extra=? AND type=?", new String[]{extra, type}, 1);
		return recs.isEmpty() ? null : recs.get(0);
	}

	public boolean hasResourceByExtraType(Context context, String extra, String type) {
		return getResourceByExtra(context, extra, type) != null;
	}

	public boolean getResourcesByTypeExtra(Context context, String type, String extra, ArrayList<ResourceRec> out) {
		ArrayList<ResourceRec> recs = query(context, "type=? AND extra=?", new String[]{type, extra}, 0);
		out.addAll(recs);
		return !recs.isEmpty();
	}

	private ArrayList<ResourceRec> query(Context context, String where, String[] args, int limit) {
		ArrayList<ResourceRec> result = new ArrayList<ResourceRec>();
		String path = getDBPath(context);
		if (hasNull(args) || !new File(path).exists()) {
			return result;
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			c = db.query(TABLE, new String[]{"id", "extra", "blob"}, where, args, null, null, "id",
					limit > 0 ? "" + limit : null);
			while (c.moveToNext()) {
				result.add(new ResourceRec(c.getInt(0), c.getString(1), c.getBlob(2)));
			}
		} catch (SQLiteException e) {
			Log.e("ub", "ResourceDB: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	private static boolean hasNull(String[] args) {
		for (String a : args) {
			if (a == null) {
				return true;
			}
		}
		return false;
	}
}
