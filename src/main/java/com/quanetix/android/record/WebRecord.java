/*
 * Wraps a plain web address as a record: the URL is kept in webUrl, parcelled after the base
 * record's fields and returned by getUrl(). Loading does no work, since processHTML() calls
 * initialize() only while the record is not_loaded, and that just marks it load_success. getHTML()
 * gives null and writeHTML() writes nothing. Subclasses use the protected constructor and fill
 * webUrl later.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.category.ContentCategory;

/**
 * A web page shown in the record view; getUrl() is the page's URL. It has no record data to load.
 */
public class WebRecord extends Record {
	protected String webUrl;

	public WebRecord(String url, ContentCategory cat, String title) {
		super(0, cat, title);
		this.webUrl = url;
	}

	protected WebRecord(int id, ContentCategory cat, String title, long time) {
		super(id, cat, title, time);
	}

	public WebRecord(Parcel source) {
		super(source);
		// Must read the URL at the same point writeToParcel writes it, after the base record's
		// fields, or every later field shifts.
		webUrl = source.readString();
	}

	public static final Parcelable.Creator<WebRecord> CREATOR = new Parcelable.Creator<WebRecord>() {
		public WebRecord createFromParcel(Parcel source) {
			return new WebRecord(source);
		}

		public WebRecord[] newArray(int size) {
			return new WebRecord[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(webUrl);
	}

	@Override
	protected byte[] initialize(Context context) {
		loadResult = LoadResult.load_success;
		return null;
	}

	@Override
	public boolean isSameAs(Record rec) {
		// Two records whose URLs are both null never match, because this side's null becomes the
		// text "null", which is not equal to the other's null.
		return rec instanceof WebRecord && String.valueOf(webUrl).equals(((WebRecord) rec).webUrl);
	}

	@Override
	public String getUrl() {
		return webUrl;
	}

	@Override
	public int getCatCode() {
		return category != null ? category.getCatCode() : -1;
	}

	@Override
	public String getHTML() {
		return null;
	}

	@Override
	public LoadResult processHTML(Context context) {
		if (loadResult == LoadResult.not_loaded) {
			initialize(context);
		}
		return loadResult;
	}

	@Override
	public void writeHTML(Context context) {
	}
}
