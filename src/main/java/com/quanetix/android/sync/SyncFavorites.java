package com.quanetix.android.sync;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.MedlineDB;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends favorites changed or deleted since the last successful sync to the server as one POST,
 * then applies the server's favorites and removals to the local stores.
 */
public class SyncFavorites {
	private Context context = null;
		private static final String TAG = "SyncFavs";
		private static final String API_FAV = "favapi";
		private static final String CMD_FAV = "fav";
		private static final String CMD_UNFAV = "unfav";
		public static final String DEFAULT_BASE_URL_APPEND = "apis";
		private MedlineDB mdb = null;
		private FavoritesDB fdb = null;
		private FavoritesDeletedDB ddb = null;
		private LastFavoritesSyncTime lfst = null;
		private String baseUrl = "";
		private String key = "";
		private SimpleDateFormat dateFormat = null;
		private static SyncFavorites instance = null;
		private String clientID = "";
		
	private SyncFavorites(Context context) {
		this.context = context;
		mdb = MedlineDB.getDB(context);
		fdb = new FavoritesDB(context);
		ddb = FavoritesDeletedDB.getFavoritesDeletedDB(context);
		lfst = LastFavoritesSyncTime.getLastFavoritesSyncTime(context);
		// The endpoint is the configured base URL with "apis" appended, so the base URL is
		// expected to end in a path separator.
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		key = PropsLoader.getProperties(context).getCustomerKey();
		// Tumbler dates and server dates share this one formatter, so both are read and written as
		// UTC wall-clock time.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //SQL date time format
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		clientID = "";
		
		//attempt to get the device id
		try {
			// The device ID is URL-encoded once here. If encoding fails, clientID stays empty and
			// is still posted.
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}		
	}
	
	//singleton
	public static SyncFavorites getSyncFavorites(Context context) {
		// The instance is built from the first context passed in, and later calls ignore their
		// context. Unsynchronized lazy creation assumes the first call comes from a single thread.
		if (instance == null) {
			instance = new SyncFavorites(context);
		}
		return instance;
	}
	
	/**
	 * Runs the sync off the calling thread because it does network I/O. The handler gets message 0
	 * whether the sync succeeded or failed.
	 */
	public void sync(final Handler postThreadHandler) {
		new Thread(new Runnable() {
			public void run() {
				syncUnthreaded(new SyncStatus(), PropsLoader.getProperties(context).getCustomerKey());
				
				if (postThreadHandler != null)
					postThreadHandler.sendEmptyMessage(0);
			}
		}).start();
	}


	/**
	 * sends local favorite changes since the last sync to the server and applies the server's changes
	 * 
	 * @param syncStatus
	 * @param customerKey
	 */ 
	public synchronized void syncUnthreaded(SyncStatus syncStatus, String customerKey) {
		HashMap<String, String> postParameters = new HashMap<String, String>();
		syncStatus.setText(context.getString(R.string.favorites_sync_msg_1));
		// A stored time of 0 means no sync has succeeded yet, so the server is asked for an
		// initial sync.
		long time = lfst.getLastSync();
		boolean initial = false;

		//get first sync
		if (time == 0) { //if 0 it's the initial sync
			initial = true;
		}
		
		// The time is taken before local changes are collected, so anything changed while the
		// request is in flight falls after the stored sync time and is picked up again next sync.
		long currenttime = System.currentTimeMillis();
		
		//get deleted records, compile tumbler
		ArrayList<String> deleted = ddb.getRecordsAfterDate(time);
		for (int i = 0; i < deleted.size(); i++) {
			postParameters.put(CMD_UNFAV + postParameters.size(), deleted.get(i));
		}
		
		//get Medline savables		
		Vector<MedlineDBSavable> savables = new Vector<MedlineDBSavable>();
		mdb.getSavablesByDate(savables, true, time);
		
		Iterator<MedlineDBSavable> savableIter = savables.iterator();

		while (savableIter.hasNext()) {
			MedlineDBSavable mdbs = savableIter.next();
			
			// Only citation savables become favorites; saved searches are never sent.
			if (mdbs.getSavableType() == MedlineDB.SavableType.citation) {
				postParameters.put(CMD_FAV + postParameters.size(), createTumbler(mdbs));
			}
		}
		
		//get UB records
		Vector<Record> recs = fdb.getRecordsByDate(context, time);
		Iterator<Record> recIter = recs.iterator();

		while (recIter.hasNext()) {
			Record rec = recIter.next();
			postParameters.put(CMD_FAV + postParameters.size(), createTumbler(rec));
		}
		
		
		int finalstatus = syncFavorites(postParameters, initial, customerKey);
		
		// Deletion records made before the sync started are cleared and the sync time is advanced
		// only on status 1. On any other result, the same changes are collected again on the next
		// attempt.
		if (finalstatus == 1) {
			ddb.removeRecordsBeforeDate(currenttime);
			lfst.setLastSync(currenttime);
			Log.i(TAG, "Synced Favorites Success");
			syncStatus.setText(context.getString(R.string.favorites_sync_msg_2));
		}
		else {
			Log.i(TAG, "Synced Favorites FAILURE!!!");
		}
	}
	
	/**
	 * base favorites sync method, posts the parameters to the server and applies the response
	 * @param postParameters
	 * @param initial
	 * @param customerKey
	 * @return returns status from server (expected to be 1)
	 */
	public int syncFavorites(HashMap<String, String> postParameters, boolean initial, String customerKey) {
		// These fixed fields are put after the change entries, so they win over any entry with the
		// same name.
		postParameters.put("cmd", API_FAV);
		postParameters.put("clid", clientID);
		postParameters.put("ck", customerKey);
		postParameters.put("subcmd", "sync");
		
		if (initial) {
			postParameters.put("initial", "true");
		}
		
		Log.i(TAG, "syncFavorites base url: " + baseUrl);
		Log.i(TAG, "syncFavorites parameters:");
		
		Set<String> keys = postParameters.keySet();
		for (String key : keys) {
			//the customer key is not written to the log
			Log.i(TAG, " " + key + " = " + ("ck".equals(key) ? "***" : postParameters.get(key)));
		}
		
		int result = 0;
		
		try {
			String favoritesJSON = HttpConnectivity.httpPost(baseUrl, postParameters);
			Log.i(TAG, "syncFavs JSON: " + favoritesJSON);
			Log.i(TAG, "syncFavs JSON size: " + favoritesJSON.length());
			
			// An empty response leaves the result at 0, which the caller treats as failure.
			if (!favoritesJSON.equals("")) {
				JSONObject response = new JSONObject(favoritesJSON);
				
				if (response.has("status")) {
					result = response.getInt("status");
				}
				
				// Local stores are changed only when the server reports status 1 and sends a
				// non-null favorites_sync object.
				if (result == 1) {
					// Removals are applied before additions, so an item listed in both ends up
					// favorited locally.
					if (response.has("favorites_sync")) {
						if (!response.isNull("favorites_sync")) {
							//update records locally
							JSONObject sync = response.getJSONObject("favorites_sync");
							
							//remove unfavorites first
							unfavorites(sync);
							
							//add favorites second
							favorites(sync);
						}
					}
				}
			}
			
		} catch (JSONException e) {
			// On a parse or host-lookup error, this returns whatever status was read before the
			// error, which is 0 if none was read.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void unfavorites(JSONObject sync) throws JSONException {
		if (sync.has("unfavorites")) {
			JSONObject unfav = sync.getJSONObject("unfavorites");
			JSONArray unfavs = new JSONArray();
			
			//sometimes unfavs is an array, sometimes it's just one entry (not in an array)
			Object favObj = unfav.get("favorite");
			
			// The server sends a single entry as a bare object and several as an array. Both are
			// normalized to an array, and any other value leaves it empty so nothing is removed.
			if (favObj instanceof JSONObject) {
				unfavs.put((JSONObject)favObj);
			}
			else if (favObj instanceof JSONArray) {
				unfavs = (JSONArray)favObj;
			}
			
			JSONTokener jt = new JSONTokener(unfav.toString());

			for (int i = 0; i < unfavs.length(); i++) {
				JSONObject obj = unfavs.getJSONObject(i);
				String type = obj.getString("type");
				
				//local is FTD and online is FTD
				if (type.equals("FTD")) {
					int code = obj.getInt("code");
					fdb.removeRecord(code);
				}
				//local is CITATION and online is CITATION
				else if (type.equals("MLU")) {
					// Citations are keyed locally by their PMID as a string.
					String pmid = "" + obj.getInt("code");	
					mdb.deleteSavable(MedlineDB.SavableType.citation, pmid, true, false);
				}
				//local is SEARCH and online is SEARCH
				else if (type.equals("MLS")) {
					//nothing to do
				}
				//local is SEARCH and online is CITATION
				else if (type.equals("MLC")) {
					//nothing to do
				}
			}
		}
	}
	
	private void favorites(JSONObject sync) throws JSONException {
		if (sync.has("favorites")) {
			JSONObject fav = sync.getJSONObject("favorites");
			JSONArray favs = new JSONArray();
			
			//sometimes fav is an array, sometimes it's just one entry (not in an array)
			Object favObj = fav.get("favorite");
			
			// The same single-object-or-array normalization applies as for removals.
			if (favObj instanceof JSONObject) {
				favs.put((JSONObject)favObj);
			}
			else if (favObj instanceof JSONArray) {
				favs = (JSONArray)favObj;
			}

			for (int i = 0; i < favs.length(); i++) {
				JSONObject obj = favs.getJSONObject(i);
				String type = obj.getString("type");
				
				//write to local db based on type
				//local is FTD and online is FTD
				if (type.equals("FTD")) {
					int code = obj.getInt("code");
					String title = obj.getString("title");
					String catname = obj.getString("catname");
					String d = obj.getString("date");
					
					long time = 0;
					
					try {
						// If the server date fails to parse, the record keeps time 0, the epoch.
						time = dateFormat.parse(d).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					String url = "" + code;
					
					Record rec = Record.createRecord(context, url, null, title, time);
					
					// Records already in the local store are skipped, so repeated syncs don't
					// create duplicates.
					if (!fdb.containsRecord(context, rec)) {
						fdb.addRecord(rec, title, catname);
					}
				}
				//local is CITATION and online is CITATION
				else if (type.equals("MLU")) {
					int pmid = obj.getInt("code");
					String title = obj.getString("title");
					String d = obj.getString("date");
					long time = 0;
					
					try {
						time = dateFormat.parse(d).getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					
					// The save time is passed as the millisecond value in string form.
					mdb.saveSavable(new Citation(pmid, title), true, time+"",false);
				}
				//local is SEARCH and online is SEARCH
				else if (type.equals("MLS")) {
					//nothing to do
				}
				//local is SEARCH and online is CITATION
				else if (type.equals("MLC")) {
					//nothing to do
				}
			}
		}
	}
	
	
	//from Record
	public String createTumbler(Record rec) {
		String id = "";
		Category cat = rec.getCategory(context);
		
		if (cat instanceof ContentCategory) {
			ContentCategory cc= (ContentCategory)cat;
			
			//fav type
			//category code
			//arbitrary: link id
			//1 digit: topic id
			//labels
			//date: yyyy-mm-dd hh:mm:ss
			//display title
			Date date = new Date(rec.getTime());
			// For category code 12 and record id 345, this gives "FTD-12-345-0-all|<UTC
			// time>|<title>". A record whose category is not a ContentCategory yields an empty
			// string.
			id = "FTD-" + cc.getCatCode() + "-" + rec.id + "-" + "0" + "-" + "all" + "|" + dateFormat.format(date) + "|" + rec.getTitle(context);
		}
		
		return id;
	}
	
	//from MedlineDBSavable
	public String createTumbler(MedlineDBSavable savable) {
		String type = "";
		String cat = "";
		String params = "";
		String id = "";
		
		if (savable.getSavableType() == MedlineDB.SavableType.citation) {
			type = "MLU";
			params = ((Citation)savable).getPMID();
		}
		else if (savable.getSavableType() == MedlineDB.SavableType.search) {
			params = savable.getParamsString();
			
			// The search type is read from the stored parameters. If neither "st=M" nor "st=C" is
			// present, the type stays empty.
			if (params.contains("st=M")) {
				type = "MLS";
			}
			else if (params.contains("st=C")) {
				type = "MLC";
			}
		}
		
		// All Medline items use the fixed category code 364.
		cat = "364";
		
		//fav type
		//category code
		//params (pmid or search parameters)
		//date: yyyy-mm-dd hh:mm:ss
		Date date = new Date(savable.getSaveDate());
		// For a citation with PMID 12345, this gives "MLU-364-12345|<UTC time>". Unlike the notes
		// version, it is not URL-encoded.
		id = type + "-" + cat + "-" + params + "|" + dateFormat.format(date);
		
		return id;
	}
}
