/*
 * Reads a bundle's ZIP blob once, in the constructor, into an in-memory map from entry name to
 * bytes, and marks the bundle as failed if the record, its blob or the archive is unreadable.
 * get() hands back an entry as text or bytes by its extension. createImage() takes image bytes
 * from the bundle, from a category database's dt table or from an IMG resource, writes them to a
 * file and wraps the path in a ContentImage. getImageErrorMessage() builds the HTML page shown
 * when that fails.
 */
package com.quanetix.android.resource;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.sync.SQLiteDB;
import com.quanetix.android.sync.SQLiteRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A resource bundle: a resource whose blob is a ZIP archive of files (styles, forms, images).
 * Bundle id 0 is "no bundle": its images come from a category's dt table ("cat") or from IMG
 * resources ("app"). Images are written to DATA/tmp/img/ for the views that show them.
 */
public class ResourceBundle {

	private static final String[] TEXT_TYPES = {".css", ".xml", ".html", ".htm", ".js", ".txt", ".json"};
	private final int id;
	/**
	 * Filled only by the constructor; a repeated entry name keeps the last copy read.
	 */
	private final HashMap<String, byte[]> entries = new HashMap<String, byte[]>();
	/**
	 * Set when the record or blob is missing or the archive can't be read; createImage uses it to
	 * choose its failure text.
	 */
	private boolean error = false;

	private ResourceBundle(Context context, int id) {
		this.id = id;
		if (id == 0) {
			return;
		}
		ResourceRec rr = ResourceDB.getResourceDB(context).getResourceByID(context, id);
		if (rr == null || rr.getBlob() == null) {
			error = true;
			return;
		}
		try {
			ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(rr.getBlob()));
			byte[] buf = new byte[4096];
			for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// read returns -1 at the end of the current entry, which ends this copy;
				// getNextEntry then moves to the next one.
				for (int n = zis.read(buf); n > 0; n = zis.read(buf)) {
					bos.write(buf, 0, n);
				}
				entries.put(ze.getName(), bos.toByteArray());
			}
			zis.close();
		} catch (IOException e) {
			Log.e("ub", "ResourceBundle " + id + ": " + e);
			// Entries read before the failure stay in the map, so lookups of them still succeed.
			error = true;
		}
	}

	public static ResourceBundle getResourceBundle(Context context, int id) {
		// Each call builds a new bundle and unzips its blob again; nothing is cached.
		return new ResourceBundle(context, id);
	}

	public boolean hadError() {
		return error;
	}

	/**
	 * The entry's text for text files, its bytes otherwise, or null if the bundle has no such entry.
	 */
	public Object get(String name) {
		byte[] b = entries.get(name);
		if (b == null) {
			return null;
		}
		for (String t : TEXT_TYPES) {
			// Only the name is lowercased, so "STYLE.CSS" also comes back as text; any other
			// extension gives the raw bytes.
			if (name.toLowerCase().endsWith(t)) {
				return new String(b, StandardCharsets.UTF_8);
			}
		}
		return b;
	}

	/**
	 * imageName is "cat" or "app" for bundle 0 (idOrCat then holds the catcode for "cat"); for a real
	 * bundle fileName is the ZIP entry. Returns null, with the reason appended, when there is no image.
	 */
	public ContentImage createImage(Context context, String imageName, String idOrCat, String fileName, StringBuilder reason) {
		byte[] data = null;
		// The prefix keeps files of different sources apart in one folder: bundle 12 with entry
		// "a/b.png" writes "12-a_b.png", a category 5 image "cat5-…" and an IMG resource "app-…".
		String prefix = "" + id;
		if (fileName == null) {
			return fail(reason, "no file name");
		}
		if (id != 0) {
			data = entries.get(fileName);
		} else if ("cat".equals(imageName) && idOrCat != null) {
			prefix = "cat" + idOrCat;
			data = getCategoryData(context, idOrCat, fileName);
		} else if ("app".equals(imageName)) {
			prefix = "app";
			ResourceRec rr = ResourceDB.getResourceDB(context).getResourceByExtra(context, fileName, "IMG");
			data = rr == null ? null : rr.getBlob();
		}
		if (data == null) {
			// With bundle 0 and an imageName other than cat or app, data stays null and the
			// not-found text names bundle 0.
			return fail(reason, (error ? "resource bundle " + id + " is not available" : "image " + fileName + " not found in bundle " + prefix));
		}
		// Slashes become underscores so nested entry names stay directly in tmp/img; an existing
		// file of the same name is overwritten.
		File f = new File(UBActivity.getDataDir(context) + "tmp/img/" + prefix + "-" + fileName.replace('/', '_'));
		try {
			f.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();
		} catch (IOException e) {
			return fail(reason, "could not write " + f + ": " + e);
		}
		return new ContentImage(f.getAbsolutePath());
	}

	private static ContentImage fail(StringBuilder reason, String why) {
		if (reason != null) {
			reason.append(why);
		}
		return null;
	}

	private static byte[] getCategoryData(Context context, String catCodeStr, String name) {
		byte[] result = null;
		String baseDataDir = context.getString(R.string.base_data_dir);
		String crId = PropsLoader.getCreatorId(context);
		SQLiteRec srec;
		try {
			// A catcode that is not a number gives null, which createImage reports as not found.
			srec = SQLiteDB.getRecByCatcode(Integer.parseInt(catCodeStr), baseDataDir, crId);
		} catch (NumberFormatException e) {
			return null;
		}
		if (srec == null) {
			return null;
		}
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = SQLiteDatabase.openDatabase(UBActivity.getDataDir(baseDataDir, crId) + srec.getDBName(), null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			// Only the first row with that name is used.
			c = db.query("dt", new String[]{"data"}, "name=?", new String[]{name}, null, null, null);
			if (c.moveToFirst()) {
				result = c.getBlob(0);
			}
		} catch (SQLiteException e) {
			Log.e("ub", "ResourceBundle dt: " + e);
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	public static String getImageErrorMessage(String[] imgLinkInfo, StringBuilder reason) {
		StringBuilder sb = new StringBuilder("<html><body><p>The image could not be shown.</p><p>");
		for (String s : imgLinkInfo) {
			// Each link field is put in brackets, with null shown as empty brackets, and
			// HTML-escaped so it can't break the page.
			sb.append("[").append(android.text.TextUtils.htmlEncode(s == null ? "" : s)).append("]");
		}
		sb.append("</p>");
		if (reason != null && reason.length() > 0) {
			sb.append("<p>").append(android.text.TextUtils.htmlEncode(reason.toString())).append("</p>");
		}
		return sb.append("</body></html>").toString();
	}
}
