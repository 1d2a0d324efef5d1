package com.quanetix.android.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.SQLiteIndex;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * One category the index search covers. A category is searchable when its SQLite database has a
 * "catind" table; its root index then searches the whole table.
 */
public class CategorySearchItem
{
	private static final int SEARCH_LIMIT = 50;
	private int catCode;
	private String dbPath = null;
	private Index index = null;

	public CategorySearchItem(Context context, String catName, int catCode, String creatorId)
	{
		this.catCode = catCode;
		String baseDataDir = context.getString(R.string.base_data_dir);
		SQLiteRec srec = SQLiteDB.getRecByCatcode(catCode, baseDataDir, creatorId);
		if (srec != null)
		{
			String path = UBActivity.getDataDir(baseDataDir, creatorId) + srec.getDBName();
			SQLiteDatabase sqlDB = null;
			try
			{
				sqlDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				Cursor c = sqlDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"catind"});
				if (c.getCount() > 0)
					dbPath = path;
				c.close();
			}
			catch (SQLiteException e)
			{
				Log.i("ub", "CategorySearchItem " + catName + ": " + e);
			}
			finally
			{
				if (sqlDB != null)
					sqlDB.close();
			}
		}
	}

	public boolean isSeachable()
	{
		return dbPath != null;
	}

	public int getCatCode()
	{
		return catCode;
	}

	public Index getIndex()
	{
		if (index == null && dbPath != null)
			index = new SQLiteIndex(dbPath, catCode);
		return index;
	}

	/**
	 * Fills resultSetArr with at most three lists: exact, extended and normal matches. Returns the
	 * number found, or -1 for an exact hit of a one-shot search (then the one list holds it).
	 */
	public int search(Context context, ArrayList<ArrayList<IndexEntry>> resultSetArr, String text, boolean oneShot)
	{
		int found = getIndex().findEntries(context, resultSetArr, text, SEARCH_LIMIT, oneShot);
		// A one-shot search without an exact hit leaves the (empty) exact list in front of the three
		// normal lists; it is folded into the first of them.
		if (resultSetArr.size() > 3)
			resultSetArr.get(1).addAll(0, resultSetArr.remove(0));
		return found;
	}

	/**
	 * Adds ie unless an entry with the same category, id, kind and name was added before (seen may
	 * be null: then no check). Returns true if it was added.
	 */
	public static boolean addToResultSet(ArrayList<IndexEntry> set, IndexEntry ie, HashSet<String> seen)
	{
		if (seen != null && !seen.add(ie.getCatCode() + "|" + ie.getId() + "|" + ie.isSubindex() + "|" + ie.getName()))
			return false;
		set.add(ie);
		return true;
	}
}
