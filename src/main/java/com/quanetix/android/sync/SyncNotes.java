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
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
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
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Sends notes changed or deleted since the last successful sync to the notes API, then applies the
 * server's notes and removals locally.
 */
public class SyncNotes {
	private Context context = null;
	private static final String TAG = "SyncNotes";
	private static final String API_NOTES = "notesapi";
	private static final String CMD_NOTE = "note";
	private static final String CMD_UNNOTE = "unnote";
	private static final String DEFAULT_BASE_URL_APPEND = "apis";
	private NotesDB notesDB = null;
	private NotesDeletedDB notesDeletedDB = null;
	private LastNotesSyncTime lastNotesSyncTime = null;
	private String baseUrl = "";
	private SimpleDateFormat dateFormat = null;
	private static SyncNotes instance = null;
	private String clientID = "";

	/**
	 * The constructor is public, so instances can exist beside the shared one held by
	 * getSyncNotes.
	 */
	public SyncNotes (Context applicationContext) {
		context = applicationContext;
		notesDB = new NotesDB(context);
		notesDeletedDB = NotesDeletedDB.getNotesDeletedDB(context);
		lastNotesSyncTime = LastNotesSyncTime.getLastNotesSyncTime(context);
		baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //SQL date time format
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		clientID = "";
		
		//attempt to get the device id
		try {
			// If encoding fails, the message is logged and clientID stays empty.
			clientID = URLEncoder.encode(UBActivity.getDeviceID(context), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.i(TAG, e.getMessage());
		}
	}

	//singleton
	public static SyncNotes getSyncNotes(Context context) {
		// The instance keeps the first context given, and resetInstance clears it so the next call
		// builds a fresh one.
		if (instance == null) {
			instance = new SyncNotes(context);
		}

		return instance;
	}

	/**
	 * forceInitial makes the server treat this as a first sync even when a sync time is stored.
	 * The handler gets message 0 regardless of the outcome.
	 */
	public void sync(final Handler postThreadHandler, final boolean forceInitial) {
		new Thread(new Runnable() {
			public void run() {
				syncUnthreaded(new SyncStatus(), forceInitial, PropsLoader.getProperties(context).getCustomerKey());

				if (postThreadHandler != null)
					postThreadHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Generate sync list
	 * Sync with server
	 * If success
	 * 	clear locally deleted notes and store the sync time
	 * 
	 * @param syncStatus
	 * @param forceInitial
	 * @param customerKey
	 */
	public synchronized void syncUnthreaded(SyncStatus syncStatus, boolean forceInitial, String customerKey) {
		HashMap<String, String> postParameters = new HashMap<String, String>();
		syncStatus.setText(context.getString(R.string.notes_sync_msg_1));
		long time = lastNotesSyncTime.getLastSync();  
		boolean initial = false;
		
		//get first sync
		if (time == 0 || forceInitial) { //if 0 it's the initial sync
			initial = true;
		}
		
		// Taken before collecting changes, so edits made during the request are resent next time.
		long currenttime = System.currentTimeMillis();
		
		//get deleted records, compile tumbler
		ArrayList<String> deleted = notesDeletedDB.getRecordsAfterDate(time);
		for (int i = 0; i < deleted.size(); i++) {
			postParameters.put(CMD_UNNOTE + postParameters.size(), deleted.get(i));
		}
		
		//get ub notes		
		Vector<Note> syncNotes = new Vector<Note>();
		for (Note note : notesDB.getNotesByDate(context, time)) {
			// Notes are sent by their ID rather than by a tumbler.
			postParameters.put(CMD_NOTE + postParameters.size(), note.getID());
		}
		
		//try and sync with server
		int finalstatus = syncNotes(postParameters, initial, customerKey);
		
		//if successfully syncning with server
		if (finalstatus == 1) {
			notesDeletedDB.removeRecordsBeforeDate(currenttime);
			lastNotesSyncTime.setLastSync(currenttime);
			Log.i(TAG, "Synced Notes Success");
			syncStatus.setText(context.getString(R.string.notes_sync_msg_2));
		}
		else {
			Log.i(TAG, "Synced Notes FAILURE!!!");
		}
	}

	/**
	 * base total syncNotes Method, other syncNotes methods should go through this one
	 * @param postParameters
	 * @param initial
	 * @param customerKey
	 * @return returns status from server (expected to be 1)
	 */
	public int syncNotes(HashMap<String, String> postParameters, boolean initial, String customerKey) {
		postParameters.put("cmd", API_NOTES);
		postParameters.put("clid", clientID);
		postParameters.put("ck", customerKey);
		postParameters.put("subcmd", "sync");
		// Asks the server for version 2 of the notes protocol.
		postParameters.put("v", "2"); //version #2
		
		if (initial) {
			postParameters.put("initial", "true");
		}
		
		Log.i(TAG, "syncNotess base url: " + baseUrl);
		Log.i(TAG, "syncNotes parameters:");
		
		Set<String> keys = postParameters.keySet();
		for (String key : keys) {
			//the customer key is not written to the log
			Log.i(TAG, " " + key + " = " + ("ck".equals(key) ? "***" : postParameters.get(key)));
		}
		
		int result = 0;

		Log.i(TAG, "syncNotes URL: " + baseUrl);
		
		try {
			String notesJSON = HttpConnectivity.httpPost(baseUrl, postParameters);
			Log.i(TAG, "syncNotes JSON: " + notesJSON);
					
			// An empty body means failure and returns 0.
			if (!notesJSON.equals("")) {
				JSONObject response = new JSONObject(notesJSON);
				
				if (response.has("status")) {
					result = response.getInt("status");
				}
				
				if (result == 1) {
					// Local notes change only when status is 1 and notes_sync is present and not
					// null.
					if (response.has("notes_sync")) {
						if (!response.isNull("notes_sync")) {
							JSONObject sync = response.getJSONObject("notes_sync");
							
							//remove unnotes first
							unnotes(sync);
							
							//add notes second
							notes(sync);
						}
					}
				}
			}
			
		} catch (JSONException e) {
			// Returns the status read before the error, or 0 if none was read.
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	private void unnotes(JSONObject sync) throws JSONException {
		if (sync.has("unnotes")) {
			JSONObject unNote = sync.getJSONObject("unnotes");
			JSONArray unNotes = new JSONArray();
			
			//sometimes unNotes is an array, sometimes it's just one entry (not in an array)
			Object noteObj = unNote.get("note");
			
			// Normalizes a single object or an array to an array. Any other value means nothing is
			// removed.
			if (noteObj instanceof JSONObject) {
				unNotes.put((JSONObject)noteObj);
			}
			else if (noteObj instanceof JSONArray) {
				unNotes = (JSONArray)noteObj;
			}
			
			JSONTokener jt = new JSONTokener(unNote.toString());

			for (int i = 0; i < unNotes.length(); i++) {
				JSONObject obj = unNotes.getJSONObject(i);
				String type = obj.getString("type");
				
				//note types that are removed locally
				if (type.equals("FTD") || type.equals("MLU") || type.equals("PBN") || type.equals("MBN") ) {
					Note serverNote = null; 
					
					try {
						serverNote = Note.toNote(obj);
					} catch (ParseException e) {
						Log.i("SyncNotes", "Notes: " + e.getMessage());
					}
					
					if (serverNote != null)	notesDB.removeServerNote(serverNote);
				}
				//local is CITATION and online is CITATION
				else if (type.equals("MLU")) {
					String pmid = "" + obj.getInt("code");	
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
	
	private void notes(JSONObject sync) throws JSONException {
		if (sync.has("notes")) {
			JSONObject note = sync.getJSONObject("notes");
			JSONArray notes = new JSONArray();
			
			//sometimes notes is an array, sometimes it's just one entry (not in an array)
			Object noteObj = note.get("note");
			
			// The same single-object-or-array normalization applies as for removals.
			if (noteObj instanceof JSONObject) {
				notes.put((JSONObject)noteObj);
			}
			else if (noteObj instanceof JSONArray) {
				notes = (JSONArray)noteObj;
			}
			
			for (int i = 0; i < notes.length(); i++) {
				JSONObject obj = notes.getJSONObject(i);
				String type = obj.getString("type");
				
				//write to local db based on type
				if (type.equals("FTD") || type.equals("MLU") ||type.equals("PBN") || type.equals("MBN") ) {					
					Note serverNote = null; 

					try {						
						serverNote = Note.toNote(obj);
					} catch (ParseException e) {
						Log.i("SyncNotes", "Error with server note: " + e.getMessage());
					}
					
					if (serverNote != null) {
						//if missing, add
						if (!notesDB.containsNote(serverNote)) {
							notesDB.addNote(serverNote, true);
						}
						//else, update from the server note
						else {
							notesDB.updateServerNote(serverNote);
						}
					}
				}
				//searches are not synced
				else if (type.equals("MLS") || type.equals("MLC")) {
					//do nothing
				}
				else {
					// Unknown types are only logged and never stored.
					Log.i("TTT", "type: " + type);
					Log.i("TTT", "obj: " + obj.toString());
				}
				
			}
		}
	}
	
	//from Record
	public String createTumbler(Record rec) {
		String id = "";
		Category cat = rec.getCategory(context);

		if (cat instanceof ContentCategory) {
			ContentCategory cc = (ContentCategory)cat;

			//fav type
			//category code
			//arbitrary: link id
			//1 digit: topic id
			//labels
			//date: yyyy-mm-dd hh:mm:ss
			//display title
			Date date = new Date(rec.getTime());
			id = "FTD-" + cc.getCatCode() + "-" + rec.id + "-" + "0" + "-" + "all" + "|" + dateFormat.format(date) + "|" + rec.getTitle(context);
		}

		// The tumbler is URL-encoded here, so callers must not encode it again.
		return URLEncoder.encode(id);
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

			if (params.contains("st=M")) {
				type = "MLS";
			}
			else if (params.contains("st=C")) {
				type = "MLC";
			}
		}

		// Medline items always use category code 364.
		cat = "364";

		//fav type
		//category code
		//params (pmid or search parameters)
		//date: yyyy-mm-dd hh:mm:ss
		Date date = new Date(savable.getSaveDate());
		id = type + "-" + cat + "-" + params + "|" + dateFormat.format(date);

		// For PMID 12345, this encodes "MLU-364-12345|<UTC time>", with '|' becoming "%7C".
		return URLEncoder.encode(id);
	}

	public static void resetInstance() {
		instance = null;
	}
}
