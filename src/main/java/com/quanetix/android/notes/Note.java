/*
 * Note carries one note's fields and converts them between the forms the app uses. writeToParcel
 * and the Parcel constructor must keep the same field order so notes can pass through Android
 * parcels. getID builds a caret-separated key from the fields and a date, which toString also
 * returns. toJSON emits a reduced object, while toNote parses an incoming object with different
 * keys. Dates are written and read as "yyyy-MM-dd HH:mm:ss" in UTC, so getDate output and toNote
 * input share one format.
 */
package com.quanetix.android.notes;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Domain object for a note, identified in the local database by id and otherwise by the
 * caret-separated string from getID.
 */
public class Note implements Parcelable {
	/**
	 * Log tag used by the error and info messages in toJSON and toNote.
	 */
	public static final String TAG = "NOTES";
	/**
	 * isNoteUrl tests strings against this prefix with a case-sensitive startsWith.
	 */
	public static final String URL_PREFIX="note://";
	public static final String JQUERY_INCLUDE="<script src='file:///android_asset/jquery-1.11.0.min.js' type='text/javascript'></script>";
	public static final String NOTES_JS_INCLUDES="<script src='file:///android_asset/notes.js' type='text/javascript'></script><script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";

	/**
	 * Delegates to the Parcel constructor, which Android calls when rebuilding a Note from a
	 * Bundle or Intent extra.
	 */
	public static final Parcelable.Creator<Note> CREATOR = new Creator<Note>() {
		@Override
		public Note createFromParcel(Parcel source) {
			return new Note(source);
		}

		@Override
		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	/**
	 * -1 marks a note with no database id; the id-less constructors keep it until setDBId is
	 * called.
	 */
	private int id = -1;
	private Type type = Type.FTD;
	private int catcode;
	private int code;
	private int length;
	private String startLocation;
	private Color color = Color.yellow;
	private long time;
	/**
	 * Starts empty so that a note built with the no-arg constructor can pass through
	 * escapeSpecialChars in getID.
	 */
	private String note = "";
	private String title = "";
	private String screenName = "";

	public enum Type {
		FTD, MLC, MLS, MLU, PBN, MBN
	}

	public enum Color {
		pink, green, yellow, blue
	}

	/**
	 * Construct a note without a database id.
	 * 
	 * @param type
	 * @param catcode
	 * @param code
	 * @param length
	 * @param startLocation
	 * @param color
	 * @param time
	 */
	public Note(Type type, int catcode, int code, int length,
			String startLocation, Color color, long time, String note, String title, String screenName) {
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = color;
		this.time = time;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}

	public Note(int id, Type type, int catcode, int code, int length,
			String startLocation, Color color, long time, String note, String title, String screenName) {
		this.id = id;
		this.type = type;
		this.catcode = catcode;
		this.code = code;
		this.length = length;
		this.startLocation = startLocation;
		this.color = color;
		this.time = time;
		this.note = note;
		this.title = title;
		this.screenName = screenName;
	}

	public Note() {

	}

	/**
	 * Create a note from Parcel values.
	 * 
	 * @param p
	 */
	public Note(Parcel p) {
		// Reads the same order that writeToParcel writes.
		id = p.readInt();
		catcode = p.readInt();
		code = p.readInt();
		length = p.readInt();
		startLocation = p.readString();
		note = p.readString();
		title = p.readString();
		screenName = p.readString();
		// Enums travel as name() strings, and valueOf throws IllegalArgumentException for a name
		// that matches no constant.
		type = Type.valueOf(p.readString());
		color = Color.valueOf(p.readString());
		time = p.readLong();
	}

	/**
	 * Get an ID string for this note, stamped with the note's date or, when
	 * deleting, the current date.
	 */
	public String getID(boolean fromDelete) {
		// Holds the date suffix that follows the pipe in the ID.
		String s = "";
		if (fromDelete) {
			s = getCurrentDate();
		} else {
			s = getDate();
		}

		// Carets separate fields and a pipe separates the date, e.g. FTD, catcode 3, code 12,
		// startLocation "p4", length 20, yellow, note "a^b", time 0 gives "FTD^3^12^p4^20^yellow^a
		// b|1970-01-01 00:00:00".
		return type + "^" + catcode + "^" + code + "^" + startLocation + "^"
				+ length + "^" + color.name() + "^" + escapeSpecialChars(note) + "|" + s;
	}

	private String escapeSpecialChars(String s) {
		// replaceAll takes a regex, so the caret is escaped, and each caret becomes a space so
		// note text cannot add ID fields.
		return s.replaceAll("\\^", " ");
	}

	public String getID() {
		return getID(false);
	}

	/**
	 * Returns -1 until an id is given by the id constructor or setDBId.
	 */
	public int getDBID() {
		return id;
	}

	public int getLength() {
		return length;
	}

	public String getStartLocation() {
		return startLocation;
	}

	public int getCatcode() {
		return catcode;
	}

	public int getCode() {
		return code;
	}

	public Type getType() {
		return type;
	}

	public long getTime() {
		return time;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	public String getScreenName() {
		return screenName;
	}
	
	/**
	 * Formats the stored epoch milliseconds in UTC, dropping milliseconds, e.g. time 1500 gives
	 * "1970-01-01 00:00:01".
	 */
	public String getDate() {
		Date d = new Date(time);
		// A new formatter per call, because SimpleDateFormat is not thread-safe to share.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(d);
	}

	/**
	 * getID(true) uses this so a delete ID carries the moment of deletion rather than the note's
	 * own time.
	 */
	public String getCurrentDate() {
		Date d = new Date(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(d);
	}

	public Color getColor() {
		return color;
	}

	public String getNote() {
		return note;
	}

	public void setColor(Color c) {
		color = c;
	}

	public void setNote(String n) {
		note = n;
	}

	public void setType(Type t) {
		type = t;
	}

	public void setCatcode(int c) {
		catcode = c;
	}

	public void setCode(int c) {
		code = c;
	}

	public void setLength(int l) {
		length = l;
	}

	public void setStartLocation(String s) {
		startLocation = s;
	}

	public void setDBId(int DBId) {
		id = DBId;
	}

	/**
	 * Can we edit this note?
	 */
	public boolean isEditable() {
		// Only PBN notes are read-only; every other type is editable.
		return !(type == Type.PBN);
	}

	/**
	 * Writes only id, startLocation, length, note and color, under the key "color", while toNote
	 * reads "highlightColor" and needs type, code, catcode and date.
	 */
	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", id);
			jo.put("startLocation", startLocation);
			jo.put("length", length);
			jo.put("note", note);
			jo.put("color", color);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}

		return jo;
	}

	public static boolean isNoteUrl(String s) {
		return s.startsWith(URL_PREFIX);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// same order as read by Note(Parcel)
		p.writeInt(id);
		p.writeInt(catcode);
		p.writeInt(code);
		p.writeInt(length);
		p.writeString(startLocation);
		p.writeString(note);
		p.writeString(title);
		p.writeString(screenName);
		p.writeString(type.name());
		p.writeString(color.name());
		p.writeLong(time);
	}
	
	/**
	 * Builds a Record for this note's code with a toc of 0 and the category found by catcode.
	 */
	public Record toRecord(Context context) {
		CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
		// This local shadows the time field, so the Record gets 0 rather than the note's time.
		int time = 0;
		int toc = 0;
		RecordUrl rurl = new RecordUrl(code, toc);
		return Record.createRecord(Record.getRecordType(context, code, toc),
				rurl, cdb.getCategory(catcode), null, time);
	}

	@Override
	public String toString() {
		return getID();
	}

	/**
	 * Parse a JSONObject note to a note for the NotesDB
	 * 
	 * @param o
	 *            JSONObject
	 * @return
	 * @throws JSONException
	 */
	public static Note toNote(JSONObject o) throws JSONException, ParseException {
		// Same UTC pattern as getDate, so dates produced there parse back here.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		s.setTimeZone(TimeZone.getTimeZone("UTC"));

		// type, code, catcode, startLocation, length, color, date, note
		String type = o.getString("type");
		int code = o.getInt("code");
		int catCode = o.getInt("catcode");
		String startLocation = o.getString("startLocation");
		int length = o.getInt("length");
		// The incoming color arrives under "highlightColor", not "color".
		String highlightColor = o.getString("highlightColor");
		String d = o.getString("date");
		String n = o.getString("note");
		// If the date fails to parse, the trace is printed and time stays 0, the epoch, so the
		// note is still built.
		long time = 0;
		try {
			time = s.parse(d).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Color color;
		// valueOf is case-sensitive, so an unknown or differently cased name such as "Pink" falls
		// back to yellow.
		try {
			color = Color.valueOf(highlightColor);
		} catch (Exception e) {
			color = Color.yellow;
			Log.i(TAG, e.getMessage());
		}
		String sn;
		// screenName is optional, and a missing key yields an empty string.
		try {
			sn = o.getString("screenName");
		} catch (JSONException je) {
			sn = "";
			Log.e(TAG, je.getMessage());
		}
		// The title is always empty and the id stays -1, and an unknown type string throws
		// IllegalArgumentException to the caller.
		Note serverNote = new Note(Note.Type.valueOf(type), catCode, code, length, startLocation, color, time, n, "", sn);
		return serverNote;
	}

	/**
	 * Expects milliseconds and parses in the default time zone, unlike the UTC pattern used by
	 * getDate and toNote.
	 */
	private static long dateToTime(String s) throws ParseException {
		DateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",
				Locale.ENGLISH);
		Date date = f.parse(s);
		return date.getTime();
	}
}
