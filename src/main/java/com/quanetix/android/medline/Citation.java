/*
 * Represents a MEDLINE citation built from a viewcit link, from a PMID and title, or from a
 * Parcel. The PMID is the key MedlineDB stores it under, and getParamsString rebuilds the "id="
 * part of the link. The Parcel is written and read in the same order: PMID, title, then save date.
 */
package com.quanetix.android.medline;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;

/**
 * One MEDLINE citation: its PMID and title.
 */
public class Citation extends MedlineDBSavable {
	private static final String ID = "id=";
	private static final String TITLE = "&title=";

	private String pmid;
	private String title;

	/** Parses "viewcit://?id=<pmid>&title=<title>"; the title is the rest of the link, so it may hold '&'. */
	public Citation(String viewcitLink) throws ParseException {
		int i = viewcitLink.indexOf('?');
		if (i == -1 || !viewcitLink.startsWith(ID, i + 1))
			throw new ParseException("not a citation link: " + viewcitLink, 0);
		i += 1 + ID.length();
		int t = viewcitLink.indexOf(TITLE, i);
		pmid = t == -1 ? viewcitLink.substring(i) : viewcitLink.substring(i, t);
		title = t == -1 ? "" : viewcitLink.substring(t + TITLE.length());
		// The PMID must be digits only, so an empty id or one followed by some other parameter is
		// rejected; a link without a title gets an empty title.
		if (!pmid.matches("\\d+"))
			throw new ParseException("bad PMID in citation link: " + viewcitLink, i);
	}

	public Citation(int pmid, String title) {
		this.pmid = Integer.toString(pmid);
		this.title = title;
	}

	public String getPMID() {
		return pmid;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public MedlineDB.SavableType getSavableType() {
		return MedlineDB.SavableType.citation;
	}

	@Override
	public String getDisplayString() {
		// A citation with no title is shown by its PMID, e.g. "PMID 123".
		return title == null || title.equals("") ? "PMID " + pmid : title;
	}

	@Override
	public String getKeyString() {
		return pmid;
	}

	@Override
	public String getParamsString() {
		return ID + pmid;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(pmid);
		dest.writeString(title);
		dest.writeLong(saveDate);
	}

	private Citation(Parcel in) {
		pmid = in.readString();
		title = in.readString();
		saveDate = in.readLong();
	}

	public static final Parcelable.Creator<Citation> CREATOR = new Parcelable.Creator<Citation>() {
		public Citation createFromParcel(Parcel in) {
			return new Citation(in);
		}

		public Citation[] newArray(int size) {
			return new Citation[size];
		}
	};
}
