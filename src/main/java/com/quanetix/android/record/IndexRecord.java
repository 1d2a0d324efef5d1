/*
 * Loads and exposes one content-category record. The constructors take code, toc, section and
 * anchor from a RecordUrl, or rebuild them from a Parcel. Loading is lazy: init runs initialize
 * only while loadResult is not_loaded, and the superclass initialize supplies the raw bytes.
 * getHTML prefers sqlStyleRec when it is set, otherwise it returns the text decoded here. Scanning
 * that HTML for links feeds getHasCrosslinks and loadCrosslinks, which resolves the codes through
 * CategoriesDB.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A record of a content category, addressed "ap:<code>-<toc>-<section>". SQL-style records take
 * their HTML, type and headings from the SQLStyleRecord that initialize builds; legacy records
 * take the HTML that follows the four strings of the record data.
 */
public class IndexRecord extends Record {
	/**
	 * Captures only the digits after href="batman: so href="batman:1234-5" yields 1234.
	 */
	private static final Pattern RECORD_LINK = Pattern.compile("href=\"batman:(\\d+)");

	/**
	 * Kept as a string; getSectionNum parses it and falls back to 0.
	 */
	public String section = "0";
	private int toc = 0;
	private boolean isTransmissionsRec = false;
	private String html = null;
	private ArrayList<IndexRecord> crosslinks = new ArrayList<IndexRecord>();

	public IndexRecord(RecordUrl ru, ContentCategory cat) {
		super(ru.getCode(), cat);
		setFromUrl(ru);
	}

	public IndexRecord(RecordUrl ru, ContentCategory cat, String title, long time) {
		super(ru.getCode(), cat, title, time);
		setFromUrl(ru);
	}

	/**
	 * Reads the fields in the order writeToParcel writes them after the superclass part; html and
	 * crosslinks are not parcelled.
	 */
	public IndexRecord(Parcel source) {
		super(source);
		toc = source.readInt();
		section = source.readString();
		isTransmissionsRec = source.readInt() == 1;
	}

	private void setFromUrl(RecordUrl ru) {
		toc = ru.getToc();
		section = ru.getSection();
		setAnchor(ru.getAnchor());
	}

	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel(Parcel source) {
			return new IndexRecord(source);
		}

		public IndexRecord[] newArray(int size) {
			return new IndexRecord[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(toc);
		dest.writeString(section);
		dest.writeInt(isTransmissionsRec ? 1 : 0);
	}

	/** The record named by the category's "default" (else "cdr") property, or null. */
	public static IndexRecord getDefaultRecordForCategory(IndexAndRecActivity activity, ContentCategory cat) {
		// "default" is tried first. A value that is not an integer is skipped, so "default"="x"
		// with "cdr"="42" gives record 42.
		for (String prop : new String[]{"default", "cdr"}) {
			String code = cat.getProperty(activity, prop);
			try {
				if (code != null) {
					// trim lets the property value carry surrounding whitespace.
					return new IndexRecord(new RecordUrl(Integer.parseInt(code.trim())), cat);
				}
			} catch (NumberFormatException e) {
			}
		}
		return null;
	}

	public static String getUrl(int code, String page) {
		// The toc part is always 0 here, and page fills the section part.
		return RecordUrl.PREFIX + code + "-0-" + page;
	}

	@Override
	protected byte[] initialize(Context context) {
		byte[] recBytes = super.initialize(context);
		if (recBytes != null) {
			int[] numData = new int[2];
			// Only numData[0] is used: the HTML starts one byte after it. For example,
			// numData[0]=99 on a 500-byte record decodes bytes 100..499. If the encoding is
			// unsupported, html stays null.
			parseRecordData(recBytes, null, null, null, null, numData);
			int start = numData[0] + 1;
			try {
				html = new String(recBytes, start, recBytes.length - start, ENCODING);
			} catch (UnsupportedEncodingException e) {
			}
		}
		return recBytes;
	}

	public void init(Context context) {
		// Once a load has been attempted (success or failure), initialize is not run again, so
		// repeated calls are cheap.
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
	}

	@Override
	public String getUrl() {
		return RecordUrl.PREFIX + id + "-" + toc + "-" + section;
	}

	public String getUrlForWebView() {
		// For example, section "3" appends "#page3", the form IndexRecordSection page ids are
		// shown at.
		return getUrl() + "#page" + section;
	}

	public int getSectionNum() {
		try {
			return Integer.parseInt(section);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}

	@Override
	public String getHTML() {
		return sqlStyleRec != null ? sqlStyleRec.getHTML() : html;
	}

	@Override
	public LoadResult processHTML(Context context) {
		// Adds no work of its own; the outcome is the loadResult left by initialize.
		init(context);
		return loadResult;
	}

	@Override
	public void writeHTML(Context context) {
		if (sqlStyleRec != null) {
			sqlStyleRec.writeHTML(context);
		}
	}

	public IndexRecordSection getSections(Context context) {
		init(context);
		// Records without an SQLStyleRecord have no heading tree, so this returns null.
		return sqlStyleRec != null ? sqlStyleRec.getHeadings() : null;
	}

	/** True when the category's "dictionary" property is "true". */
	public boolean getDictionaryMode(Context context) {
		init(context);
		return category != null && "true".equals(category.getProperty(context, "dictionary"));
	}

	/** The codes of the other records this record links to (href="<code>"). */
	private SparseIntArray getLinkedCodes(Context context) {
		init(context);
		SparseIntArray ids = new SparseIntArray();
		String h = getHTML();
		Matcher m = RECORD_LINK.matcher(h == null ? "" : h);
		while (m.find()) {
			int code = Integer.parseInt(m.group(1));
			// Links back to this record are skipped, and keying by code collapses repeated links
			// to one entry.
			if (code != id) {
				ids.put(code, code);
			}
		}
		return ids;
	}

	public boolean getHasCrosslinks(Context context) {
		return getLinkedCodes(context).size() > 0;
	}

	/** Crosslinks: the records of this category that this record links to. */
	public void loadCrosslinks(Context context) {
		SparseIntArray ids = getLinkedCodes(context);
		// Without a category the crosslinks are an empty list, never null.
		crosslinks = category == null ? new ArrayList<IndexRecord>()
				: CategoriesDB.getCategoriesDB(context).findIndexRecords(context, category.getName(), ids);
	}

	public ArrayList<IndexRecord> getCrosslinks() {
		return crosslinks;
	}

	public void setIsTransmissionsRec(boolean isTransmissionsRec) {
		this.isTransmissionsRec = isTransmissionsRec;
	}
}
