/*
 * Builds one displayable HTML page from a category's SQLite database. It reads the "ct" row whose
 * name matches the id, XORs its data blob with the caller's mask, inflates it and wraps it in a
 * generated head. Along the way it rewrites links and adds inline images, videos and optional body
 * markup. For type 2 records a second query on table "ts" appends a script that calls
 * Guess.buttonInfo with the exam id, category code, version and progress percentages from
 * ExamProgressDB. The finished page lives in content, which getHTML, writeHTML and
 * appendToHTMLBody read or change. Headings come from the JSON jheads blob, or failing that a
 * pipe-separated heading blob.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProgressDB;
import com.quanetix.android.js.SQLStyleJS;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.StringFilter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLStyleRecord extends Record {

	/**
	 * The "<head>...</head>" string from generateHead; it is already part of content and kept
	 * separately only for getHead.
	 */
	private String head;
	/**
	 * Pipe-separated heading titles; loaded only when the jheads blob inflated to null.
	 */
	private String headings;
	private String jheads;
	/**
	 * After construction holds the whole page, from "<html>" to "</html>".
	 */
	private String content;
	/**
	 * Row type from "ct"; 2 is the only value that triggers the exam script.
	 */
	private int type;
	/**
	 * Stays -1 unless a type 2 record finds its row in "ts".
	 */
	private int examId = -1;

	/**
	 * Public so other pages can reuse the same script include that generateHead adds.
	 */
	public static final String HIGHLIGHT_JS_INCLUDES = "<script src='file:///android_asset/highlight.js' type='text/javascript'></script>";
	
	/**
	 * Appended to the inline style only when the caller supplies css; otherwise the rec_style.css
	 * asset is linked instead.
	 */
	private static final String XLINK_CSS = ".xlink-header{\n"
			+ "color: #444 !important;\n"
			+ "background-color: #FFCF77 !important;\n"
			+ "border-top: 1px dotted #62798f !important; \n"
			+ "border-bottom: 1px dotted #62798f !important;\n"
			+ "font-size: 18px !important;\n"
			+ "font-weight: bold !important;\n"
			+ "line-height: 30px !important;\n"
			+ "margin: 15px 0 0 0 !important;\n"
			+ "width: 100% !important;\n"
			+ "}\n"
			+ ".xlink-list {\n"
			+ "list-style: none !important;\n"
			+ "margin: 0 !important;\n"
			+ "padding: 0 !important;\n"
			+ "} \n"
			+ ".xlink-list li {\n"
			+ "height: auto !important;\n"
			+ "line-height: 20px !important;\n"
			+ "padding: 8px 0 !important;\n"
			+ "position:relative !important;\n"
			+ "margin: 0 !important;\n"
			+ "border-bottom: 1px dotted #62798f !important;\n"
			+ "}\n"
			+ ".xlink-list li img {\n"
			+ "display: inline-block !important;\n"
			+ "margin: 0 10px 0 10px !important;\n"
			+ "padding: 0 !important;\n"
			+ "position: absolute !important;\n"
			+ "top: 10px !important;\n"
			+ "left: 1px !important;\n"
			+ "}\n"
			+ ".xlink-list li a {\n"
			+ "display: inline-block !important;\n"
			+ "line-height: 20px !important;\n"
			+ "margin: 0 0 0 40px !important;\n"
			+ "padding: 0 !important;\n"
			+ "}";

	// target file of writeHTML()
	public static final String WRITE_FILE = "sdcard" + File.separator + "content.html";
	
	/**
	 * Failures are reported through loadResult rather than thrown, so callers must check it. With
	 * a null or empty mask the method returns before any database is opened, and content stays
	 * null.
	 */
	public SQLStyleRecord(Context context, int id, ContentCategory category, String css, byte [] mask, String bodyInjection, boolean fullScreenView) {
		super(id, category, null);
		
		if (mask == null || mask.length == 0) {
			Log.e("jjj", "SQLStyleRecord load failure, mask is null or 0 length, id: " + id);
			loadResult = LoadResult.load_failure;
			return;
		}
		
		type = 1;  // default in case 'type' field is not in table
		
		SQLiteDatabase sqlDB = null;
		Cursor c = null;
		try {
			sqlDB = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(context), null, 
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			// The id is compared as text against the name column; only the first matching row is
			// used.
			c = sqlDB.query("ct", new String [] {"*"}, "name='" + id + "'", null, null, null, null);
			
			if (c.getCount() > 0) {
				c.moveToFirst();			
				byte [] compressedrec = c.getBlob(c.getColumnIndexOrThrow("data"));     
				
				// decrypt using mask
				// length of the compressed record may be less than the length of the mask
				// XOR only the first n bytes of the mask, n being the length of the compressed record
				for (int ii=0; ii<Math.min(mask.length, compressedrec.length); ii++) {
					compressedrec[ii] = (byte) (compressedrec[ii] ^ mask[ii]);				
				}				
				
				// get the title from the database
				title = c.getString(c.getColumnIndexOrThrow("title"));
				
				// getColumnIndex gives -1 for a missing column, so tables without "type" keep the
				// default of 1.
				if (c.getColumnIndex("type") != -1)
					type = c.getInt(c.getColumnIndex("type"));
	
				content = decompBlob(compressedrec);	// for SQLStyle, rec content is in db
				StringBuilder contentSB = new StringBuilder();
				// generateHead strips self-closing script tags from the page and writes the
				// cleaned page into contentSB, which is why content is reassigned from the
				// builder.
				head = generateHead(context,css, content, contentSB);
				content = contentSB.toString();
				
				// Gives every double-quoted link the batman: scheme, e.g. href="a.html" becomes
				// href="batman:a.html"; single-quoted hrefs are untouched.
				content = content.replace("href=\"", "href=\"batman:");		// re-route links
				
				byte [] compressedjheads = c.getBlob(c.getColumnIndexOrThrow("jheads"));				
				jheads = decompBlob(compressedjheads);
				
				// The heading column is read only when jheads is null, so getHeadings finds at
				// most one of the two formats populated.
				if (jheads == null) {
					byte [] compressedheads = c.getBlob(c.getColumnIndexOrThrow("heading"));
					headings = decompBlob(compressedheads);
				}

				content = RecordPage.loadInlineImages(context, content);
				content = RecordPage.loadInlineVideos(context, content);
				
				if (bodyInjection != null && bodyInjection.length() > 0) {
					// The injection goes right after the opening body tag's ">", e.g. "<body
					// id=x>Text" becomes "<body id=x>" + injection + "Text".
					int bodyLoc = content.indexOf("<body");
					if (bodyLoc != -1) {			
						int gtLoc = content.indexOf(">", bodyLoc+1);			// find next > after <body
						String newContent = content.substring(0, gtLoc + 1);
						newContent += bodyInjection;
						newContent += content.substring(gtLoc + 1);
						content = newContent;
					}
				}
				
				// add the head
				content = "<html>" + head + content + "</html>";
				
				loadResult = LoadResult.load_success;
		
			} else {
				Log.e("jjj", "SQLStyleRecord load failure, no ct found, id: " + id);
				loadResult = LoadResult.load_failure;	
			}
			
		} catch (SQLiteException sqldbe) {
			Log.e("jjj", "SQLStyleRecord(): " + sqldbe);
			loadResult = LoadResult.load_failure;
		}
		
		// close c if it was opened
		if (c != null) c.close();
		
		Log.i("jjj", "SQLStyleRecord type: " + type);
		
		
		try {
			// Reopens only if the first open never produced a handle; if that open threw, type is
			// still 1 and the exam branch is skipped anyway.
			if (sqlDB == null)
				sqlDB = SQLiteDatabase.openDatabase(category.getSQLStyleDBPath(context), null, 
						SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
				
			if (sqlDB != null && type == 2) {
				// The "ts" row whose about_code equals this record's id supplies the exam id and
				// its version.
				c = sqlDB.query("ts", new String [] {"*"}, "about_code=" + id, null, null, null, null);
				
				// get version
				if (c.getCount() > 0) {
					c.moveToFirst();	
					examId = c.getInt(c.getColumnIndexOrThrow("id"));	
					int ver = c.getInt(c.getColumnIndexOrThrow("version"));
					
					Exam exam = category.getExam(context, examId);
					
					ExamProgressDB progDB = ExamProgressDB.getDB(context);
					String utid = exam.getUTID();
					// One entry per open session instance of this exam, keyed by the exam's UTID.
					ArrayList<String> instIds = progDB.getOpenSessionsForExam(utid); 
					
					String sessionsPercentages = "";
					
					for (String instId : instIds) {
						int sessionId = progDB.getExamSession(utid, instId, false); 	// returns the current session id for this exam instance
						int numQuestions = progDB.getNumQuestions(utid, sessionId, instId);
						// Falls back to the exam's own question count when the progress store
						// reports none for the session.
						numQuestions = numQuestions>0 ? numQuestions : exam.getNumQuestions();
						int numCompleted = progDB.getNumQuestionsAnswered(exam.getUTID(), sessionId, instId);
						
						// For example, 7 answered of 20 gives 35.0; a session with nothing
						// answered yields 0 and adds no entry.
						float percF = numQuestions==0 ? 0 : ((float) (numCompleted * 100))/numQuestions;
						// don't show percentages until at least 1 question is completed
						sessionsPercentages += (percF == 0) ? "" : ("," + instId + ":\"" + Exam.formatFloat(percF) + "%\"");
					}
					
					// For example, examId 12, category code 3 and version 4 give
					// Guess.buttonInfo({id:12,catcode:3,version:4}), followed by any
					// ",instId:\"...%\"" pairs.
					String initTest = "$(document).ready(function(){"
						+ "\n\tGuess.buttonInfo({id:" + examId + ",catcode:" + getCatCode() + ",version:" + ver + sessionsPercentages + "});"
						+ "})";
					// Matches only the exact text "</body></html>" with no whitespace between;
					// when it is absent, no script is added.
					content = content.replace("</body></html>", "<script>" + initTest + "</script></body></html>");
				}
			}
			if (c != null) c.close();
		} catch (SQLiteException sqldbe) {
			Log.e("jjj", "SQLStyleRecord(): " + sqldbe);
			loadResult = LoadResult.load_failure;
		}
		if (sqlDB != null)
			sqlDB.close();
	}

	// parcel
	public SQLStyleRecord(Parcel source) {	
		// Reads fields in exactly the order writeToParcel writes them after the superclass's data.
		super(source);
		
		headings = source.readString();	
		jheads = source.readString();
		content = source.readString();
		head = source.readString();	
		type = source.readInt();
		examId = source.readInt();
	}
	
	// parcel
	public static final Parcelable.Creator<SQLStyleRecord> CREATOR = new Parcelable.Creator<SQLStyleRecord>() 
	{

		public SQLStyleRecord createFromParcel(Parcel source) {
			// vanilla constructor will do
			return new SQLStyleRecord(source);
		}

		public SQLStyleRecord[] newArray(int size) {
			return new SQLStyleRecord[size];
		}
	};
	
	// parcel
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The record's own fields first, in the order the Parcel constructor reads them.
		super.writeToParcel(dest, flags);
		dest.writeString(headings);
		dest.writeString(jheads);
		dest.writeString(content);
		dest.writeString(head);
		dest.writeInt(type);
		dest.writeInt(examId);
	}

	/**
	 * With a null contentSB only the head is built; otherwise the page is returned through
	 * contentSB with its self-closing script tags removed, and each referenced script becomes a
	 * local include in the head.
	 */
	private static String generateHead(Context context, String css, String content, StringBuilder contentSB) {
		String topMarginEM = "1em";
		
		String head = "";
		String cssStr = "";
		if (css != null && css.length() > 0) {
			cssStr = "<style>" + css;
			cssStr += "body{margin-top:" + topMarginEM + ";}\n";
			cssStr += XLINK_CSS;
			cssStr += "</style>";
		} else {
			cssStr = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
		}		
		head += cssStr;
		
		head += "<script src='file:///android_asset/notes.js' type='text/javascript'></script><script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";
		head += "<script src='file:///android_asset/jquery-1.11.0.min.js' type='text/javascript'></script>";
		head += HIGHLIGHT_JS_INCLUDES;
		head += "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>";
		
		if (contentSB != null) {
			// detect js and html external file issues
			//<head></head><script src='js/r9.js'/><script src="content/992/c34x27.js" />
			String js = "<script src=['\"]";
			
			// <script src='js/r9.js'/> should be <script src='js/r9.js'></script></head>
			if (content.matches("(?s).*" + js + "[^'\"]*['\"]/>.*")) {
				// Splits on every "<script src=" opening, self-closing or not. Index 0 is the text
				// before the first tag, and each later part starts with a path, e.g.
				// "js/r9.js'/>...".
				String[] paths = content.split(js); 	// matches <script src="/content/992/c79x210.js" />
				// Only the self-closing form is removed from the page; the split above already
				// captured the paths from the unmodified text.
				content = content.replaceAll(js + "[^'\"]*['\"]/>", "");	// remove the self-closing script tags
				for (int i=1; i<paths.length; i++) {
					// Cuts each part at its first quote, turning "js/r9.js'/>..." into "js/r9.js".
					paths[i] = paths[i].replaceAll("(?s)['\"].*", "");
				}
				for (int i=1; i<paths.length; i++) {		// skip first 'empty string' before first occurence of <script...
					String [] parsed = SQLStyleJS.processJSUrl(paths[i]);
					// Only URLs that processJSUrl splits into more than two parts become a
					// SQLStyleJS, whose file path is then included from local storage.
					if (parsed.length > 2) {
						SQLStyleJS sqlStyleJS = new SQLStyleJS(context, parsed[1], parsed[2]);
						head = head.replaceAll("</head>", "");
						head += "<script type='text/javascript' src='file://" + sqlStyleJS.getFilePath() + "'> </script>";
					}
				}
			}
			
			contentSB.append(content);
		}

		return "<head>" + head + "</head>";
	}
	
	public String getHead() {
		return head;
	}

	/**
	 * Returns null only for a null blob or a failed UTF-8 conversion. Corrupt or truncated input
	 * stops the loop and returns whatever was inflated so far, possibly an empty string.
	 */
	private String decompBlob(byte[] compressedBlob) {
		if (compressedBlob != null) {
	        Inflater decompressor = new Inflater();     
	        decompressor.setInput(compressedBlob, 0, compressedBlob.length);      
	        // Create an expandable byte array to hold the decompressed data
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(compressedBlob.length);
	        // Decompress the data
	        byte[] buf = new byte[1024];
	        while (!decompressor.finished()) {
	            try {
	                int count = decompressor.inflate(buf);
	                bos.write(buf, 0, count);
	                // truncated or empty input can never finish
	                if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
	                	break;
	                }
	            } catch (DataFormatException e) {
	            	// Keeps any bytes already written rather than discarding the partial result.
	            	break;
	            }
	        }
	        // Releases the Inflater's native zlib resources, which are not freed by the loop.
	        decompressor.end();
	        try {
	            bos.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        // Get the decompressed data, put back into string
	        byte[] decompressedData = bos.toByteArray();
	        
	        try {
				return new String(decompressedData, 0, decompressedData.length, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * For example, id 57 gives "ap:57".
	 */
	public String getUrl() {
		return "ap:" + id;
	}
	
	/**
	 * All HTML work already happened in the constructor, so there is nothing left to process.
	 */
	public Record.LoadResult processHTML(Context context) {
		return LoadResult.load_success;
	}

	/**
	 * Writes the page with the platform default charset to the relative path
	 * "sdcard/content.html", resolved against the process's working directory; IO errors are only
	 * printed.
	 */
	public void writeHTML(Context context) {
		File newFile = new File(WRITE_FILE);   
        
		try {
			newFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(newFile);
			try {
				fos.write(getHTML().getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts before the last "</body>", e.g. "x</body></html>" plus "<p>" gives
	 * "x<p></body></html>"; returns false and leaves content unchanged when there is no such tag.
	 */
	public boolean appendToHTMLBody(String html) {
		boolean appended = false;
		
		String token = "</body>";
		int slashBodyLoc = content.lastIndexOf(token);
		if (slashBodyLoc != -1) {
			String before = content.substring(0, slashBodyLoc);
			String after = content.substring(slashBodyLoc);
			content = before + html + after;
			appended = true;
		}
		
		return appended;
	}

	public String getHTML() {
		return content;
	}

	public int getCatCode() {
		// Returns -1 when the record has no category.
		return category != null ? category.getCatCode() : -1;
	}

	public String getAbbr() {
		return title;		// title is read from the database when the record is loaded
	}

	public String getPage(String tocLoc, String html, int pageWidth, DeCompressor decompressor) {
		
		return null;
	}
	
	public String getTOC(Context context) {
		return "<html><body>sql style TOC</body></html>";
	}
	
	/**
	 * JSON headings win when present; a parse failure yields an empty section. Otherwise pipe
	 * entries are numbered by position and empty ones skipped, so "Intro||Dosing" gives
	 * ("Intro","0") and ("Dosing","2").
	 */
	public IndexRecordSection getHeadings() {
		IndexRecordSection result = new IndexRecordSection();
		
		if (jheads != null) {
			try {
				result = new IndexRecordSection(new JSONObject(jheads));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (headings != null) {
			String[] hArr = StringFilter.getStringArray(headings, "|");
			int n = hArr.length;
		    for (int i = 0; i < n; i++) {
		    	if (hArr[i].length() > 0)
		    		result.add(new IndexRecordSection(hArr[i], "" + i));
		    }
		}

		return result;
	}
	
	public int getType() {
		return type;
	}
	
	public int getExamId() {
		return examId;
	}
	
	// fixed sample headings structure
	public IndexRecordSection getJSONHeadings() {
		// Ignores this record's data. The tree has three top entries, the third with two children,
		// and null is returned only if the fixed JSON fails to parse.
		IndexRecordSection result = null;
		try {
			result = new IndexRecordSection(new JSONObject("{\"h\": ["
					+ "{  \"t\": null,  \"p\": \"0\"},"
					+ "{  \"t\": \"EXACERBATION OF CHRONIC DISEASE\",  \"p\": \"1\"},"
					+ "{  \"t\": \"BAROTRAUMA DURING FLIGHT\",  \"p\": \"2\",  \"h\": ["
					+ "    {      \"t\": \"sub 2.1\",      \"p\": \"2.1\"    },    {       \"t\": \"sub 2.2\",      \"p\": \"2.2\"    }  ]}"
					+ "]}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
