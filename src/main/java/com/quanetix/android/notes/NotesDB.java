/*
 * Stores notes in an SQLite table inside a per-creator data directory, one row per note. Each
 * public method opens its own connection through openOrCreateDB, runs one statement and closes it.
 * Local edits (addNote without the sync flag, updateNote) start a SyncNotes sync, and local
 * deletes are recorded in NotesDeletedDB. The server-side variants (addNote with isSync,
 * updateServerNote, removeServerNote) do neither, and the last two match rows on note fields
 * instead of the row id. Read methods turn rows into Note objects through getDBCursorEntry, and
 * the list methods fill in blank titles from CategoriesDB and hide notes whose category no longer
 * exists.
 */
package com.quanetix.android.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.RecordDB;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Supplies RecordDB with this store's file and table names and row count, and adds the
 * note-specific operations.
 */
public class NotesDB extends RecordDB {

	private static final String TAG = "NotesDB";
	private static final String DBNAME = "notes.db";
	private static final String TABLE_NAME = "NOTES_TABLE";
	/**
	 * SQLite's built-in catalog table; isNotesDBUpToDate reads the stored CREATE statement from
	 * it.
	 */
	private static final String MASTER_TABLE_NAME = "sqlite_master";
	
	// List of NotesDB columns
	public enum Columns
	{
		/**
		 * Each constant's name is used verbatim as the SQL column name, so renaming a constant
		 * renames the column and no longer matches tables already stored on devices.
		 */
		id, type, catcode, code, startLocation, length, color, 
			time, note, title, screenName
	};
	
	// Instance of database
	private static NotesDB instance = null;
	/**
	 * Cache of the last list built by getAllNotes. Only that method assigns it, and the add,
	 * update and remove methods leave it as is, so callers pass refresh=true to see their changes.
	 */
	private ArrayList<Note> noteItems = null;
	
	private Context context;
	
	/**
	 * Public, so instances can also be made without getInstance; each instance keeps its own
	 * noteItems cache.
	 */
	public NotesDB(Context context)
	{
		super(context);
		this.context = context;
	}
	
	/**
	 * Lazily creates one shared instance without synchronization and keeps the Context from the
	 * first call for all later calls.
	 */
	public static NotesDB getInstance(Context context)
	{
		if (NotesDB.instance == null)
			NotesDB.instance = new NotesDB(context);
		
		return NotesDB.instance;
	}
	
	@Override
	public String getDBName() {
		return NotesDB.DBNAME;
	}

	@Override
	public String getTableName() {
		return NotesDB.TABLE_NAME;
	}

	/**
	 * The path is the data directory built from the base_data_dir resource and the creator id,
	 * plus DBNAME. Any exception while building the path or opening the file yields null, so
	 * callers test for null. The caller owns the returned connection and must close it.
	 */
	private SQLiteDatabase openOrCreateDB()
	{	
		
		SQLiteDatabase sqlDB = null;
		try
		{
			String baseDataDir = context.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(context);
			String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + DBNAME; 
			// MODE_NO_LOCALIZED_COLLATORS opens the database without the locale-specific collator
			// setup.
			sqlDB = context.openOrCreateDatabase(sqlDBPath, Context.MODE_NO_LOCALIZED_COLLATORS, null);
		}
		catch (Exception e)
		{
			
		}
		if (sqlDB != null)
		{	
			try
			{
				// Runs on every open. IF NOT EXISTS makes it a no-op once the table exists, so a
				// table stored with an older column set is not altered here. The note, color,
				// title and screenName columns are NOT NULL, so an insert with a null in any of
				// them fails.
				sqlDB.execSQL("CREATE TABLE IF NOT EXISTS " +
						getTableName() + " (" +
						
						Columns.id.name() + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
						Columns.type.name() +" TEXT," +
						Columns.catcode.name() + " INTEGER, " + 
						Columns.code.name() + " INTEGER, " +
						Columns.startLocation.name() + " TEXT, " + 
						Columns.length.name() + " INTEGER, " +
						Columns.note.name() + " TEXT NOT NULL, " + 
						Columns.color.name() + " TEXT NOT NULL, " +
						Columns.time.name() + " LONG, " + 
						Columns.title.name() + " TEXT NOT NULL, " +
						Columns.screenName.name() + " TEXT NOT NULL);");
			}
			catch (Exception e)
			{
				Log.i("ub",e.toString());
			}
		}
		
		return sqlDB;
	}
	
	/*
	 * Deletes the notes database file.
	 */
	public void deleteDataBase()
	{
		try
		{
			String baseDataDir = context.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(context);
			String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) + DBNAME; 
			// Uses the same path that openOrCreateDB builds, so it removes the file that the other
			// methods open.
			context.deleteDatabase(sqlDBPath);
		}
		catch (Exception e)
		{
			Log.i(TAG, e.getMessage());
		}
		
	}
	
	/**
	 * Local add: the row gets the current time and a sync is started afterwards.
	 */
	public int addNote(Note note)
	{
		return addNote(note, false);
	}
	
	/**
	 * Returns the new row id, or -1 when n is null, the database cannot be opened or the lookup
	 * finds no row. With isSync true, the note keeps the time it already carries and no sync is
	 * started, so notes applied from the server don't trigger another sync.
	 */
	public int addNote(Note n, boolean isSync)
	{
		int id = -1;
		if (n != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
		
			if (sqlDB != null)
			{
				// Add the note to the database
				ContentValues entryValues = new ContentValues();
				entryValues.put(Columns.time.name(), (isSync) ? n.getTime() : System.currentTimeMillis());
				entryValues.put(Columns.type.name(), n.getType().name());
				entryValues.put(Columns.catcode.name(), n.getCatcode());
				entryValues.put(Columns.code.name(), n.getCode());
				entryValues.put(Columns.startLocation.name(), n.getStartLocation());
				entryValues.put(Columns.length.name(), n.getLength());
				entryValues.put(Columns.color.name(), n.getColor().name());
				entryValues.put(Columns.note.name(), n.getNote());
				entryValues.put(Columns.title.name(), n.getTitle());
				entryValues.put(Columns.screenName.name(), n.getScreenName());
				
				// The rowid returned by insert is ignored. The id is found afterwards by matching
				// type, catcode, code, startLocation and length.
				sqlDB.insert(getTableName(), null, entryValues);
				// Closed before getIDByValues, which opens its own connection.
				sqlDB.close();
				
				// Get the ID of the inserted note
				id = getIDByValues(context, n.getType().name(), 
						n.getCatcode() + "", n.getCode() + "",
						n.getStartLocation(), n.getLength() + "");
				
				// Writes the looked-up id (possibly -1) back into the caller's Note object.
				n.setDBId(id);
				
				if(!isSync)
				{
					// synchronize changes
					SyncNotes sn = SyncNotes.getSyncNotes(context);
					sn.sync(null, false);	
				}
			}	
		}
		return id;
	}
	
	/**
	 * Matches the row by its database id and rewrites only note, color, type and time (set to
	 * now). Title, location and codes stay as stored, and a sync is started afterwards.
	 */
	public void updateNote(Note note)
	{
		if (note != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			
			// update the note in the database
			ContentValues entryValues = new ContentValues();
			entryValues.put(Columns.note.name(), note.getNote());
			entryValues.put(Columns.color.name(), note.getColor().name());	
			entryValues.put(Columns.type.name(), note.getType().name());
			entryValues.put(Columns.time.name(), System.currentTimeMillis());

			// The id is concatenated into the where clause rather than bound as an argument.
			sqlDB.update(getTableName(), entryValues, Columns.id.name() + "=" + note.getDBID(), null);
			sqlDB.close();
			
			// synchronize changes
			SyncNotes sn = SyncNotes.getSyncNotes(context);
			sn.sync(null, false);	
		}
	}
	
	/**
	 * Applies a server copy by matching type, catcode, code, startLocation and length instead of
	 * the local id, so every local row with those values is updated. It keeps the note's own time
	 * and starts no sync.
	 */
	public void updateServerNote(Note note)
	{
		if(note != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			
			// update the note in the database
			ContentValues entryValues = new ContentValues();
			entryValues.put(Columns.note.name(), note.getNote());
			entryValues.put(Columns.color.name(), note.getColor().name());	
			entryValues.put(Columns.time.name(), note.getTime());
			
			String selectionString = Columns.type.name() + "=? AND " +
					Columns.catcode.name() + "=? AND " + Columns.code.name() + "=? AND " +
					Columns.startLocation.name() + "=? AND " + Columns.length.name() + "=?"; 
			String[] selectionArgs = { note.getType().name(), note.getCatcode() + "", note.getCode() + "",
					note.getStartLocation(), note.getLength() + "" };
			try
			{	
				sqlDB.update(getTableName(), entryValues, selectionString, selectionArgs);
			}
			catch(SQLException ex)
			{
				Log.e(TAG, ex.getMessage());
			}
			finally
			{
				sqlDB.close();
			}
			
		}
		
	}
	
	/**
	 * Deletes by database id, then records the note in NotesDeletedDB so that a later sync can
	 * send the deletion to the server.
	 */
	public void removeNote(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		// remove the note from the database
		sqlDB.delete(getTableName(), Columns.id.name() + "= ?", new String[] { note.getDBID() + "" });
		sqlDB.close();
		
		// remember the deleted note so the deletion can be synchronized
		NotesDeletedDB ndDB = NotesDeletedDB.getNotesDeletedDB(context);
		ndDB.addNote(note);	
	}
	
	/**
	 * Matches on startLocation, catcode, code and length only. Type is left out, so notes of every
	 * type at that position are removed together.
	 */
	public void removeServerNote(Note note)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		String selection = Columns.startLocation.name() + "=? AND " +
				Columns.catcode.name() + "=? AND " + Columns.code.name() + "=? AND " +
				Columns.length.name() + "=?"; 
		String[] selectionArgs = { note.getStartLocation(), note.getCatcode() + "", note.getCode() + "",
				note.getLength() + "" };
		
		// remove the notes from the database
		sqlDB.delete(getTableName(), selection, selectionArgs);
		sqlDB.close();
		
		// Since deletion is initiated from the server end, only clear the local copies of notes
		// Don't populate the deleted notes database. 
		
	}
	
	/**
	 * Returns notes with time at or after noteTime, newest first. For example, noteTime 1000
	 * returns rows stamped 1500 and 1000 but not 999. An unopened database or a failed query gives
	 * an empty vector.
	 */
	public Vector<Note> getNotesByDate(Context context, long noteTime)
	{
		Vector<Note> entries = new Vector<Note>();
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		// lookup notes changed at or after the passed in time, newest first
		if (sqlDB != null)
		{			
			try
			{
				Cursor c = sqlDB.query(getTableName(), 
					new String[] { 	Columns.id.name(), Columns.type.name(), Columns.catcode.name(), Columns.code.name(),
						Columns.startLocation.name(), Columns.length.name(), Columns.color.name(), Columns.time.name(), 
							Columns.note.name(), Columns.title.name(), Columns.screenName.name() },
					Columns.time.name() + " >= ?",
					new String [] { noteTime + "" },
					null,
					null,
					Columns.time.name() + " DESC");
				
				while (c.moveToNext())
				{
					Note note = NotesDB.getDBCursorEntry(context, c);
					if (note != null)
						entries.add(note);
				}
				c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		return entries;
	}
	
	/**
	 * Selects every note whose code equals recCode, whatever its catcode, in no set order, and
	 * serializes each with Note.toJSON. It returns an empty array on failure.
	 */
	public JSONArray getNotesByCode(Context context, int recCode)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		JSONArray ja = new JSONArray();
		
		if (sqlDB != null)
		{
			try
			{
				Cursor c = sqlDB.query(getTableName(), 
					new String[] { 	Columns.id.name(), Columns.type.name(), Columns.catcode.name(), 
										Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
										Columns.color.name(), Columns.note.name(), Columns.time.name(), 
										Columns.title.name(),Columns.screenName.name()},
					Columns.code.name() + " = ?",
					new String[] { recCode + "" },
					null,
					null,
					null);
				
				while (c.moveToNext())
				{
					Note note = NotesDB.getDBCursorEntry(context, c);
					if (note != null)
						ja.put(note.toJSON());
				}
				c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			finally
			{
				sqlDB.close();
			}
		}
		return ja;

	}
	
	/**
	 * Same query as getNotesByCode, but returns Note objects instead of JSON.
	 */
	public ArrayList<Note> getNotesListByCode(Context context, int recCode)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		ArrayList<Note> noteList = new ArrayList<Note>();
		
		if (sqlDB != null)
		{
			try
			{
				Cursor c = sqlDB.query(getTableName(), 
					new String[] { 	Columns.id.name(), Columns.type.name(), Columns.catcode.name(), 
										Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
										Columns.color.name(), Columns.note.name(), Columns.time.name(), 
										Columns.title.name(),Columns.screenName.name()},
					Columns.code.name() + " = ?",
					new String[] { recCode + "" },
					null,
					null,
					null);
				
				while (c.moveToNext())
				{
					Note note = NotesDB.getDBCursorEntry(context, c);
					if (note != null)
						noteList.add(note);
				}
				c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		return noteList;

	}
	
	/**
	 * Returns null when no row has this id. Since id is the primary key, the loop sees at most one
	 * row.
	 */
	public Note getNoteById(Context context, int id)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		Note note = null;
		
		if (sqlDB != null)
		{
			try
			{
				Cursor c = sqlDB.query(getTableName(), 
					new String[] { 	Columns.id.name(), Columns.type.name(), Columns.catcode.name(), 
										Columns.code.name(), Columns.startLocation.name(), Columns.length.name(), 
										Columns.color.name(), Columns.note.name(), Columns.time.name(), 
										Columns.title.name(), Columns.screenName.name()},
					"id = ?",
					new String[] { id + "" },
					null,
					null,
					null);
				while (c.moveToNext())
				{
					note = NotesDB.getDBCursorEntry(context, c);	
				}
				c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		return note;

	}
	
	/**
	 * Every argument is a string. Because catcode, code and length have INTEGER affinity, SQLite
	 * converts a value such as "42" to 42 before comparing. The result is the id of the last
	 * matching row, or -1 when none match or the query fails.
	 */
	public int getIDByValues(Context context, String type, String catcode, String code, String startLocation, String length)
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		int id = -1;
		
		if (sqlDB != null)
		{
			try
			{
				Cursor c = sqlDB.query(getTableName(), 
					new String[] { Columns.id.name() },
					Columns.type.name() + " = ? AND " +
						Columns.catcode.name() + " = ? AND " +
						Columns.code.name() + " = ? AND " +
						Columns.startLocation.name() + " = ? AND " +
						Columns.length.name() + " = ?",
					new String[] { type, catcode, code, startLocation, length },
					null,
					null,
					null);
				while (c.moveToNext())
					id = c.getInt(c.getColumnIndex(Columns.id.name()));
				c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		return id;

	}
	
	/**
	 * Reads columns by name, so the order of the projection doesn't matter. It does need all
	 * eleven columns present, or getColumnIndex returns -1. It always builds a Note: an unknown
	 * type string falls back to FTD.
	 */
	private static Note getDBCursorEntry(Context context, Cursor c)
	{		
		int id = c.getInt(c.getColumnIndex(Columns.id.name()));
		String type = c.getString(c.getColumnIndex(Columns.type.name()));
		Note.Type realType = Note.Type.FTD;
		try
		{
			realType = Note.Type.valueOf(type);
		}
		catch (Exception ex)
		{
			Log.e("NOTES", "Invalid string to Enum Type: + " + ex.getMessage()); 
		}
		int catcode = c.getInt(c.getColumnIndex(Columns.catcode.name()));
		int code = c.getInt(c.getColumnIndex(Columns.code.name()));
		int length = c.getInt(c.getColumnIndex(Columns.length.name()));
		String startLocation = c.getString(c.getColumnIndex(Columns.startLocation.name()));
		String color = c.getString(c.getColumnIndex(Columns.color.name()));
		// This initial value is always replaced. A valid name wins through valueOf, and an invalid
		// one takes the catch branch, so yellow is the effective fallback color.
		Note.Color realColor = Note.Color.green;
		try
		{
			realColor = Note.Color.valueOf(color);
		}
		catch(Exception ex)
		{
			realColor = Note.Color.yellow;
			Log.e("NOTES", "Invalid string to Enum Color: + " + ex.getMessage()); 
		}
		
		long time = c.getLong(c.getColumnIndex(Columns.time.name()));
		String note = c.getString(c.getColumnIndex(Columns.note.name()));
		String title = c.getString(c.getColumnIndex(Columns.title.name()));
		String screenName = c.getString(c.getColumnIndex(Columns.screenName.name()));
		return new Note(id, realType, catcode, code, length, startLocation, realColor, time, note, title,screenName);
	}
	
	/**
	 * True if at least one row has the same type, catcode, code, startLocation and length as the
	 * given note.
	 */
	public boolean containsNote(Note note)
	{
		boolean containsNote = false;
		SQLiteDatabase sqlDB = openOrCreateDB();
		try
		{
			Cursor c = sqlDB.query(getTableName(), 
				new String[] { "*" },
				Columns.type.name() + " = ? AND " +
					Columns.catcode.name() + " = ? AND " +
					Columns.code.name() + " = ? AND " +
					Columns.startLocation.name() + " = ? AND " +
					Columns.length.name() + " = ?",
				new String[] { note.getType().name(), note.getCatcode() + "", note.getCode() + "", 
					note.getStartLocation(), note.getLength() + "" },
				null,
				null,
				null);
			while (c.moveToNext())
				containsNote = true;
			c.close();
		}
		catch (SQLException e)
		{
			Log.e("ub", "Exception on query" + e.toString());
		}
		finally
		{
			sqlDB.close();
		}
		return containsNote;
	}
	
	/**
	 * Returns the cached list unless refresh is true or nothing is cached. Rows come newest first.
	 * Notes whose catcode has no category in CategoriesDB are left out of the result but stay in
	 * the table. The cache is replaced only when the database opened.
	 */
	public ArrayList<Note> getAllNotes(Context context, boolean refresh)
	{
		ArrayList<Note> entries;
		
		if(!refresh && noteItems != null)
			entries = noteItems;
		else
		{
			entries = new ArrayList<Note>();
			SQLiteDatabase sqlDB = openOrCreateDB();
			CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
		
			if (sqlDB != null)
			{
				try
				{
					Cursor c = sqlDB.query(getTableName(), 
							new String[] { "*" },
							null,
							null,
							null,
							null,
							Columns.time + " DESC");
						
						while (c.moveToNext())
						{
							Note note = NotesDB.getDBCursorEntry(context, c);
							if (note != null)
							{
								// change old titles to new ones.
								if (note.getTitle().equalsIgnoreCase(""))
								{
									String title = cdb.getTitleByRecordCode(context, note.getCatcode(), note.getCode());
									
									note.setTitle(title);
									updateNoteTitle(note);
								}
								// only show if category exists
								if(CategoriesDB.getCategoriesDB(this.context).getCategory(note.getCatcode()) != null)
									entries.add(note);
							}
						}
						c.close();
				}
				catch (SQLException e)
				{
					Log.e("ub", "Exception on query" + e.toString());
				}
				sqlDB.close();
				noteItems = entries;
			}
		}
		return entries;
	}
	
	/**
	 * Picks the query from the filter type. COLOR matches the color column and SCREENNAME matches
	 * screenName, both against the filter value. ALL with the value "My Blue Notes"
	 * (case-insensitive) keeps only MBN notes, and anything else returns every note. Results are
	 * newest first and get the same title fill-in and category check as getAllNotes, without
	 * caching.
	 */
	public ArrayList<Note> getFilteredNotes(Context context, NoteFilter noteFilter)
	{
		ArrayList<Note> entries = new ArrayList<Note>();
		SQLiteDatabase sqlDB = openOrCreateDB();
		CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
	
		if (sqlDB != null)
		{			
			try
			{
				Cursor c;
				
				if (noteFilter.getType() == NoteFilter.Type.COLOR)
				{
					c = sqlDB.query(getTableName(), 
							new String[] { "*" },
							Columns.color.name() + " = ?",
							new String[] { noteFilter.getValue() },
							null,
							null,
							Columns.time + " DESC");
				}
				else if(noteFilter.getType() == NoteFilter.Type.SCREENNAME)
				{
					c = sqlDB.query(getTableName(), 
							new String[] { "*" },
							Columns.screenName.name() + " = ?",
							new String[] { noteFilter.getValue() },
							null,
							null,
							Columns.time + " DESC");
				}
				else if(noteFilter.getType() == NoteFilter.Type.ALL && noteFilter.getValue().equalsIgnoreCase("My Blue Notes"))
				{
					c = sqlDB.query(getTableName(), 
							new String[] { "*" },
							Columns.type.name() + " = ?",
							new String[] { Note.Type.MBN.name() },
							null,
							null,
							Columns.time + " DESC");
				}
				else
				{
					c = sqlDB.query(getTableName(), 
							new String[] { "*" },
							null,
							null,
							null,
							null,
							Columns.time + " DESC");
				}
					
				while (c.moveToNext())
				{
					Note note = NotesDB.getDBCursorEntry(context, c);
					if (note != null)
					{
						// change old titles to new ones.
						if (note.getTitle().equalsIgnoreCase(""))
						{
							String title = cdb.getTitleByRecordCode(context, note.getCatcode(), note.getCode());
							
							note.setTitle(title);
							updateNoteTitle(note);
						}
						// only show if category exists
						if(CategoriesDB.getCategoriesDB(this.context).getCategory(note.getCatcode()) != null)
							entries.add(note);
					}
				}
				c.close();
			}
			catch (SQLException e)
			{
				Log.e("ub", "Exception on query" + e.toString());
			}
			sqlDB.close();		
		}
		return entries;
	}
	
	/**
	 * Counts every row in the table, including notes hidden because their category is missing. It
	 * returns 0 when the database can't be opened or the query fails.
	 */
	@Override
	public int size()
	{
		int size = 0;
		try
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			if (sqlDB != null)
			{
				String query = "SELECT COUNT(*) AS size FROM " + getTableName();
				String[] selectionArgs = { };
				Cursor c = sqlDB.rawQuery(query, selectionArgs);
				if (c.moveToFirst())
				{
					size = c.getInt(c.getColumnIndex("size"));
				}
				c.close();
				sqlDB.close();
			}
		}
		catch (SQLiteException ex)
		{
			Log.i("ub", ex.getMessage());
		}
		return size;
	}
	
	/**
	 * Rewrites only the title column, by database id, and starts no sync.
	 */
	public void updateNoteTitle(Note note)
	{
		if (note != null)
		{
			SQLiteDatabase sqlDB = openOrCreateDB();
			ContentValues entryValues = new ContentValues();
			entryValues.put(Columns.title.name(), note.getTitle());
			
			sqlDB.update(getTableName(), entryValues, Columns.id.name() + "=" + note.getDBID(), null);
			sqlDB.close();
		}
	}
	
	/**
	 * Builds the picker entries in this order: "All Notes", one entry per distinct color, "My Blue
	 * Notes" if any MBN note exists, then one entry per distinct PBN screen name. The last three
	 * groups count only notes whose catcode appears in the list returned by
	 * CategoriesDB.getAllCatCodes, which is pasted into the IN clause. An unopened database gives
	 * an empty list.
	 */
	public ArrayList<NoteFilter> getAllFilters(Context context)
	{
		ArrayList<NoteFilter> filters = new ArrayList<NoteFilter>();
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
		{
			// Add "All Notes" filter
			filters.add(new NoteFilter(NoteFilter.Type.ALL, context.getString(R.string.all_notes), "all"));
			
			// Add color filters
			try
			{
				// Get all category codes for the user's categories from the CategoriesDB for use in query for
				// unique note colors that sets the color filter in the picker
				String commaCatCodes = CategoriesDB.getCategoriesDB(this.context).getAllCatCodes();
				
				Cursor c = sqlDB.query(getTableName(), 
					new String[] { "DISTINCT " + Columns.color.name() },
					Columns.catcode.name() + " IN (" + commaCatCodes + ")",
					null,
					null,
					null,
					null);
				
				while (c.moveToNext())
				{
					String value = c.getString(c.getColumnIndex(Columns.color.name()));
					// Capitalizes the first letter for display and keeps the raw value for
					// matching, for example "green" becomes title "Green" with value "green".
					String title = value.substring(0,1).toUpperCase() + value.substring(1);
					
					filters.add(new NoteFilter(NoteFilter.Type.COLOR, title, value));
				}
				c.close();
				
				//Add My Blue Notes filter
				String[] myBlueNotesColumn = {"DISTINCT " + Columns.screenName.name()};
				String myBlueQuery  = Columns.type.name() + "=?" + " AND " + Columns.catcode.name() + " IN (" + commaCatCodes + ")";
				String[] myBlueQueryParams = {Note.Type.MBN.name()};
				Cursor myblueCursor = sqlDB.query(getTableName(), 
						myBlueNotesColumn,
						myBlueQuery,
						myBlueQueryParams,
						null,
						null,
						null);
					
					// Only whether a row exists matters here; the distinct screen names themselves
					// are not read.
					if(myblueCursor.moveToFirst())
						filters.add(new NoteFilter(NoteFilter.Type.ALL, " - " + "My Blue Notes", "My Blue Notes"));
					myblueCursor.close();
				
				// Add ScreenName filter if any
				String[] columns = {"DISTINCT " + Columns.screenName.name()};
				String query  = Columns.type.name() + "=?" + " AND " + Columns.catcode.name() + " IN (" + commaCatCodes + ")";
				String[] queryParams = {Note.Type.PBN.name()};
				Cursor sc = sqlDB.query(getTableName(), 
						columns,
						query,
						queryParams,
						null,
						null,
						null);
					
					while (sc.moveToNext())
					{
						String value = sc.getString(sc.getColumnIndex(Columns.screenName.name()));
						// The title gets a " - " prefix for display. The value is the bare screen
						// name, which getFilteredNotes matches against notes of any type.
						filters.add(new NoteFilter(NoteFilter.Type.SCREENNAME, " - " + value, value));
					}
					
					sc.close();
					
			} 
			catch (SQLException e)
			{
				Log.e("NotesDB", "Exception on query" + e.toString());
			}
			sqlDB.close();
		}
		return filters;
	}
	
	/**
	 * Checks if the notes table is upto date with the columns in its create table string.
	 * @return true if the table contains the screenName column
	 */
	public boolean isNotesDBUpToDate()
	{
		boolean result = false;
		boolean upToDate = false;

		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		try
		{	
			sqlDB = openOrCreateDB();
			
			if (sqlDB != null)
			{
				// Matches any table in the file whose stored CREATE text contains the column name.
				// Because openOrCreateDB never alters an existing table, a table created before
				// screenName was added makes this return false.
				String query = "SELECT sql FROM " + MASTER_TABLE_NAME + " WHERE type='table' AND sql LIKE '%" + Columns.screenName.name() + "%'";
				String[] selectionArgs = { };
				c = sqlDB.rawQuery(query, selectionArgs);
				if (c.moveToFirst())
				{
					upToDate = true;
				}
				result = upToDate;
			}
		}
		catch (SQLiteException ex)
		{
			Log.i(TAG, ex.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
			if(sqlDB != null)
				sqlDB.close();
		}
		return result;
	}
	
	/**
	 * Creates the notes table if needed and syncs the notes.
	 */
	public void createAndSync()
	{
		SQLiteDatabase sqlDB = openOrCreateDB();
		if (sqlDB != null)
			sqlDB.close();
		SyncNotes.getSyncNotes(this.context).sync(null,true);
	}
}
