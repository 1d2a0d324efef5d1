/*
 * Stores references to records as rows in a single SQLite table, and subclasses supply the
 * database and table names. Each row holds the code, toc and page from the record's RecordUrl,
 * plus its title, category name, time and dictionary mode. getDBCursorEntry turns rows back into
 * Record objects by looking up the category by name. Public methods open the database through
 * openOrCreateDB, which also creates the table when needed, and close it when done, so no
 * connection is kept between calls.
 */
package com.quanetix.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;

import java.util.Vector;

public abstract class RecordDB {

    /**
     * Upper bound on the rows kept by rotateHistory.
     */
    protected final int MAX_RECENTS_TO_KEEP = 20;
    protected Context context = null;

    public RecordDB(Context context) {
        this.context = context;
    }

    public void removeAll() {
        SQLiteDatabase sqlDB = openOrCreateDB();
        // A null where clause deletes every row of the table.
        sqlDB.delete(this.getTableName(), null, null);
        sqlDB.close();
    }

    public void rotateHistory() {
        SQLiteDatabase sqlDB = openOrCreateDB();
        // The subquery selects the times of the 20 newest rows. Every row whose time is in that
        // set is kept, so rows that share a time with one of them also stay and more than 20 rows
        // can remain.
        String mostRecent = "SELECT time FROM " + getTableName() +
                " ORDER BY time DESC limit " + MAX_RECENTS_TO_KEEP;
        sqlDB.delete(getTableName(), "time NOT IN (" + mostRecent + ")", null);
        sqlDB.close();
    }

    public void removeRecord(Record entry) {
        SQLiteDatabase sqlDB = openOrCreateDB();
        // A row is identified by the code, toc and page taken from the record's URL, so all rows
        // with those three values are removed together.
        RecordUrl ru = new RecordUrl(entry.getUrl());
        int id = ru.getCode();
        int toc = ru.getToc();
        String section = ru.getSection();
        // Page is bound as an argument because it is a string; code and toc are ints written
        // straight into the clause.
        sqlDB.delete(getTableName(),
                "code=" + id +
                " AND toc=" + toc +
                " AND page=?",
                new String[]{String.valueOf(section)});
        sqlDB.close();
    }

    public void removeRecord(int code, int toc, int section) {
        SQLiteDatabase sqlDB = openOrCreateDB();
        // The int section is quoted here so it compares as text against the page column, which
        // addRecord fills with RecordUrl's section string.
        sqlDB.delete(getTableName(),
                "code=" + code +
                " AND toc=" + toc +
                " AND page='" + section + "'",
                null);
        sqlDB.close();
    }

    /**
     * remove all records that have code
     * @param code
     */
    public void removeRecord(int code) {
        SQLiteDatabase sqlDB = openOrCreateDB();
        // Deletes rows with this code whatever their toc or page.
        sqlDB.delete(getTableName(), "code=" + code, null);
        sqlDB.close();
    }

    private SQLiteDatabase openOrCreateDB() {

        SQLiteDatabase sqlDB = null;
        // If opening fails, sqlDB stays null and nothing is reported; callers that check for null
        // then skip their work.
        try {
            sqlDB = context.openOrCreateDatabase(getDBName(), Context.MODE_PRIVATE, null);
        }
        catch (Exception e) {
        }

        if (sqlDB != null) {
            try {
                // Runs on each open, and IF NOT EXISTS makes it do nothing once the table exists.
                // The NOT NULL columns are why addRecord always supplies headingName and
                // dictionaryMode, even as empty strings.
                sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() +
                        "(time LONG, code INTEGER, toc INTEGER, page STRING, " +
                        "title TEXT NOT NULL, headingName TEXT NOT NULL, " +
                        "catName TEXT NOT NULL, " +
                        "dictionaryMode TEXT NOT NULL);");
            } catch (Exception e) {
                Log.i("ub", e.toString());
            }

        }
        return sqlDB;
    }

    public void addRecord(Record rec) {
        // Records that did not load successfully, and null records, are ignored without notice.
        if (rec != null && rec.successfullyLoaded()) {
            // A category can name one locked record id through its onelocked property, and that
            // record is never added.
            String lockedCode = ContentCategory.getProperty(this.context,
            		rec.getCatCode(), "onelocked");
            if(lockedCode != null)
            {
                int realLockedCode = Integer.parseInt(lockedCode);

                if(rec.getId() == realLockedCode)
                {
                    return;
                }
            }
            Category cat = rec.getCategory(this.context);
            // A missing category is stored as an empty name instead of null.
            String catName = cat == null?"":cat.getName();
            addRecord(rec, rec.getTitle(this.context), catName);
        }
    }

    /**
     * Adds rec to db with specified title and catName, overriding rec's.
     *
     * @param rec     Adds this record to db.
     * @param title   Title string for record.
     * @param catName Category name for record.
     */
    public void addRecord(Record rec, String title, String catName) {
        if (rec != null) {
            SQLiteDatabase sqlDB = openOrCreateDB();
            if (sqlDB != null) {
                RecordUrl ru = new RecordUrl(rec.getUrl());
                int id = ru.getCode();
                int toc = ru.getToc();
                String section = ru.getSection();
                // Stays empty for records that are not IndexRecords; for an IndexRecord it is the
                // string true or false from its dictionary mode.
                String dictMode = "";
                if (rec instanceof IndexRecord) {
                    if(((IndexRecord)rec).getDictionaryMode(context)) {
                        dictMode = "true";
                    } else {
                        dictMode = "false";
                    }
                }
                ContentValues entryValues = new ContentValues();
                // The time comes from the record, not from the clock, and it is the value that
                // newest-first reads, getRecordsByDate and rotateHistory all use.
                entryValues.put("time", rec.getTime());
                entryValues.put("code", id);
                entryValues.put("toc", toc);
                entryValues.put("page", section);
                entryValues.put("title", title);
                entryValues.put("headingName", ""); // avoid not-null field requirement
                entryValues.put("catName", catName);
                entryValues.put("dictionaryMode", dictMode);
                // A new row is inserted without checking for an existing one, and the table has no
                // unique key, so adding the same record twice gives two rows.
                sqlDB.insert(getTableName(), null, entryValues);
                sqlDB.close();
            }
        }
    }

    /**
     * Update time of the selected record.
     * @param rec the record to update
     * @param newTime the new time to save
     */
    public void updateRecordTime(Record rec, long newTime) {
        if (rec != null) {
            SQLiteDatabase sqlDB = openOrCreateDB();
            if (sqlDB != null) {
                RecordUrl ru = new RecordUrl(rec.getUrl());
                int id = ru.getCode();
                int toc = ru.getToc();
                String section = ru.getSection();
                ContentValues entryValues = new ContentValues();
        		entryValues.put("time", newTime);
        		// Every row that matches the record's code, toc and page gets the new time.
        		sqlDB.update(getTableName(), entryValues,
										"code=" + id + " and toc=" + toc + " and page=?",
										new String[]{String.valueOf(section)});
        		sqlDB.close();
            }
        }
    }
    /*
     *
     * Todo: O(N), Could we just do a SQL query for code, toc, ect.?
     */
    public boolean containsRecord(Context context, Record entryToSearchFor)
    {
        boolean result = false;
        SQLiteDatabase sqlDB = openOrCreateDB();
        if(sqlDB != null && entryToSearchFor != null)
        {

            try
            {
                // Reads all rows newest first and rebuilds each as a Record, stopping at the first
                // one for which isSameAs holds; isSameAs compares only the id fields.
                Cursor c = sqlDB.query(this.getTableName(),
                                new String[]{"time","code","toc","page","title","headingName",
                                        "catName", "dictionaryMode"},
                                null, null, null, null, "time DESC");
                while(c.moveToNext())
                {
                    Record entry = getDBCursorEntry(context, c);
                    if(entryToSearchFor.isSameAs(entry))
                    {
                        result = true;
                        break;
                    }
                }
                c.close();
                sqlDB.close();
            }
            catch (SQLException e)
            {
                Log.e("ub", "Exception on query" + e.toString());
            }
        }
        return result;
    }
    public Vector<Record> getAllRecords(Context context)
    {
        Vector<Record> entries = new Vector<Record>();

        SQLiteDatabase sqlDB = openOrCreateDB();

        if (sqlDB != null) {
            try {
                // Rows come back newest first. A row whose category name no longer resolves gives
                // null from getDBCursorEntry and is skipped.
                Cursor c = sqlDB.query(
                        this.getTableName(),
                        new String[] { "time", "code", "toc", "page", "title", "headingName",
                                "catName", "dictionaryMode" }, null, null,
                        null, null, "time DESC");

                while (c.moveToNext()) {
                    Record rec = getDBCursorEntry(context, c);
                    if (rec != null)
                    {
                        entries.add(rec);
                    }
                }
                c.close();
            } catch (SQLException e) {
                Log.e("ub", "Exception on query" + e.toString());
            }
            // Sits outside the try, so the database is closed even when the query throws, because
            // the catch only logs.
            sqlDB.close();
        }
        return entries;
    }
    public Vector<Record> getRecordsByDate(Context context, long time) {
        Vector<Record> entries = new Vector<Record>();

        SQLiteDatabase sqlDB = openOrCreateDB();

        if (sqlDB != null) {
            try {
                // Keeps only rows at or after the given time, newest first, and passes the time as
                // a string argument.
                Cursor c = sqlDB.query(
                                     getTableName(),
                                     new String[] { "time", "code", "toc", "page", "title", "headingName",
                                             "catName", "dictionaryMode" },
                                     "time >= ?", new String[]{time + ""}, null,
                                     null, "time DESC");

                while (c.moveToNext()) {
                    Record rec = getDBCursorEntry(context, c);
                    if (rec != null)
                    {
                        entries.add(rec);
                    }
                }
                c.close();
            } catch (SQLException e) {
                Log.e("ub", "Exception on query" + e.toString());
            }
            sqlDB.close();
        }
        return entries;
    }
    public int size() {
        int size = 0;
        try {
            SQLiteDatabase sqlDB = openOrCreateDB();
            if (sqlDB != null) {
                String selectionArgs[] = new String[0];
                // count(*) yields a single row, and the alias lets the value be read by the column
                // name size.
                Cursor c = sqlDB.rawQuery("SELECT count(*) as size from " + this.getTableName(), selectionArgs);
                if (c.getCount() == 1) { //should only be the one row
                    c.moveToFirst();
                    size = c.getInt(c.getColumnIndex("size"));
                }

                c.close();
                sqlDB.close();
            }
        } catch (SQLiteException sqle) {
            // On a database error the count falls back to 0.
            Log.i("ub", sqle.getMessage());
        }
        return size;
    }

    /**
     *
     * @param context The current context
     * @param c The current db cursor entry
     * @return A new record based on the values in c.
     */
    private static Record getDBCursorEntry(Context context, Cursor c)
    {
    	Record rec = null;

		int id = c.getInt(c.getColumnIndex("code"));
		int toc = c.getInt(c.getColumnIndex("toc"));

		String page = null;
		try{
			// The page column was declared with type STRING, which SQLite gives numeric affinity,
			// so a page may be stored as text or as a number; getString reads either form.
			page = c.getString(c.getColumnIndexOrThrow("page"));
		}catch(Exception e)	{
			page=null;
		}

		String anchor = null;
		try{
			anchor = c.getString(c.getColumnIndexOrThrow("a"));
		}catch(Exception e)	{
			anchor=null;
		}
		if(anchor != null)
		{
			System.out.println("anchor: " + anchor);
		}


		// When page is null or could not be read, it is retried as an int and otherwise defaults
		// to "0", so a Record is always built with a page string; SQL NULL read as an int also
		// gives 0.
		if(page == null)
		{
			page = "0";
			try{
				page = "" + c.getInt(c.getColumnIndexOrThrow("page"));
			}catch(Exception e)
			{
				page = "0";
			}
		}
		String catName = c.getString(c.getColumnIndex("catName"));
		String title = c.getString(c.getColumnIndex("title"));
		long time = c.getLong(c.getColumnIndex("time"));

		// The category is looked up by its stored name, and when none is found the row yields
		// null.
		ContentCategory cat = CategoriesDB.getCategoriesDB(context).getCategory(catName);
		if(cat != null)
		{
			// The record type is not stored; it is worked out again from code and toc on each
			// read, and the URL is rebuilt from code, toc and page.
			rec = Record.createRecord( Record.getRecordType(context, id, toc), new RecordUrl(id, toc, page),
					cat, title, time);
		}
		return rec;
    }
    /**
     * Name of DB to use with openOrCreateDatabase().
     */
    public abstract String getDBName();

    /**
     * Name of Table in DB.
     */
    public abstract String getTableName();
}
