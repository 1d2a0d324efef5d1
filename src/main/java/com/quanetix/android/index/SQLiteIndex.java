/*
 * Serves one level of a tree-shaped index kept in an SQLite file's catind table, where each row
 * names its parent through parent_id and has a one-based sort_index among its siblings. The query
 * methods each open the database read-only, run their queries and close it in a finally block, so
 * no connection is kept between calls. Browsing goes through getItem, which loads a window of rows
 * into a cache keyed by zero-based position. getSubIndex builds a child index for an opened entry
 * and links it back through parent. The static getTabs and getInteractionTabs build the top-level
 * indexes, and findEntry, glimpse and findEntries search by text.
 */
package com.quanetix.android.index;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.util.SparseArray;

import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.resource.DrugInteraction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

public class SQLiteIndex implements Index {
	
	private	int catcode;
	private String dbName;
	private String name;
	private boolean isalpha = true;
	/**
	 * Rowid of the catind row this index stands for; its entries are the rows whose parent_id
	 * equals it, so the default -1 matches the top-level rows that getTabs reads with
	 * parent_id=-1.
	 */
	private int myrowid = -1;
	/**
	 * Page of the entry most recently opened through getSubIndex.
	 */
	private int current = 0;
	/**
	 * -1 means not yet counted; getSize keeps the count once a query succeeds.
	 */
	private int size = -1;
	
	private static final int CACHE_SIZE = 20;
	/**
	 * Keyed by zero-based position, and holds only the window loaded by the latest miss in
	 * getItem.
	 */
	private SparseArray<IndexEntry> cache = new SparseArray<IndexEntry>();
	private SQLiteIndex parent;
	private String imgName = null;
	
	/**
	 * Built lazily by getExamProgMap and reused until a caller asks for it to be cleared.
	 */
	private HashMap<Integer, ExamProg> examProgHashMap = null;
	
	/**
	 * Leaves myrowid at -1 and name null, so this index lists the top-level rows.
	 */
	public SQLiteIndex(String dbName, int catcode) {		
		this.dbName = dbName;
		this.catcode = catcode;
		parent = null;
	}
	
	public SQLiteIndex(String dbName, int rowid, int catcode, String name, boolean isalpha, String img, SQLiteIndex parent) {
		this.isalpha = isalpha;
		this.dbName = dbName;
		this.myrowid = rowid;
		this.name = name;
		this.catcode = catcode;
		this.parent = parent;
		this.imgName = img;
	}
	
	public void clearCache()
	{
		cache.clear();
	}

	@Override
	//note: sort_index is one-indexed in sqlite, the returned position is zero-indexed
	public int findEntry(String entry) {
		// Prefix match through LIKE with entry+"%"; the one-based sort_index is turned into a
		// position, e.g. sort_index 5 gives 4. Stays -1 when nothing matches or the query fails.
		int result = -1;
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(sqlDB==null) return result;
			String[] params = new String[]{""+myrowid, entry+"%"};
			Cursor c = sqlDB.rawQuery("SELECT * from catind where parent_id =? and text like ? limit 1", params);
			if(c.getCount() == 1)
			{
				c.moveToFirst();
				result = c.getInt(c.getColumnIndex("sort_index"))-1;
			}
			c.close();
		} catch(SQLiteException e) {
			Log.i("ub",e.getMessage());
		} finally {
			if(sqlDB!=null)sqlDB.close();
		}
		return result;
	}
	
	@Override
	public IndexEntry getEntryFromCode(int code) {
		// A placeholder entry is returned instead of null when no row has this code or the query
		// fails; when rows match, only the first is used.
		IndexEntry ie = new IndexEntry("null entry"); 
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(sqlDB==null) return ie;
			String[] params = new String[]{""+code};
			Cursor c = sqlDB.rawQuery("SELECT * from catind where code =?", params);
			if(c.getCount() > 0)
			{
				c.moveToFirst();
				// Not cached, so a lookup by code leaves the browsing window as it is.
				ie = constructIndexEntryFromDB(c, false);
			}
			c.close();
		} catch(SQLiteException e) {
			Log.i("ub",e.getMessage());
		} finally {
			if(sqlDB!=null)sqlDB.close();
		}
		return ie;
	}

	@Override 
	public IndexEntry glimpse(String entry) {
		IndexEntry ie = null;
		if(entry!=null) {
			// strip trailing non-alphanumeric characters
			while(entry.length() > 0 && !Character.isLetterOrDigit(entry.charAt(entry.length()-1))) {
				entry = entry.substring(0, entry.length()-1);
			}
			
			Log.i("ub",dbName+" glimpsing for entry: "+entry);
			// The text is tried as typed first, and the stemmed form only on a miss.
			int iPos = findEntry(entry);
			if(iPos==-1) //did not find entry, try stemming version
			{
				Stemmer s = new Stemmer(entry);
				String stemEntry = s.toString();
				iPos = findEntry(stemEntry);
			}
		
			if (iPos != -1) {
				// findEntry gives a zero-based position, the same key getItem uses, so this also
				// loads the cache window that starts at the match.
				ie = getItem(null,null,iPos);
			}
		}
		return ie;
	}

	@Override
	public int findEntries(Context ctx, ArrayList<ArrayList<IndexEntry>> resultSet, String entry, int limit, boolean glimpseFirst) {
		int found = 0;
		// An empty query returns 0 without adding any list to resultSet.
		if(entry.length()==0)
		{
			return found;
		}
		if(glimpseFirst)
		{
			SQLiteDatabase sqlDB = null;
			try{
				sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(sqlDB == null) return found;

			 
				ArrayList<IndexEntry> result1 = new ArrayList<IndexEntry>();
				resultSet.add(result1);
				
				// Exact text match among rows with a non-zero code; -1 tells the caller that an
				// exact hit was found, and it is then the single entry in the list just added.
				if(0<addEntriesToList(result1,null,sqlDB,"SELECT * from catind where code != 0 and text=? LIMIT 1",new String[]{entry},found,limit))
				{
					return -1;
				}
			} catch (SQLiteException e) {
				Log.i("ub",e.getLocalizedMessage());
			} finally {
				if(sqlDB!=null) sqlDB.close();
			}
		}

		// One set is passed to all three tiers below, so CategorySearchItem.addToResultSet can see
		// what earlier tiers added.
		HashSet<String>  alreadyAddedIndexEntries = new HashSet<String>();
		
		SQLiteDatabase sqlDB = null;
		Log.i("ub",dbName);
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(sqlDB == null) return found;
			resultSet.add(new ArrayList<IndexEntry>());
			resultSet.add(new ArrayList<IndexEntry>());
			resultSet.add(new ArrayList<IndexEntry>());
			// The self-join supplies the parent's text as parent_name; a row whose parent_id
			// matches no rowid is dropped by the join.
			String querystr = "SELECT a.*,b.text AS parent_name FROM catind a,catind b WHERE a.text LIKE ? AND a.parent_id=b.rowid LIMIT " + limit;

			// Three tiers, each run only while the limit is not yet reached: prefix ("cell%"
			// matches "cell wall"), word start after a space ("% cell%" matches "red cell"), then
			// any substring ("%cell%" matches "intracellular"). found is a running total, so limit
			// caps all tiers together.
			found = addEntriesToList(resultSet.get(0), alreadyAddedIndexEntries, sqlDB, querystr, new String[]{entry+"%"}, found, limit);
			if(found<limit) 
			{
				found = addEntriesToList(resultSet.get(1), alreadyAddedIndexEntries, sqlDB, querystr, new String[]{"% "+entry+"%"}, found, limit);
				if(found<limit) 
				{
					found = addEntriesToList(resultSet.get(2), alreadyAddedIndexEntries, sqlDB, querystr, new String[]{"%"+entry+"%"}, found, limit);
				}
			}
		} catch (SQLiteException e) {
			Log.i("ub",e.getLocalizedMessage());
		} finally {
			if(sqlDB!=null) sqlDB.close();
		}
		return found;
	}
	
	/**
	 * Takes the running total in found and returns it updated; it counts a row only when
	 * addToResultSet reports it added, and stops at the end of the cursor or once found reaches
	 * limit.
	 */
	private int addEntriesToList(ArrayList<IndexEntry> resultSet, HashSet<String> resultHashSet, SQLiteDatabase sqlDB, String querystr, String[] params, int found, int limit)
	{
		
		Cursor c = sqlDB.rawQuery(querystr,params);
		while(c.moveToNext() && found < limit) {
			IndexEntry ie = constructIndexEntryFromDB(c,false);
			boolean entryIsAdded = CategorySearchItem.addToResultSet(resultSet,ie,resultHashSet);
			if(entryIsAdded)
				found++;
		}
		c.close();
		return found;
		
	}

	@Override
	public int getCurrent() {
		return current;
	}

	@Override
	public IndexEntry getItem(Context ctx, ContentCategory cc, int number) {
		// On a miss the cache is emptied and refilled with up to CACHE_SIZE rows starting at this
		// position; e.g. number 45 queries sort_index >= 46 and fills positions 45 to 64 where
		// those rows exist. Returns null when no row has this position.
		IndexEntry ie = cache.get(number);
		if(ie == null)
		{
			cache.clear();
			//Any of the things in this call can throw a SQLiteException
			SQLiteDatabase sqlDB = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(sqlDB==null) return ie;
				String[] params = new String[]{""+myrowid,""+(number+1)};
				Cursor c = sqlDB.rawQuery("SELECT * from catind where parent_id = ? and sort_index >= ? limit "+CACHE_SIZE, params);
				while(c.moveToNext())
				{
					//getting this IE will cache the entries as well.
					ie = constructIndexEntryFromDB(c,true);
				}
				c.close();
			} catch(SQLiteException e) {
				Log.i("ub",e.getMessage());
			} finally {
				if(sqlDB!=null) sqlDB.close();
			}
			//try and get it again
			ie = cache.get(number);
		}
		return ie;
	}
	
	private IndexEntry constructIndexEntryFromDB(Cursor c, boolean addToCache)
	{
		// Required columns are read with getColumnIndex; image, a and type use
		// getColumnIndexOrThrow so a table without them falls back to "", null and 1.
		int rowid = c.getInt(c.getColumnIndex("rowid"));
		int code = c.getInt(c.getColumnIndex("code"));
		int page = c.getInt(c.getColumnIndex("page"));
		int sort_index = c.getInt(c.getColumnIndex("sort_index"))-1;
		boolean isalphaorder = false;
		if(c.getInt(c.getColumnIndex("order_alpha")) == 1) isalphaorder = true;
		String text = c.getString(c.getColumnIndex("text"));
		String imgName = "";
		try {
			imgName = c.getString(c.getColumnIndexOrThrow("image"));
		} catch (IllegalArgumentException ex) {
            imgName = "";
		}
		String anchor = null;
		try {
			// An empty or NULL anchor is stored as null, so callers only have to test for null.
			if("".equals(c.getString(c.getColumnIndexOrThrow("a")))) {
				anchor = null;
			} else {
				anchor = c.getString(c.getColumnIndexOrThrow("a"));
			}
		} catch (IllegalArgumentException ex) {
			anchor = null;
		}
		
		int type = 1;
		try {
			type = c.getInt(c.getColumnIndexOrThrow("type"));
		} catch (IllegalArgumentException ex) {
			type = 1;
		}
		
		// A code of 0 marks a row passed with its rowid in place of the code and its zero-based
		// sort_index in place of the page, and code==0 is passed as a flag.
		IndexEntry ie = new IndexEntry(text,(code==0)?rowid:code,(code==0)?sort_index:page,catcode,code==0,isalphaorder, imgName, null, anchor, type);
		// The key is the zero-based sort_index, the same number getItem looks up.
		if(addToCache) cache.put(sort_index, ie);
		return ie;
	}

	@Override
	public HashMap<Integer, ExamProg> getExamProgMap(Context ctx, ContentCategory cc, boolean clearExistingMap) {
		// Non-exam categories get null and no map is built or kept.
		if(!cc.getIsExamsCat(ctx)) {
			return null;
		}
		
		if(clearExistingMap) {
			examProgHashMap = null;
		}
		
		if(examProgHashMap == null) {
			
			//map not cached, create now
			examProgHashMap = new HashMap<Integer, ExamProg>();
			
			SQLiteDatabase sqlDB = null;
			Cursor c = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// Each row of table ts supplies one exam id; progress comes from ExamProgressDB,
				// not from this file.
				c = sqlDB.query("ts", new String[]{"*"}, null, null, null, null, null);
				if(c.getCount() > 0) {
					while(c.moveToNext()) {
						int examId = c.getInt(c.getColumnIndexOrThrow("id"));
						Exam ex = cc.getExam(ctx, examId);
						
						ExamProgressDB db = ExamProgressDB.getDB(ctx);
						int studySessionId = db.getExamSession(ex.getUTID(), "study", false);
						int testTakingSessionId = db.getExamSession(ex.getUTID(), "test", false);
						
						int numStudyCompleted = db.getNumQuestionsAnswered(ex.getUTID(), studySessionId, "study");
						int numTestCompleted = db.getNumQuestionsAnswered(ex.getUTID(), testTakingSessionId, "test");
						// Percent of questions answered, e.g. 15 of 60 gives 25.0; an exam with no
						// questions gets 0 instead of a float division by zero.
						float studyPercF = ex.getNumQuestions() == 0 ? 0 : ((numStudyCompleted * 100f) / (float)ex.getNumQuestions());
						float testPercF = ex.getNumQuestions() == 0 ? 0 : ((numTestCompleted * 100f) / (float)ex.getNumQuestions());
						ExamProg ep = new ExamProg(studyPercF, testPercF);
						examProgHashMap.put(examId, ep);
					}
				}
			} catch(SQLiteException e) {
				Log.i("ub",e.getMessage());
			} finally {
				if(c!=null) c.close();
				if(sqlDB!=null) sqlDB.close();
			}
		}
		
		return examProgHashMap;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public Index getParent() {
		return parent;
	}
	
	@Override
	public int getSize() {
		// On failure size stays -1, so -1 is returned and the count is tried again on the next
		// call.
		if(size == -1) {
			int result = -1;
			SQLiteDatabase sqlDB = null;
			try {
				sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(sqlDB==null) return result;
				String[] params = new String[]{""+myrowid};
				Cursor c = sqlDB.rawQuery("SELECT count(*) as size from catind where parent_id = ?", params);
				if(c.getCount() == 1) {
					c.moveToFirst();
					size = c.getInt(c.getColumnIndex("size"));
				}
				c.close();
			} catch(SQLiteException e) {
				Log.i("ub",e.getMessage());
			} finally {
				if(sqlDB!=null) sqlDB.close();
			}
		}
		return size;
	}

	@Override
	public Index getSubIndex(IndexEntry ie, int tagNumber) {
		// The opened entry's page is recorded in current before the child index, which uses the
		// entry's id as its rowid, is made.
		current = ie.getPage();
		return new SQLiteIndex(dbName, ie.getId(), catcode, ie.getName(), ie.isAlpha(), ie.getImageName(), this);
	}

	@Override
	public boolean hasParent() {
		return parent!=null;
	}

	@Override
	public boolean isInteraction() {
		return false;
	}

	@Override
	public Vector<DrugInteraction> runInteractions(HashSet<IndexEntry> ids) {
		return null;
	}
	
	/**
	 * Each top-level row adds one SQLiteIndex and one IndexNode, appended to the two vectors in
	 * the same order, so item i in each stands for the same tab. Returns how many were added;
	 * these indexes have no parent.
	 */
	static public int getTabs(String dbname, int catcode, Vector<IndexNode> maintabs, Vector<Index> indexes) {
		int nTabs = 0;
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbname, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(sqlDB == null) return nTabs;
			String[] params = new String[]{};
			Cursor c = sqlDB.rawQuery("SELECT * from catind where parent_id=-1", params);
			while(c.moveToNext()) {
				int rowid = c.getInt(c.getColumnIndex("rowid"));
				String text = c.getString(c.getColumnIndex("text"));
				int code = c.getInt(c.getColumnIndex("code"));
				boolean isAlphaOrder = false;
				if(c.getInt(c.getColumnIndex("order_alpha")) == 1) {
					isAlphaOrder = true;
				}
				
				String imgName = null;
				try {
					imgName = c.getString(c.getColumnIndexOrThrow("image"));
				} catch (IllegalArgumentException ex) {
		            imgName = null;
				}
				
				SQLiteIndex sqli = new SQLiteIndex(dbname, rowid, catcode, text, isAlphaOrder, imgName, null);
				indexes.add(sqli);
				nTabs++;
				// A code of zero or less gives a node without a code.
				IndexNode tab = (code <= 0) ? new IndexNode(text) : new IndexNode(text, code);
				maintabs.add(tab);
			}
			c.close();
		}
		catch(SQLiteException e) {
			Log.i("ub",e.getMessage());
		} finally {
			if(sqlDB!=null) sqlDB.close();
		}
		return nTabs;
	}
	
	/**
	 * Reads table id instead of catind, using drugid as both rowid and code; every tab is
	 * alphabetical and has no image.
	 */
	static public int getInteractionTabs(String dbname, int catcode, Vector<IndexNode> maintabs, Vector<Index> indexes) {
		int nTabs = 0;
		SQLiteDatabase sqlDB = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbname, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if(sqlDB == null) return nTabs;
			String[] params = new String[]{};
			Cursor c = sqlDB.rawQuery("SELECT * from id", params);
			while(c.moveToNext()) {
				int rowid = c.getInt(c.getColumnIndex("drugid"));
				String text = c.getString(c.getColumnIndex("name"));
				int code = c.getInt(c.getColumnIndex("drugid"));
				boolean isAlphaOrder = true;
				
				String imgName = null;
				
				SQLiteIndex sqli = new SQLiteIndex(dbname, rowid, catcode, text, isAlphaOrder, imgName, null);
				indexes.add(sqli);
				nTabs++;
				IndexNode tab = (code <= 0) ? new IndexNode(text) : new IndexNode(text, code);
				maintabs.add(tab);
			}
			c.close();
		}
		catch(SQLiteException e) {
			Log.i("ub",e.getMessage());
		} finally {
			if(sqlDB!=null)sqlDB.close();
		}
		return nTabs;
	}

	@Override
	public int getCurPosition() {
		// always zero
		return 0;
	}

	@Override
	// returns sections in the form of a string: section_name,sort_index,section_name,sort_index,.....
	public String getSectionData(ArrayList<IndexSection> sections) {
		SQLiteDatabase sqlDB = null;
		String res = "";
		try {
			sqlDB = SQLiteDatabase.openDatabase(dbName, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			String[] params = new String[]{};
			Cursor c = sqlDB.rawQuery("SELECT sort_index, label FROM sections WHERE parent_id=" + myrowid, params);
			int nPos = 0;
			while(c.moveToNext()) {
				int sortIndex = c.getInt(c.getColumnIndex("sort_index")) - 1;
				IndexSection s = new IndexSection(c.getString(c.getColumnIndex("label")), sortIndex);
				
				sections.add(nPos++, s);
				res += s.name + "," + sortIndex + ",";
			}
			c.close();
		} catch(SQLiteException e) {
			Log.i("ub",e.getMessage());
		} finally {
			if(sqlDB!=null) sqlDB.close();
		}
		return res;
	}

	@Override
	public String getImageName() {
		return imgName ;
	}

	@Override
	public int getCatCode() {
		return catcode;
	}
	
	@Override
	public boolean isAlphabetical()
	{
		return isalpha;
	}

	@Override
	public void setCurPosition(int curPosIn) {
		Log.i("ub", "WHY AM I HERE?");
	}
}
