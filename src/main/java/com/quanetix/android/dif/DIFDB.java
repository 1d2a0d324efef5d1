/*
 * Serves drug searches and interaction checks from a SQLite file stored under a per-creator data
 * directory. The file maps drug names to numeric ids and holds pairwise interaction,
 * additive-effect and severity rows. Each query method opens its own handle through
 * openOrCreateDB, runs raw queries with bound arguments, and closes the cursor and handle in a
 * finally block, so no connection is held between calls. Interaction results get extra class and
 * generic name lookups, and several methods read the DIFSelectedDB singleton of selected drugs.
 * The static getBannerData and getEffectsDupesData methods combine these lookups and post counts
 * to a Handler in a Bundle.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DIFDB {
	/**
	 * Created lazily by getInstance and shared for the whole process; it holds the application
	 * context, not an activity.
	 */
	private static DIFDB instance = null;
	public static volatile boolean waitingOnThread = false;
	/**
	 * A per-instance DIFSelectedDB built with its no-argument constructor and read only by
	 * getGenericName; other methods use DIFSelectedDB.getInstance instead.
	 */
	private DIFSelectedDB selectedDB = new DIFSelectedDB();
	/**
	 * Holds the result of the last getBannerData run: selected drug names found in no interaction,
	 * duplicate or additive effect. Each run clears it and then replaces it.
	 */
	public static ArrayList<DrugInteractionItem> noInteractions = new ArrayList<DrugInteractionItem>();
	/**
	 * Column flag in the id table: 1 marks a drug-class row and 0 marks a single drug row, as the
	 * queries below use it.
	 */
	private final String columnClass = "class";
	
	private Context context;
	private static final String DBNAME = "602.db";
	private static final String TAG = "DIFDB";
	
	// tables -> intr(drug interactions), id(drug ids to generic), iad(additive effects) iae(additive effects), se(severities)
	public enum Columns{
		drugid1, drugid2, code, severity, // intr
		name, drugid, generic, // id
		effectid, singleeffect, effect, // iae
		text }// se
	public enum Tables{ intr, id, iad, iae, se }
	
	/**
	 * Leaves context null, so openOrCreateDB cannot build the path and returns null; every query
	 * method then returns its empty default.
	 */
	public DIFDB(){}
	
	public DIFDB(Context c){
		this.context = c;
	}
	
	/**
	 * Stores the application context rather than the caller's, so the singleton keeps no Activity
	 * alive; on later calls the argument is ignored.
	 */
	public static DIFDB getInstance(Context context){
		if(instance == null){
			instance = new DIFDB(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public String getDBName(){
		return DBNAME;
	}
	
	/**
	 * Builds the path from the base data directory resource and the creator id, then appends
	 * DBNAME. MODE_NO_LOCALIZED_COLLATORS skips creating the locale collator. Any exception gives
	 * null, and every caller checks for null before querying. A missing file is created empty, so
	 * later queries find no tables; their SQLiteException is logged.
	 */
	private SQLiteDatabase openOrCreateDB(){
		SQLiteDatabase sqlDB = null;
		try{
			String baseDataDir = context.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(context);
			String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) +
					DBNAME;
			sqlDB = context.openOrCreateDatabase(sqlDBPath, Context.MODE_NO_LOCALIZED_COLLATORS, null); 
		}catch(Exception e){
			// do nothing, sqlDB is null
		}
		
		return sqlDB;
	}
	
	/**
	 * Uses the same path as openOrCreateDB; a failure is only logged.
	 */
	public void deleteDataBase(){
		try{
			String baseDataDir = context.getString(R.string.base_data_dir);
			String crId = PropsLoader.getCreatorId(context);
			String sqlDBPath = UBActivity.getDataDir(baseDataDir, crId) +
					DBNAME;
			context.deleteDatabase(sqlDBPath);
		}catch(Exception e){
			Log.i(TAG, e.getMessage());
		}
	}
	
	/**
	 * Counts every row of the id table, class rows and repeated names included, so this is a row
	 * count, not a count of distinct drugs. It returns 0 when the database can't be opened or the
	 * query fails.
	 */
	public int size(){
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		int size = 0;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return size;
			}
			String[] args = {};
			c = sqlDB.rawQuery("SELECT COUNT(*) AS size FROM " + Tables.id.name(), args);
			if(c.moveToFirst()){
				size = c.getInt(c.getColumnIndex("size"));
			}
			
			c.close();
			sqlDB.close();
		}catch(SQLiteException e){
			Log.i(TAG, e.getMessage());
		}finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return size;
	}
	
	/**
	 * The context parameter is only passed on to getDBCursorEntry, which ignores it. Class rows
	 * are filtered out and rows are grouped by name, so each name appears once. The list is sorted
	 * without regard to ASCII case. With GROUP BY and no aggregate, SQLite takes drugid from one
	 * arbitrary row of each name group.
	 */
	public ArrayList<Drug> getAllDrugs(Context context){
		ArrayList<Drug> allDrugs = new ArrayList<Drug>();
		
		SQLiteDatabase sqlDB = openOrCreateDB();
		
		String classFalse = "0"; // not a class just drug
		if(sqlDB != null){
			Cursor c = null;
			try{
				// The class=0 condition is written into the selection with no bound argument, and
				// the ORDER BY ignores ASCII case.
				c = sqlDB.query(Tables.id.name(), new String[]{"*"},
						columnClass + "=" + classFalse, null, Columns.name.name(), null,
						Columns.name.name() + " COLLATE NOCASE");
				
				while(c.moveToNext()) {
					Drug drug = getDBCursorEntry(context, c);
					if(drug != null){
						allDrugs.add(drug);
					}
				}
				
				c.close();
			}catch(SQLException e){
				Log.e(TAG, "Exception on query - " + e.toString());
			}finally{
				if(c != null)c.close();
				if(sqlDB != null)sqlDB.close();
			}
			sqlDB.close();
		}
		return allDrugs;
	}

	/**
	 * Reads only name and drugid from the current row; context is not used, and the third Drug
	 * argument is always empty here.
	 */
	private static Drug getDBCursorEntry(Context context, Cursor c) {
		String name = c.getString(c.getColumnIndex(Columns.name.name()));
		int drugid = c.getInt(c.getColumnIndex(Columns.drugid.name()));
		return new Drug(drugid, name, "");
	}
	
	/**
	 * Returns drug rows (class 0) in three passes: exact name, then names starting with the text,
	 * then names containing it, each sorted without regard to case. searchDrugsDupes records names
	 * already added so later passes skip them, which puts exact matches first. Example: search
	 * ator over ator, atorvastatin and xatorb gives ator from pass one, atorvastatin from pass two
	 * and xatorb from pass three.
	 */
	public ArrayList<Drug> searchDrugs(String search){
		ArrayList<Drug> searchDrugs = new ArrayList<Drug>();
		ArrayList<String> searchDrugsDupes = new ArrayList<String>();
		
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return searchDrugs;
			}
			// String.valueOf turns a null search into the text null, and the LIKE passes below do
			// the same through string concatenation.
			String[] args = {String.valueOf(search)};
			// The = comparison is case-sensitive in SQLite, while the LIKE passes ignore ASCII
			// case, so a differently cased exact name first appears in pass two.
			c = sqlDB.rawQuery("SELECT * FROM " + Tables.id.name() + " WHERE " +
					Columns.name.name() + " = ? AND class = 0 GROUP BY " + Columns.name.name() +
					" ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC", args);
			while(c.moveToNext()){
				searchDrugs.add(new Drug( 
						c.getInt(c.getColumnIndex(Columns.drugid.name())),
						c.getString(c.getColumnIndex(Columns.name.name())),
						""));
				searchDrugsDupes.add(c.getString(c.getColumnIndex(Columns.name.name())));
			}
			
			c.close();
			/*
			 * Search LIKE start of the results
			 */
			args = new String[]{search + "%"};
			c = sqlDB.rawQuery("SELECT * FROM " + Tables.id.name() + " WHERE " +
					Columns.name.name() + " LIKE ? AND class = 0 GROUP BY " + Columns.name.name() +
					" ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC", args);
			while(c.moveToNext()){
				// A name added by an earlier pass is skipped. The check uses String.contains on
				// the list, so it is exact and case-sensitive, matching the spelling stored in the
				// database.
				if(!searchDrugsDupes.contains(c.getString(c.getColumnIndex(Columns.name.name())))) {
					searchDrugs.add(new Drug(c.getInt(c.getColumnIndex(Columns.drugid.name())),
							c.getString(c.getColumnIndex(Columns.name.name())),
							""));
				}
				searchDrugsDupes.add(c.getString(c.getColumnIndex(Columns.name.name())));
			}
			
			c.close();
			/*
			 * Search LIKE anywhere
			 */
			args = new String[]{"%" + search + "%"};
			c = sqlDB.rawQuery("SELECT * FROM " + Tables.id.name() + " WHERE " +
					Columns.name.name() + " LIKE ? AND class = 0 GROUP BY " + Columns.name.name() +
					" ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC", args);
			while(c.moveToNext()){
				if(!searchDrugsDupes.contains(c.getString(c.getColumnIndex(Columns.name.name())))) {
					searchDrugs.add(new Drug(c.getInt(c.getColumnIndex(Columns.drugid.name())),
							c.getString(c.getColumnIndex(Columns.name.name())),
							""));
				}
				searchDrugsDupes.add(c.getString(c.getColumnIndex(Columns.name.name())));
			}
			
			c.close();
		}catch(SQLiteException e){
			Log.i(TAG, e.getMessage());
		}finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return searchDrugs;
	}
	
	/**
	 * Unlike searchDrugs and getAllDrugs, it has no class filter, so class rows are listed with
	 * drugs, one entry per name.
	 */
	public ArrayList<Drug> clearSearch(){
		ArrayList<Drug> clearDrugs = new ArrayList<Drug>();
		
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		try{
			sqlDB = openOrCreateDB(); 
			if(sqlDB == null){
				return clearDrugs;
			}
			String[] args = {}; 
			c = sqlDB.rawQuery("SELECT * FROM " + Tables.id.name() +
					" GROUP BY " + Columns.name.name() +
					" ORDER BY " + Columns.name.name() + " COLLATE NOCASE ASC", args);
			while(c.moveToNext()){
				clearDrugs.add(new Drug( 
						c.getInt(c.getColumnIndex(Columns.drugid.name())),
						c.getString(c.getColumnIndex(Columns.name.name())),
						""));
			}
			
			c.close();
		}catch(SQLiteException e){
			Log.i(TAG, e.getMessage());
		}finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return clearDrugs;
	}
	
	/**
	 * Finds interaction rows whose drugid1 and drugid2 are both among the selected ids, so only
	 * pairs inside the selection come back. Each row is expanded to every pair of selected Drug
	 * items holding those ids and given class names. It then goes through sdb.setGenerics, which
	 * returns a list. Items with differing generics go through checkDuplicateAndAdd, and
	 * removeDuplicates drops equal items at the end.
	 */
	public ArrayList<DrugInteractionItem> getInteractions(ArrayList<String> drugids, HashMap<String, Drug> drugItems){
		ArrayList<String> argsList = new ArrayList<String>();
		String[] drugCodes = drugids.toArray(new String[drugids.size()]);
		ArrayList<DrugInteractionItem> result = new ArrayList<DrugInteractionItem>();
		StringBuilder druga = new StringBuilder();
		StringBuilder drugb = new StringBuilder();
		
		DIFSelectedDB sdb = DIFSelectedDB.getInstance(context);
		// Builds drugid1 = ? OR drugid1 = ? and the same for drugid2, one placeholder per id.
		// Example: ids [10, 20] give (drugid1 = ? OR drugid1 = ?) AND (drugid2 = ? OR drugid2 =
		// ?). An empty list leaves empty parentheses, which SQLite rejects; the exception is
		// logged and an empty list returned.
		for(int i=0; i<drugCodes.length; i++){
			druga.append("drugid1 = ?");
			drugb.append("drugid2 = ?");
			if(i != drugCodes.length-1){
				druga.append(" OR ");
				drugb.append(" OR ");
			}
		}
		// The ids are bound twice, first for the drugid1 placeholders and then for the drugid2
		// ones, so args has 2n entries in placeholder order. Example: [10, 20] becomes [10, 20,
		// 10, 20].
		for(int i=0; i<drugCodes.length; i++){
			argsList.add(drugCodes[i]); 
		}
		for(int i=drugCodes.length; i<drugCodes.length*2; i++){
			argsList.add(drugCodes[i-drugCodes.length]);
		}
		String[] args = new String[argsList.size()];
		args = argsList.toArray(args);
		
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return result;
			}
			String query = "SELECT * FROM " + Tables.intr.name() + " WHERE (" + druga.toString() + ") AND (" + drugb.toString() + ")";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				int drugId1 = c.getInt(c.getColumnIndex(Columns.drugid1.name()));
				int drugId2 = c.getInt(c.getColumnIndex(Columns.drugid2.name()));
				int code = c.getInt(c.getColumnIndex(Columns.code.name()));
				String severity = c.getString(c.getColumnIndex(Columns.severity.name()));
				
				Integer drugInt1 = new Integer(drugId1);
				Integer drugInt2 = new Integer(drugId2);
				// Several selected Drug items can hold the same id, so one row can yield more than
				// one name pair.
				ArrayList<Drug> adrugs = getDrugItemsContain(drugItems, drugInt1);
				ArrayList<Drug> bdrugs = getDrugItemsContain(drugItems, drugInt2);
				for(int a=0; a<adrugs.size(); a++){
					for(int b=0; b<bdrugs.size(); b++){
						String drugnamea = adrugs.get(a).getName();
						String drugnameb = bdrugs.get(b).getName();
					
						DrugInteractionItem dii = new DrugInteractionItem(drugId1, drugId2, drugnamea, drugnameb, code, severity);
						
						// Class names are looked up on the handle already open here instead of
						// opening another one.
						dii.setDrugAClass(getClassNameByDrugId(dii.getDrugA(), sqlDB));
						dii.setDrugBClass(getClassNameByDrugId(dii.getDrugB(), sqlDB));
						ArrayList<DrugInteractionItem> interactions = sdb.setGenerics(dii);
						
						for(int i=0; i<interactions.size(); i++){
							DrugInteractionItem inter = interactions.get(i);
							// Items whose two sides share one generic name are left out.
							if(!inter.sameGeneric()){
								checkDuplicateAndAdd(result, inter);
							}
						}
						
						// Orders dii so that its A generic sorts before its B generic, using
						// String.compareTo, which is case-sensitive.
						if(dii.getDrugbGeneric().compareTo(dii.getDrugaGeneric()) < 0){
							dii.flipDrugs();
						}
					}
				}
			}
		} catch(SQLiteException sql){
			Log.e(TAG, "getInteractions()-> " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		// Keeps the first of any items that are equal under DrugInteractionItem.equals.
		result = removeDuplicates(result);
		
		return result;
	}
	
/**
 * Unlike getInteractions, it matches rows where either side is one of the drug's ids, so every
 * partner is listed. Each row is turned so that drug A is the given drug. Drug A's generic comes
 * from getGenericDrugs, and class names are cached per id in classCache across rows. After the
 * handle is closed, setGenericsOrClassesB fills in drug B's generic or class name.
 */
public ArrayList<DrugInteractionItem> getInteractionsForSingleDrug(ArrayList<String> drugids, String name){
		
		ArrayList<String> argsList = new ArrayList<String>();
		String[] drugCodes = drugids.toArray(new String[drugids.size()]);
		ArrayList<DrugInteractionItem> result = new ArrayList<DrugInteractionItem>();
		StringBuilder druga = new StringBuilder();
		StringBuilder drugb = new StringBuilder();
		
		// Runs before this method opens its own handle; getGenericDrugs opens and closes a
		// separate one.
		HashMap<Integer, String> generics = getGenericDrugs(drugids, name);
		HashMap<Integer, String> classCache = new HashMap<Integer, String>();

		for(int i=0; i<drugCodes.length; i++){
			druga.append("drugid1 = ?");
			drugb.append("drugid2 = ?");
			if(i != drugCodes.length-1){
				druga.append(" OR ");
				drugb.append(" OR ");
			}
		}
		for(int i=0; i<drugCodes.length; i++){
			argsList.add(drugCodes[i]); 
		}
		for(int i=drugCodes.length; i<drugCodes.length*2; i++){
			argsList.add(drugCodes[i-drugCodes.length]);
		}
		String[] args = new String[argsList.size()];
		args = argsList.toArray(args);
		
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return result;
			}
			String query = "SELECT * FROM " + Tables.intr.name() + " WHERE (" + druga.toString() + ") OR (" + drugb.toString() + ")";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				int drugId1 = c.getInt(c.getColumnIndex(Columns.drugid1.name()));
				int drugId2 = c.getInt(c.getColumnIndex(Columns.drugid2.name()));
				int code = c.getInt(c.getColumnIndex(Columns.code.name()));
				String severity = c.getString(c.getColumnIndex(Columns.severity.name()));
				
				// drugids holds strings, so the int is turned into text before the membership
				// check. When both sides are in drugids, drugid1 stays as A. Example: drugids [5]
				// and row (9, 5) take the else branch and give A=5, B=9.
				if(drugids.contains(drugId1 + "")) {
					// Drug B's name is left empty; only its generic is filled in later.
					DrugInteractionItem dii = new DrugInteractionItem(drugId1, drugId2, name, "", code, severity);
					dii.setDrugaGeneric(generics.get(drugId1));
					findAndSetDrugClassNames(classCache, dii, sqlDB);
					result.add(dii);
				}else{
					DrugInteractionItem dii = new DrugInteractionItem(drugId2, drugId1, name, "", code, severity);
					dii.setDrugaGeneric(generics.get(drugId2));
					findAndSetDrugClassNames(classCache, dii, sqlDB);
					result.add(dii);
				}
			}
		} catch(SQLiteException sql){
			Log.e(TAG, "getInteractionsForSingleDrug()-> " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		setGenericsOrClassesB(result);
		
		return result;
	}
	
	/**
	 * Remembers getClassNameByDrugId results per id, empty results included, so each distinct id
	 * costs one query across all rows.
	 */
	private void findAndSetDrugClassNames(HashMap<Integer, String> classCache,
			DrugInteractionItem dii, SQLiteDatabase sqlDB) {
		if(classCache.containsKey(dii.getDrugA())){
			dii.setDrugAClass(classCache.get(dii.getDrugA()));
		} else{
			String drugClass = getClassNameByDrugId(dii.getDrugA(), sqlDB);
			dii.setDrugAClass(drugClass);
			classCache.put(dii.getDrugA(), drugClass);
		}
		
		if(classCache.containsKey(dii.getDrugB())){
			dii.setDrugBClass(classCache.get(dii.getDrugB()));
		} else{
			String drugClass = getClassNameByDrugId(dii.getDrugB(), sqlDB);
			dii.setDrugBClass(drugClass);
			classCache.put(dii.getDrugB(), drugClass);
		}
		
	}

	/**
	 * Returns the name of the last generic=1 row with the drug's id in cursor order, or empty when
	 * there is none. Unlike getGenericName, it doesn't consult DIFSelectedDB.
	 */
	public String getGenericNameDupe(Drug drug){
		String genericName = "";
		String[] args = {drug.getId() + ""};
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return genericName;
			}
			String query = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + "=? AND " + Columns.generic.name() + "=1";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				genericName = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getGenericNameDupe() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return genericName;
	}
	
	/**
	 * Joins the id table with itself three times. Alias id finds rows with the drug's name, i
	 * finds generic rows sharing their drugid, and ids keeps only generic names that also appear
	 * under the drug's own id. Example: the name has drugid 7 and there is a generic row (g, 7);
	 * if a row (g, drug.getId()) exists, g is a candidate. Candidates where
	 * selectedDB.genericExists is true are skipped, and the last remaining candidate wins.
	 */
	public String getGenericName(Drug drug){
		String genericName = "";
		String[] args = {drug.getName(), drug.getId() + ""};
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return genericName;
			}
			String query = "select ids.name from " + Tables.id.name() + " as id, " + Tables.id.name() + " as i, " + Tables.id.name() + " as ids " +
				"where id." + Columns.name.name() + "=? and i." + Columns.generic.name() + "=1 and i." + Columns.drugid.name() + "=id." + Columns.drugid.name() +" and "
				+ "ids.name=i." + Columns.name.name() + " and ids." + Columns.drugid.name() + "=?";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				String tempName = c.getString(c.getColumnIndex(Columns.name.name()));
				if(!selectedDB.genericExists(drug, tempName)){
					genericName = c.getString(c.getColumnIndex(Columns.name.name()));
				}
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getGenericName() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return genericName;
	}
	
	/**
	 * Returns the name of a class=1 row sharing the drug's id, the last one when there are
	 * several, or empty.
	 */
	public String getClassName(Drug drug){
		String className = "";
		String[] args = {drug.getId() + ""};
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return className;
			}
			String query = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + "=? AND " + columnClass + "=1";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				className = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getClassName() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return className;
	}
	
	/**
	 * Works on the caller's open handle and closes only its cursor; the caller owns the database
	 * and closes it.
	 */
	private String getClassNameByDrugId(int drugId, SQLiteDatabase sqlDB){
		String className = "";
		String[] args = {drugId + ""};
		Cursor c = null;
		try{
			if(sqlDB == null){
				return className;
			}
			String query = "SELECT " + Columns.name.name() + " FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + "=? AND " + columnClass + "=1";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				className = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch(SQLiteException sqle){
			Log.i(TAG, "DIFDB.getClassNameByDrugId() - " + sqle.getMessage());
		} finally{
			if(c != null)c.close();
		}
		return className;
	}
	
	/**
	 * Joins the iad rows for the given ids with the generic id row, which gives the name, and the
	 * iae row, which gives the effect texts. Rows are grouped by effectid into one EffectItem that
	 * collects each drug. Only items whose size() is above 1 are returned, in HashMap order, and
	 * isSingleEffect is stored on each new item.
	 */
	public ArrayList<EffectItem> getAdditiveEffects(ArrayList<String> drugIds, boolean isSingleEffect){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		ArrayList<EffectItem> finalResult = new ArrayList<EffectItem>();
		HashMap<Integer, EffectItem> result = new HashMap<Integer, EffectItem>();
		StringBuilder drugIdClauses = new StringBuilder();
		// An empty drugIds list leaves AND () in the query; SQLite rejects it, the exception is
		// logged and an empty list returned.
		for(int i=0; i<drugIds.size(); i++){
			drugIdClauses.append("e.drugid = ?");
			if(i != drugIds.size()-1){
				drugIdClauses.append(" OR ");
			}
		}
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return finalResult;
			}
			String query = "SELECT e.effectid, e.drugid, d.name, ef.singleeffect, ef.effect " +
							"FROM " + Tables.iad.name() + " AS e, " + Tables.id.name() + " AS d, " + Tables.iae.name() + " ef " +
							"WHERE d." + Columns.drugid.name() + "=e." + Columns.drugid.name() + " AND d." + Columns.generic.name() + "=1 AND ef." + Columns.effectid.name() + "=e." + Columns.effectid.name() + " AND (" + drugIdClauses.toString() + ")";
			
			// create argument list
			ArrayList<String> argsList = new ArrayList<String>();
			for(int i=0; i<drugIds.size(); i++){
				argsList.add(drugIds.get(i));
			}
			String[] args = new String[argsList.size()];
			args = argsList.toArray(args);
			
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				String drugid = c.getString(c.getColumnIndex("drugid"));
				String effectid = c.getString(c.getColumnIndex("effectid"));
				Integer effectidInt = new Integer(effectid);
				String name = c.getString(c.getColumnIndex("name"));
				String singleEffect = c.getString(c.getColumnIndex("singleeffect"));
				String effect = c.getString(c.getColumnIndex("effect"));
				
				// A failure while building or merging one row's item is logged and only that row
				// is skipped.
				try{
					if(result.containsKey(effectidInt)){
						result.get(effectidInt).addDrug(new Integer(drugid), name);
					} else{
						EffectItem item = new EffectItem(effectidInt, singleEffect, effect, new Integer(drugid), name);
						item.setIsSingleEffect(isSingleEffect);
						result.put(effectidInt, item);
					}
				} catch(Exception e) {
					Log.e(TAG, "Error putting EffectItem into result -> " + e.getMessage());
				}
			}
			
			c.close();
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getAdditiveEffects() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		for(EffectItem item : result.values()){
			if(item.size() > 1){
				finalResult.add(item);
			}
		}
		
		return finalResult;
	}
	
	/**
	 * Scans every selected item with Drug.contains, because one item can hold several ids.
	 */
	private static ArrayList<Drug> getDrugItemsContain(HashMap<String, Drug> drugItems, Integer drugInt){
		ArrayList<Drug> result = new ArrayList<Drug>();
		
		for(Drug item : drugItems.values()){
			if(item.contains(drugInt)){
				result.add(item);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the text for a severity code from se, or empty when the code is missing; with
	 * several rows the last one wins.
	 */
	public String getSeverityText(String severity){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		String severityText = "";
		String[] args = {severity};
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return severityText;
			}
			String query = "SELECT * FROM " + Tables.se.name() + " WHERE " + Columns.severity.name() + "=?";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				severityText = c.getString(c.getColumnIndex(Columns.text.name()));
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getSeverityText() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return severityText;
	}
	
	/**
	 * Collects the drugid of every id row with exactly this name, class rows included, as strings
	 * in the form the interaction queries bind.
	 */
	public ArrayList<String> getAllDrugCodesByName(Drug drug){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		String[] args = {drug.getName()};
		ArrayList<String> result = new ArrayList<String>();
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return result;
			}
			String query = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + "=?";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				int drugid = c.getInt(c.getColumnIndex(Columns.drugid.name()));
				result.add(drugid + "");
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getAllDrugCodesByName() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return result;
	}
	
	/**
	 * Adds one Drug to the selected store for each row with this name, so a name mapped to several
	 * ids is added once per id.
	 */
	public void addToSelectedDrugsByName(Drug drug){
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(context);
		String[] args = {drug.getName()};
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return;
			}
			String query = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + "=?";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				selectedDB.addDrug(getDBCursorEntry(context, c));
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getGenericName() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
	}
	
	/**
	 * Groups the selected Drug items by generic name when more than one item contains the same id.
	 * For each id the generic name is looked up from the first item that contains it. A failed
	 * parse leaves realId at its previous value.
	 */
	public ArrayList<DuplicateDrugsItem> getDuplicates(ArrayList<String> drugIds, HashMap<String, Drug> drugItems){
		HashMap<String, DuplicateDrugsItem> duplicates = new HashMap<String, DuplicateDrugsItem>();
		
		int realId = 0;
		// Entries are keyed by generic name, so different ids whose items share a generic fold
		// into one DuplicateDrugsItem.
		for(String id : drugIds){
			String genericName = "";
			try{
				realId = Integer.parseInt(id);
			} catch (NumberFormatException nfe){
				Log.e(TAG, "DIFDB.getDuplicates() - number format id -> " + nfe.getMessage());
			}
			HashSet<Drug> currentList = new HashSet<Drug>();
			for(Drug item : drugItems.values()) {
				if(item.contains(realId)){
					// Only the first matching item's name is used for the generic lookup, and each
					// lookup opens the database.
					if(genericName.equals("")){
						genericName = getGenericNameByDrugName(item.getName());
					}
					currentList.add(item); // add drug item to list
				}
			}
			
			// An id held by only one selected item is not a duplicate, and an empty generic name
			// also excludes the group.
			if(currentList.size() > 1 && !genericName.equals("")){ // > 1 because there must be multiple drugs
				for(Drug item : currentList){
					if(!duplicates.containsKey(genericName)){
						// The first item creates the entry with this realId; later items,
						// including those under other ids, only add their names. HashSet order
						// decides which name comes first.
						duplicates.put(genericName, new DuplicateDrugsItem(realId, genericName, item.getName()));
					} else{
						DuplicateDrugsItem dditem = duplicates.get(genericName);
						dditem.addDrug(item.getName());
					}
				}
			}
		}
		
		ArrayList<DuplicateDrugsItem> result = new ArrayList<DuplicateDrugsItem>();
		result.addAll(duplicates.values());
		
		return result;
	}
	
	/**
	 * Runs the same three-way self-join as getGenericName once per id, where the unaliased table
	 * is referred to as id. Each matched id maps to the generic name, last row winning. Ids with
	 * no match are absent, so callers get null from get.
	 */
	private HashMap<Integer, String> getGenericDrugs(ArrayList<String> drugids, String name){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return result;
			}
			
			String query = "SELECT ids." + Columns.name.name() + " FROM " + Tables.id.name() + ", " + Tables.id.name() + " AS i, " + Tables.id.name() + " AS ids " +
					"WHERE id." + Columns.name.name() + "=? AND i." + Columns.generic.name() + "=1 AND i." + Columns.drugid.name() + "=id." + Columns.drugid.name() + " AND "
					+ "ids.name=i." + Columns.name.name() + " AND ids." + Columns.drugid.name() + "=?";
			
			for(String drug : drugids){
				String[] args = {name, drug};
				
				c = sqlDB.rawQuery(query, args);
				while(c.moveToNext()){
					int intDrug = Integer.parseInt(drug);
					String drugName = c.getString(c.getColumnIndex(Columns.name.name()));
					result.put(intDrug, drugName);
				}
				// Each per-id cursor is closed before the next one opens; the finally covers a
				// cursor still open when an exception ends the loop.
				c.close();
		}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getGenericDrugs() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return result;
	}

	/**
	 * Finds every drugid the name maps to, then returns the name of a generic row with any of
	 * those ids, the last in cursor order. Example: brand with drugid 7 and a row (g, 7,
	 * generic=1) returns g.
	 */
	public String getGenericNameByDrugName(String drugName){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		String genericName = "";
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return genericName;
			}
			
			String[] args = {drugName};
			String innerQuery = "SELECT " + Columns.drugid.name() + " FROM " + Tables.id.name() + " WHERE " + Columns.name.name() + "=?";
			String query = "SELECT * FROM " + Tables.id.name() + " WHERE " + Columns.drugid.name() + " IN(" + innerQuery + ") AND generic=1";
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				genericName = c.getString(c.getColumnIndex(Columns.name.name()));
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.getGenericNameByDrugName() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return genericName;
	}
	
	/**
	 * Opens one handle for the whole list. For each item it sets drug B's generic to the name of a
	 * generic or class row with drug B's id, the last one when there are several. If there is
	 * none, the existing value stays.
	 */
	public void setGenericsOrClassesB(ArrayList<DrugInteractionItem> list){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return;
			}
			String query = "SELECT " + Columns.name.name() + " FROM " + Tables.id.name() + " WHERE (generic=1 OR " + columnClass + "=1) AND " + Columns.drugid.name() + "=?";
			for(int i=0; i<list.size(); i++){
				DrugInteractionItem dii = list.get(i);
				int drugid = dii.getDrugB();
				String[] args = {drugid + ""};
				c = sqlDB.rawQuery(query, args);
				while(c.moveToNext()){
					String name = c.getString(c.getColumnIndex(Columns.name.name()));
					dii.setDrugbGeneric(name);
				}
				c.close();
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.setGenericsOrClassesB() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
	}
	
	/**
	 * Keeps the first occurrence under DrugInteractionItem.equals; the cost grows with the square
	 * of the list size, since contains scans result.
	 */
	private ArrayList<DrugInteractionItem> removeDuplicates(ArrayList<DrugInteractionItem> list){
		ArrayList<DrugInteractionItem> result = new ArrayList<DrugInteractionItem>();
		for(int i=0; i<list.size(); i++){
			DrugInteractionItem item = list.get(i);
			if(!result.contains(item)){
				result.add(item);
			}
		}
		return result;
	}
	
	/**
	 * Keeps one item per generic pair where the values differ, preferring the lower importance
	 * value, meaning fewer class sides. Only the first existing item with equal generics is
	 * compared. Example: existing value 1 and new value 0 adds the new item and removes the old
	 * one; equal values keep both; a higher new value discards the new item.
	 */
	private void checkDuplicateAndAdd(ArrayList<DrugInteractionItem> interactions, DrugInteractionItem item){
		boolean addit = true;
		int remove = -1;
		boolean done = false;
		
		for(int i=0; i<interactions.size() && !done; i++){
			DrugInteractionItem current = interactions.get(i);
			if(current.equalsGenerics(item)){
				done = true; // there should only ever be one equal generic name to the current one
				int cValue = getImportanceValue(current);
				int iValue = getImportanceValue(item);
				
				if(iValue > cValue){
					addit = false;
				} else if(iValue < cValue){
					remove = i;
				}
			}
		}
		
		// Appending before removing keeps index remove valid, since the new item goes to the end.
		if(addit){
			interactions.add(item);
		}
		
		if(remove != -1){
			interactions.remove(remove);
		}
	}
	
	/**
	 * Gives 0, 1 or 2 by counting how many sides are class ids; each check opens its own database
	 * handle.
	 */
	private int getImportanceValue(DrugInteractionItem item){
		int result = 0;
		
		if(isCodeClass(item.getDrugA())){
			result++;
		}
		
		if(isCodeClass(item.getDrugB())){
			result++;
		}
		
		return result;
	}
	
	/**
	 * True when any class=1 row has this id; it opens and closes a handle on each call.
	 */
	private boolean isCodeClass(Integer drugId){
		Cursor c = null;
		SQLiteDatabase sqlDB = null;
		String[] args = {drugId + ""};
		
		String query = "SELECT * FROM " + Tables.id.name() + " WHERE " + columnClass + "=1 AND " + Columns.drugid.name() + "=?";
		boolean result = false;
		try{
			sqlDB = openOrCreateDB();
			if(sqlDB == null){
				return result;
			}
			
			c = sqlDB.rawQuery(query, args);
			while(c.moveToNext()){
				result = true;
			}
		} catch(SQLiteException sql){
			Log.i(TAG, "DIFDB.isCodeClass() - " + sql.getMessage());
		} finally{
			if(c != null)c.close();
			if(sqlDB != null)sqlDB.close();
		}
		
		return result;
	} 
	
	/**
	 * Does all database work on the calling thread, then sends the selected, interaction, effect
	 * and duplicate counts in one Message through postThreadHandler. Its Looper's thread handles
	 * the message. The static noInteractions list is rebuilt along the way.
	 */
	public static void getBannerData(Handler postThreadHandler, Activity activity){
		// Clearing empties the old list in place for anything still holding it; the field is then
		// replaced with a new list below.
		noInteractions.clear();
		DIFDB difDB = DIFDB.getInstance(activity);
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
		
		ArrayList<String> selectedCodes = selectedDB.getSelectedDrugCodes(activity);
		HashMap<String, Drug> drugItems = selectedDB.getSelectedDrugItems(activity, false);
		
		ArrayList<DrugInteractionItem> interactions = difDB.getInteractions(selectedCodes, 
				drugItems);
		ArrayList<DuplicateDrugsItem> duplicates = selectedDB.getDuplicates(null);
		ArrayList<EffectItem> effects = difDB.getAdditiveEffects(selectedCodes, false);
		noInteractions = DIFDB.getNoInteractions(interactions, duplicates, effects);

		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt(DIFDrugsView.DrugKeys.SELECTED_SIZE.name(), selectedDB.size());
		b.putInt(DIFDrugsView.DrugKeys.INTERACTIONS_SIZE.name(), interactions.size());
		b.putInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name(), effects.size());
		b.putInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name(), duplicates.size());
		msg.setData(b);
		postThreadHandler.sendMessage(msg);
	}
	
	/**
	 * When drug is null, effects cover all selected codes; otherwise they cover only the drug's
	 * own ids and are flagged as single-effect. Duplicates come from DIFSelectedDB for the same
	 * drug argument, and only the effect and duplicate counts are posted.
	 */
	public static void getEffectsDupesData(Drug drug, Handler postThreadHandler){
		DIFDB difDB = DIFDB.getInstance(UBActivity.getmContext());
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
		
		ArrayList<String> selectedCodes = DIFSelectedDB.getInstance(UBActivity.getmContext()).
				getSelectedDrugCodes(UBActivity.getmContext());
		ArrayList<DuplicateDrugsItem> duplicates = selectedDB.getDuplicates(drug);
		ArrayList<EffectItem> effects;
		if(drug == null){
			effects = difDB.getAdditiveEffects(selectedCodes, false); // all selected drugs
		} else{
			effects = difDB.getAdditiveEffects(drug.getDrugIdsAsArrayList(), true); // option for single drug
		}
		
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt(DIFDrugsView.DrugKeys.EFFECTS_SIZE.name(), effects.size());
		b.putInt(DIFDrugsView.DrugKeys.DUPES_SIZE.name(), duplicates.size());
		msg.setData(b);
		postThreadHandler.sendMessage(msg);
	}
	
	/**
	 * Checks each id-name entry of every selected Drug and keeps the name when no interaction,
	 * duplicate or effect refers to it. Each kept name becomes a placeholder DrugInteractionItem
	 * with zero ids and code, severity N, and the name as both drug A and its generic. It is added
	 * once under equals, and the list is sorted alphabetically.
	 */
	public static ArrayList<DrugInteractionItem> getNoInteractions(ArrayList<DrugInteractionItem> interactions, ArrayList<DuplicateDrugsItem> duplicates, ArrayList<EffectItem> effects){
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
		HashMap<String, Drug> selectedDrugItems = selectedDB.getSelectedDrugItems(UBActivity.getmContext(), false);
		ArrayList<DrugInteractionItem> noInteractions = new ArrayList<DrugInteractionItem>();
		
		// loop: found selected drug item
		for(Drug drug : selectedDrugItems.values()){
			for(Map.Entry<Integer, String> drugItem : drug.getDrugs().entrySet()){
				boolean include = true;
				
				// loop: check interactions has code
				for(DrugInteractionItem dii : interactions){
					// Interactions are matched by name, while duplicates and effects below are
					// matched by numeric id.
					if(dii.contains(drugItem.getValue())){
						include = false;
					}
				}
				
				// loop: check duplicates has code
				for(DuplicateDrugsItem duplicate : duplicates){
					if(duplicate.contains(drugItem.getKey())){
						include = false;
					}
				}
				
				// loop: check effects has code
				for(EffectItem effect : effects){
					if(effect.contains(drugItem.getKey())){
						include = false;
					}
				}
				
				// has it made it this far?
				if(include){
					DrugInteractionItem dii = new DrugInteractionItem(0, 0, drugItem.getValue(), "", 0, "N");
					dii.setDrugaGeneric(drugItem.getValue());
					if(!noInteractions.contains(dii)){
						noInteractions.add(dii);
					}
				}
			}
		}
		
		// InteractionComparator in ALPHA mode sets the final order.
		Collections.sort(noInteractions, new InteractionComparator(InteractionComparator.SORT.ALPHA));
		
		return noInteractions;
	}
}
