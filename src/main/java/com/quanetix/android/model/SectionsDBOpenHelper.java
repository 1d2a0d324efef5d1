package com.quanetix.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexSection;

import java.util.ArrayList;

/**
 * Local cache of the fast-scroll sections of alphabetical indexes. A row holds the string that
 * Index.getSectionData returns ("label,pos,label,pos,") for one index of one category version.
 */
public class SectionsDBOpenHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "sections.db";
	private static final String TABLE = "sections";

	public SectionsDBOpenHelper(Context context, SQLiteDatabase.CursorFactory factory)
	{
		super(context, DB_NAME, factory, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + TABLE + " (catcode INTEGER, node INTEGER, version INTEGER, idxname TEXT, data TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Replaces the contents of sections with those of index (tab indexNode of the category),
	 * from the cache when it holds them, else from the index, which are then cached.
	 */
	public void setSections(UBActivity activity, ArrayList<IndexSection> sections, int catCode, int indexNode, int version, Index index)
	{
		sections.clear();
		String[] key = new String[]{"" + catCode, "" + indexNode, "" + version, String.valueOf(index.getName())};
		String where = "catcode=? AND node=? AND version=? AND idxname=?";
		SQLiteDatabase db = null;
		try
		{
			db = getWritableDatabase();
			Cursor c = db.query(TABLE, new String[]{"data"}, where, key, null, null, null);
			String data = c.moveToFirst() ? c.getString(0) : null;
			c.close();
			if (data != null)
			{
				String[] parts = data.split(",");
				for (int i = 0; i + 1 < parts.length; i += 2)
					sections.add(new IndexSection(parts[i], Integer.parseInt(parts[i + 1])));
			}
			else
			{
				ContentValues values = new ContentValues();
				values.put("catcode", catCode);
				values.put("node", indexNode);
				values.put("version", version);
				values.put("idxname", key[3]);
				values.put("data", index.getSectionData(sections));
				db.insert(TABLE, null, values);
			}
		}
		catch (SQLiteException e)
		{
			Log.e("ub", "SectionsDBOpenHelper.setSections: " + e);
		}
		finally
		{
			if (db != null)
				db.close();
		}
	}
}
