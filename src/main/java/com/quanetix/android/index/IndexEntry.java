/*
 * Holds one index row as data that is fixed at construction, apart from a search string that
 * callers may set later. The short constructor leaves every number at zero, every flag false, the
 * strings null and the catind type at 1. getUrl builds the link from the id and page through
 * IndexRecord.getUrl, and appends the anchor after '#' only when one is set.
 */
package com.quanetix.android.index;

import com.quanetix.android.record.IndexRecord;

/**
 * One row of an index: a record (id = record code, page = its section) or a sub-index (id = the
 * catind rowid, page = its position in the parent).
 */
public class IndexEntry {
	private String name;
	private int id = 0;
	private int page = 0;
	private int catCode = 0;
	private boolean isSubindex = false;
	private boolean isAlpha = false;
	private String imageName = null;
	private String parentName = null;
	private String anchor = null;
	private int type = 1;
	/**
	 * The only field that can change after construction; it stays null until setSearchString is
	 * called.
	 */
	private String searchString = null;

	public IndexEntry(String name) {
		this.name = name;
	}

	public IndexEntry(String name, int id, int page, int catCode, boolean isSubindex, boolean isAlpha,
			String imageName, String parentName, String anchor, int type) {
		this.name = name;
		this.id = id;
		this.page = page;
		this.catCode = catCode;
		this.isSubindex = isSubindex;
		this.isAlpha = isAlpha;
		this.imageName = imageName;
		this.parentName = parentName;
		this.anchor = anchor;
		this.type = type;
	}

	public int getId() {
		return id;
	}

	public int getPage() {
		return page;
	}

	public String getName() {
		return name;
	}

	public int getCatCode() {
		return catCode;
	}

	public boolean isSubindex() {
		return isSubindex;
	}

	public boolean isAlpha() {
		return isAlpha;
	}

	public String getImageName() {
		return imageName;
	}

	public boolean hasImageName() {
		// Treats null and an empty name alike, so callers can test this instead of checking
		// getImageName for null.
		return imageName != null && imageName.length() > 0;
	}

	public String getParentName() {
		return parentName;
	}

	public int getCatindType() {
		return type;
	}

	/** The record url, e.g. "ap:1001-0-2" or, with an anchor, "ap:1001-0-0#dosage". */
	public String getUrl() {
		// The page is turned into text by concatenation because IndexRecord.getUrl takes it as a
		// String; a null anchor adds nothing to the link.
		return IndexRecord.getUrl(id, "" + page) + (anchor == null ? "" : "#" + anchor);
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	@Override
	public String toString() {
		return name;
	}
}
