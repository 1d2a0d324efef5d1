/*
 * Keeps one cached accessor for a SQLite table of category rows (name, version, code, meta id,
 * type) stored in a per-creator data directory. The constructor creates the file and table when
 * the file is absent, then loads every row into a name-to-category map and a code-to-name map.
 * Lookups check those maps first and fall back to a fresh query. Each database operation opens its
 * own connection through getSQLDB and closes it before returning. getCategoriesDB must run first,
 * because row conversion reads the static context it sets.
 */
package com.quanetix.android.category;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CategoriesDB 
{
	public static final String DB_TABLE_NAME = "cats";
	public static final String DB_NAME = "cats.db";
	/**
	 * Single cached instance, rebuilt by getCategoriesDB when the database file is missing or its
	 * resolved path differs, and cleared by resetInstance.
	 */
	private static CategoriesDB instance = null;
	/**
	 * Filled only by the constructor, so later callers see the rows present when the instance was
	 * built; names not found here fall back to a table query in getCategory(String).
	 */
	private HashMap<String, ContentCategory> cats = new HashMap<String, ContentCategory>();
	/**
	 * Built alongside cats; when a code is absent here, getCategory(int) queries the table
	 * instead.
	 */
	private SparseArray<String> catCodeToNameMap = new SparseArray<String>();
	private File dbFile;
	/**
	 * Null until getFTSCategories first runs, then kept for the life of the instance.
	 */
	private ArrayList<ContentCategory> ftsCategories;
	
	  /**
	   * The constant names double as SQL column identifiers through name(), so renaming one
	   * changes the schema the queries expect.
	   */
	  public enum ColumnName 
	  {
		    name,
		    version,
		    catcode,
		    metaid,
		    cattype
	  }	
	
	/**
	 * dbPath is joined directly to DB_NAME, so it must end with a separator. If the directory
	 * cannot be made, dbFile stays null and getSQLDB returns null for every later call.
	 */
	private CategoriesDB( String dbPath)
	{
		boolean DBDirExists = true;
		File dbFileDir = new File(dbPath);
		if (!dbFileDir.exists())
			DBDirExists = dbFileDir.mkdirs();
		if (DBDirExists)
		{
			dbFile = new File(dbPath + DB_NAME);
			// The table is created only with a new file; if an existing file lacks it, query
			// returns null and the NullPointerException from the cursor is caught and logged
			// below.
			if (!dbFile.exists())
			{
				SQLiteDatabase sqlDB = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + " " + DB_TABLE_NAME + " (" + 
									ColumnName.name.name()  + " STRING, " +
									ColumnName.version.name() + " INTEGER, " +
									ColumnName.catcode.name() + " INTEGER, " +
									ColumnName.metaid.name() + " INTEGER, " +
			                        ColumnName.cattype.name() + " INTEGER);" 
							);									
				sqlDB.close();
			}
			
			// The creating connection was closed above, so a fresh read-write connection is opened
			// for loading.
			SQLiteDatabase sqlDB = getSQLDB();	
				
			if (sqlDB != null)
			{
				Cursor c = query(sqlDB, new String[]{"*"}, null);
				try
				{
					c.moveToFirst();
					int numBooks = c.getCount();
					for (int i = 0; i < numBooks; i++)
					{
						ContentCategory catInDB = getCategory(c);
						String catName = catInDB.getName();
						// With duplicate names or codes, the later row overwrites the earlier
						// entry in both maps.
						cats.put(catName, catInDB);
						catCodeToNameMap.put(catInDB.getCatCode(), catName);
						c.moveToNext();				
					}
					c.close();
				}
				catch (NullPointerException npe)
				{
					Log.e("ub", "CategoriesDB<init>: " + npe);				
				}
				sqlDB.close();	
			}
		}
		ftsCategories = null;
	}
	
	/**
	 * Shared with getCategory(Cursor, int, String), which passes it to
	 * ContentCategory.getProperty; each getCategoriesDB call replaces it.
	 */
	static private Context context;
	/**
	 * Builds the path from the base data dir resource and the creator id, then reuses the instance
	 * only if the file exists and the paths match. For example, a different creator id yields a
	 * different path and a freshly loaded instance.
	 */
	public static CategoriesDB getCategoriesDB(Context contextIn)
	{
		context = contextIn;
		String creatorId = PropsLoader.getCreatorId(context);
		String dbFilePath = UBActivity.getDataDir(context.getString(R.string.base_data_dir), creatorId);
		File dbFile = new File(dbFilePath + DB_NAME);		
		// A deleted file forces a new instance, whose constructor recreates an empty table.
		if (!dbFile.exists())
			instance = null;
		if (instance != null)
		{
			File dbFileFromInstance = instance.getDBFile();
			if (dbFileFromInstance == null || !dbFileFromInstance.getAbsolutePath().equals(dbFile.getAbsolutePath()))
				instance = null;	// if found DB is different than what's in instance, reset instance to null
		}
		if (instance == null)
		{
			instance = new CategoriesDB(dbFilePath);
		}		
		return instance;
	}
	
	/**
	 * The next getCategoriesDB call builds and loads a new instance.
	 */
	public static void resetInstance()
	{
		instance = null;
	}
	
	private File getDBFile()
	{
		return dbFile;
	}
	
	/**
	 * Opens a new connection with flags 0 (read-write) on every call; callers own it and must
	 * close it.
	 */
	private SQLiteDatabase getSQLDB()
	{
		if (dbFile != null)
			return SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
		else 
			return null;
	}
	
	private Cursor query(SQLiteDatabase sqlDB, String[] cols, String where)
	{
		return query(sqlDB, cols, where, null);
	}
	
	/**
	 * Returns null instead of throwing on a NullPointerException (such as a null sqlDB) or a
	 * SQLiteException, so callers must check the cursor.
	 */
	private Cursor query(SQLiteDatabase sqlDB, String[] cols, String where, String[] whereArgs)
	{
		try
		{		
			return sqlDB.query(DB_TABLE_NAME, cols, where, whereArgs, null, null, null);
		}
		catch (NullPointerException npe)
		{
			Log.e("ub", "DB query " + npe.toString());					
		}		
		catch (SQLiteException se)
		{
			Log.i("ub", "DB query " + se.toString());		
		}
		return null;		
	}
	
	/**
	 * Queries the table, not the cache. A non-empty name takes priority and the first matching row
	 * is returned. Otherwise, for a positive code, every row is scanned and the first category
	 * whose contains(context, catCode) is true wins; null if neither matches.
	 */
	public ContentCategory find (Context context, int catCode, String catName)
	{
		// Try first to find a category by name
		if (catName != null && catName.length() > 0)
		{
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null)
			{
				Cursor c = query(sqlDB, new String[]{"*"}, ColumnName.name.name() + "=?", new String[]{catName});
				if( c != null )
				{  
					c.moveToFirst();
					if (c.getCount() > 0)
					{
						ContentCategory retVal = getCategory(c);
						c.close();
						sqlDB.close();
						return retVal;
					}
					else
					{
						c.close();
					}
				}
				sqlDB.close();
			}		
		}
		// Not found by name, so search for catCode inside each cat
		if (catCode > 0)
		{
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null)
			{
				Cursor c = query(sqlDB, new String[]{"*"}, null);
				if( c != null ) 
				{
					c.moveToFirst();
					int numCats = c.getCount();
					for( int i = 0; i < numCats; i++ )
					{  
						ContentCategory cat = getCategory(c);
						if (cat.contains(context, catCode))
						{
							c.close();
							sqlDB.close();
							return cat;
						}
						c.moveToNext();
					}  
					c.close();
				}
				sqlDB.close();
			}
		}
		return null;
	}
	
	/**
	 * Builds index records for the values of ids within the cached category catName; an unknown
	 * name yields an empty list. foundIRs keeps the same id from producing two records.
	 */
	public ArrayList<IndexRecord> findIndexRecords(Context context, String catName, SparseIntArray ids)
	{
		ArrayList<IndexRecord> irs = new ArrayList<IndexRecord>();
		SparseIntArray foundIRs = new SparseIntArray();		// used as hash to prevent looking up same IR multiple times
		
		int idsSize = ids.size();
		
		ContentCategory cat = cats.get(catName);
		if (cat != null)
		{
			if (cat.getIsSQLStyle(context))
			{
				// SQL-style categories: one OR clause is built over the record table's name
				// column. Example: values 12 and 7 give "name='12' OR name='7' OR ", trimmed below
				// to "name='12' OR name='7'". foundIRs is still empty while this loop runs, so
				// every value is appended.
				String where = "";
				for (int i = 0; i < idsSize; i++)
				{
					int id = ids.valueAt(i);
					int foundBefore = foundIRs.get(id, -1);
					if (foundBefore == -1)
					{
						where += "name='" + id + "' OR ";
					}
				}
				if (where.length() > 0)
				{
					where = where.substring(0, where.length() - 4);		// remove last OR
					// Opens the category's own database read-only; a query error is logged, and
					// the finally block still closes it.
					SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
					try
					{
						Cursor c = sqlDB.query("ct", new String[]{"*"}, where, null, null, null, null);
						if (c.getCount() > 0)
						{
							c.moveToFirst();
							int n = c.getCount();
							for (int i = 0; i < n; i++)
							{
								String id = c.getString(c.getColumnIndexOrThrow("name"));
								String title = c.getString(c.getColumnIndexOrThrow("title"));
								int idInt = Integer.parseInt(id);
								foundIRs.put(idInt, idInt);		// prevents looking up same ID multiple times
								irs.add(new IndexRecord(new RecordUrl(id), cat, title, 0));
								c.moveToNext();										
							}
						}
						c.close();
					} catch (SQLiteException sqldbe) {
						Log.e("ub", "CategoriesDB.findIndexRecords(): " + sqldbe);
					} finally {
						sqlDB.close();
					}						
				}
			}
			else
			{
				// Other categories: each id's title is asked from the category itself, and ids
				// with a null title are left out.
				for (int i = 0; i < idsSize; i++)
				{
					int id = ids.valueAt(i);
					int foundBefore = foundIRs.get(id, -1);		// get current value for this id
					if (foundBefore == -1)
					{
						String irTitle = cat.getTitleFromRecordId(context, id);
						if (irTitle != null)
						{
							foundIRs.put(id, id);
							irs.add(new IndexRecord(new RecordUrl(id), cat, irTitle, 0));
						}
					}
				}
			}
		}
		return irs;
	}
	
	/**
	 * Returns the number of rows kept, with each one converted and added to items when items is
	 * non-null; pass null to only count. With the filter on, names that ResourceDB reports as
	 * having an "HID" extra-type resource are skipped. c is set to null after closing so the
	 * finally block does not close it twice.
	 */
	public int collectListModelItems(Context context, ArrayList<Category> items, boolean filterOutHiddenCats)
	{
		int numItems = 0;
		SQLiteDatabase sqlDB = getSQLDB();	
		if (sqlDB != null)
		{
			Cursor c = query(sqlDB, new String[]{"*"}, null);
			try
			{
				c.moveToFirst();
				int numBooks = c.getCount();
				for (int i = 0; i < numBooks; i++)
				{
					String catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
					boolean addToItems = true;
					if (filterOutHiddenCats)
					{
						if (ResourceDB.getResourceDB(context).hasResourceByExtraType(context, catName, "HID"))
							addToItems = false;
					}
					if (addToItems)
					{
						if (items != null)
							items.add(getCategory(c));
						numItems++;
					}
					c.moveToNext();					
				}
				if (c != null)
				{
					c.close();	
					c = null;				
				}
			}
			catch (NullPointerException npe)
			{
				Log.e("ub", "collectListModelItems: " + npe);
			}
			finally
			{
				if (c != null)
				{
					c.close();
					c = null;
				}
			}			
			sqlDB.close();
		}
		return numItems;	
	}
	
	
	/**
	 * Only searchable items are added, keyed by category name, so a repeated name overwrites the
	 * earlier item.
	 */
	public void collectCategorySearchItems(Context context, HashMap<String, CategorySearchItem> csiList, String creatorId)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		if( sqlDB != null )
		{
			Cursor c = query(sqlDB, new String[]{ColumnName.name.name(), ColumnName.catcode.name()}, null);  
			try
			{
				c.moveToFirst();
				int numBooks = c.getCount();
				for( int i = 0; i < numBooks; i++ )
				{  					
					String catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
					int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
					CategorySearchItem csi = new CategorySearchItem(context, catName, catCode, creatorId);
					if (csi.isSeachable())
						csiList.put(catName, csi);
					c.moveToNext();					
				}  
				c.close();
			}
			catch (NullPointerException npe)
			{
				Log.e("ub", "collectCategorySearchItems: " + npe);
			}			
			sqlDB.close();
		}
	}
	
	/**
	 * Loads every category with the hidden filter off, then collects each non-null "abt" property
	 * of the ContentCategory instances.
	 */
	public void collectAbts(Context context, ArrayList<String> abtStrs)
	{
		ArrayList<Category> cats = new ArrayList<Category>();
		collectListModelItems(context, cats, false);
		Iterator<Category> iter = cats.iterator();
		while (iter.hasNext())
		{
			Category category = iter.next();
			if (category instanceof ContentCategory)
			{
				ContentCategory cat = (ContentCategory)category;
				String abtStr = cat.getProperty(context, "abt");
				if (abtStr != null)
					abtStrs.add(abtStr);
			}		
		}
	}
	
	/**
	 * The int code is concatenated into the where clause; returns the first matching name, or null
	 * when there is no match or no database.
	 */
	public String getCatName(int catCode)
	{
		String catName =  null;
		SQLiteDatabase sqlDB = getSQLDB();
		if(sqlDB != null)
		{
			Cursor c = query(sqlDB, new String[]{ColumnName.name.name()}, ColumnName.catcode.name() + "=" + catCode);  
			if( c != null )
			{  
				c.moveToFirst(); 
				int numBooks = c.getCount();
				if (numBooks > 0)
					catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
				c.close();
			}  
			sqlDB.close();			
		}
		return catName;
	}
	
	/**
	 * The cache is used only for a positive, indexed code; otherwise the table is queried and the
	 * argument code overrides the stored one. A result found by query is not added to the cache.
	 */
	public ContentCategory getCategory(int catCode)
	{
		ContentCategory cat = null;
		if (catCode > 0 && catCodeToNameMap.indexOfKey(catCode) >= 0)
			cat = cats.get(catCodeToNameMap.get(catCode));
		else
		{
			SQLiteDatabase sqlDB = getSQLDB();
			if(sqlDB != null)
			{
				Cursor c = query(sqlDB, new String[]{"*"}, ColumnName.catcode.name() + "=" + catCode);  
				if( c != null )
				{  
					c.moveToFirst(); 
					int numBooks = c.getCount();
					if (numBooks > 0)
						cat = getCategory(c, catCode, null);
					c.close();
				}
				sqlDB.close();
			}
		}
		return cat;
	}
	
	/**
	 * A null name skips the cache and is queried as the literal text "null" via String.valueOf.
	 */
	public ContentCategory getCategory(String catName)
	{
		ContentCategory cat = null;
		if (catName != null && cats.containsKey(catName))
			cat = cats.get(catName);
		else
		{
			SQLiteDatabase sqlDB = getSQLDB();
			if (sqlDB != null)
			{
				Cursor c = query(sqlDB, new String[]{"*"}, ColumnName.name.name() + "=?", new String[]{String.valueOf(catName)});  
				if( c != null )
				{  
					c.moveToFirst(); 
					int numBooks = c.getCount();
					if (numBooks > 0)
						cat = getCategory(c, 0 /* catCode */, catName);
					c.close();
				}
				sqlDB.close();
			}
		}		
		return cat;
	}
	
	/**
	 * Returns the i-th value in HashMap iteration order, which is unspecified but stable while the
	 * map is unchanged; an out-of-range index gives null.
	 */
	public ContentCategory getCategoryByIndex(int i)
	{
		ContentCategory category = null;
		
		if (i >= 0 && i < cats.size())
		{
			Iterator<ContentCategory> iter = cats.values().iterator();
			int ctr = 0;
			while (iter.hasNext())
			{
				category = iter.next();
				if (ctr == i)
					return category;
				ctr++;
			}
		}
	
		return category;
	}
	
	/**
	 * Computed once; later calls return the same list whatever context they pass.
	 */
	public ArrayList<ContentCategory> getFTSCategories(Context context)
	{
		if (ftsCategories == null)
		{
			ftsCategories = new ArrayList<ContentCategory>();
			Iterator<ContentCategory> iter = cats.values().iterator();
			while (iter.hasNext())
			{
				ContentCategory c = iter.next();
				Log.i("fts", "CAT Check:");
				if (c.getIsFTSCategory(context))
				{
					Log.i("fts", "FTS FOUND!");
					ftsCategories.add(c);
				}
				else
					Log.i("fts", "NOT FTS");
			}
		}
		return ftsCategories;
	}
	
	private ContentCategory getCategory(Cursor c)
	{
		return getCategory(c, 0, null);
	}	
	
	/**
	 * Non-null cName and positive cCode override the row's columns. If the code's "type" property
	 * equals "interactions" (case-insensitive), the type becomes ordinal 5. Example: stored
	 * cattype 0 with type "Interactions" gives ordinal 5 and a DrugInteractionsCategory.
	 */
	private ContentCategory getCategory(Cursor c, int cCode, String cName)
	{
		String catName;
		
		if (cName != null)
			catName = cName;
		else
			catName = c.getString(c.getColumnIndexOrThrow(ColumnName.name.name()));
		int version = c.getInt(c.getColumnIndexOrThrow(ColumnName.version.name()));
		int metaId = c.getInt(c.getColumnIndexOrThrow(ColumnName.metaid.name()));
		int catCode;
		if (cCode > 0)
			catCode = cCode;
		else
			catCode = c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
		int catTypeInt = c.getInt(c.getColumnIndexOrThrow(ColumnName.cattype.name()));
		String type = ContentCategory.getProperty(context, catCode, "type");
		if (type != null && type.equalsIgnoreCase("interactions"))
			catTypeInt = Category.CatType.interactions.ordinal();
		
		return (ContentCategory)Category.createCategory(catName, version, catCode, metaId, catTypeInt);	
	}
	
	/**
	 * Returns 0 when the name is not found or no database is available.
	 */
	public int getCatCode( String catName)
	{
		SQLiteDatabase sqlDB = getSQLDB();
		int catCode = 0;
		if( sqlDB != null )
		{
			Cursor c = query(sqlDB, new String[]{ColumnName.catcode.name()}, ColumnName.name.name() + "=?", new String[]{String.valueOf(catName)});
			if( c != null )
			{  
				c.moveToFirst(); 
				int numBooks = c.getCount();
				if (numBooks > 0) 
					catCode = c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
				c.close();
			}  	
			sqlDB.close();
		}
		return catCode;
	}

	/**
	 * Sets version to -1 for every row with this category's name. If the stored version is already
	 * -1, it returns early and skips the write. The finally block still closes the cursor and the
	 * database on that early return.
	 */
	public void nullOutVersion (ContentCategory cat)
	{
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
	    try
	    {
			sqlDB = getSQLDB();
			String where = ColumnName.name.name() + "=?";
			String[] whereArgs = new String[]{String.valueOf(cat.getName())};
			// If query returns null, moveToFirst throws a NullPointerException, which the catch
			// below logs.
			c = query(sqlDB, new String[]{ColumnName.version.name()}, where, whereArgs);
			c.moveToFirst();
			if (c.getCount() > 0)
			{
				// Make sure version isn't already set to -1
				int version = c.getInt(c.getColumnIndexOrThrow(ColumnName.version.name()));
				if (version == -1)
					return;
			}
			ContentValues values = new ContentValues();
			values.put(ColumnName.version.name(),  -1);
			// Runs even when no row matched, in which case the update changes nothing.
			sqlDB.update(DB_TABLE_NAME, values, where, whereArgs);
	    }
	    catch (NullPointerException npe)
	    {
    		Log.i("ub", "nullOutVersion " + npe.toString());	    			
	    }
		catch (SQLiteException se)
		{
			Log.i("ub", "nullOutVersion "+se.toString());
		}
		finally
		{
			if (c != null)
				c.close();
			if (sqlDB != null)
				sqlDB.close();
		}
	}
	
	/**
	 * An unknown code makes catCodeToNameMap return null, and cats.get(null) returns null, so the
	 * method returns an empty string rather than null.
	 */
	public String getTitleByRecordCode(Context context, int catCode, int recordCode)
	{
		ContentCategory cat = cats.get(catCodeToNameMap.get(catCode));
		
		String title = "";
		
		if (cat != null)
		{
			if (cat.getIsSQLStyle(context))
			{
				SQLiteDatabase sqlDB = SQLiteDatabase.openDatabase(cat.getSQLStyleDBPath(context), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				try
				{
					// The record code is passed as a string argument to match the text name
					// column.
					Cursor c = sqlDB.query("ct", new String[]{"title"}, "name=?", new String[]{"" + recordCode}, null, null, null);
					if (c.getCount() > 0)
					{
						c.moveToFirst();
						title = c.getString(c.getColumnIndexOrThrow("title"));
						c.moveToNext();
					}
					c.close();
				} catch (SQLiteException sqldbe) {
					Log.e("ub", "CategoriesDB.findIndexRecords(): " + sqldbe);
				} finally {
					sqlDB.close();
				}						
			}
			else
			{
				String legacyTitle = cat.getTitleFromRecordId(context, recordCode);
				if (legacyTitle != null)
					title = legacyTitle;
			}
		}
		return title;
	}
	
	/**
	 * Returns the codes in cursor order, comma-joined. Example: rows 3 and 8 give "3,8," then
	 * "3,8"; no rows give an empty string. Starting from before the first row, moveToNext visits
	 * every row.
	 */
	public String getAllCatCodes()
	{
		String commaCatCodes = "";
		SQLiteDatabase sqlDB = getSQLDB();
		if (sqlDB != null)
		{
			Cursor c = query(sqlDB, new String[]{ColumnName.catcode.name()}, null);
			if (c != null)
			{
				while (c.moveToNext())
				{
					if (c.getCount() > 0)
					{
						int catCode = c.getInt(c.getColumnIndexOrThrow(ColumnName.catcode.name()));
						commaCatCodes += catCode + ",";
					}
				}
				c.close();
			}
			sqlDB.close();
		}
		if (commaCatCodes.length() > 0)
			commaCatCodes = commaCatCodes.substring(0, commaCatCodes.length() - 1);
		return commaCatCodes;
	}
	
}
