package com.quanetix.android.record;

/**
 * A record address: code, table-of-contents number (journal articles) and section (page).
 * Parsed forms: "ap:<code>-<toc>-<page>", "ap:<code>", "<code>", "<code>-<toc>", each optionally
 * followed by "#page<n>" (the section) or "#<anchor>". A missing or unreadable code gives 0.
 */
public class RecordUrl {
	public static final String PREFIX = "ap:";

	private int code = 0;
	private int toc = 0;
	private String section = "0";
	private String anchor = "";

	public RecordUrl(String url) {
		if (url.startsWith(PREFIX)) {
			url = url.substring(PREFIX.length());
		}
		String[] parts = getRecordCodeFromURL(url).split("-");
		code = parseInt(parts[0]);
		if (parts.length > 1) {
			toc = parseInt(parts[1]);
		}
		if (parts.length > 2) {
			section = parts[2];
		}
		if (url.indexOf('#') != -1) {
			String frag = getAnchorFromURL(url);
			if (frag.startsWith("page")) {
				section = frag.substring(4);
			} else {
				anchor = frag;
			}
		}
	}

	public RecordUrl(int code) {
		this.code = code;
	}

	public RecordUrl(int code, int toc) {
		this.code = code;
		this.toc = toc;
	}

	public RecordUrl(int code, int toc, String page) {
		this.code = code;
		this.toc = toc;
		this.section = page;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getCode() {
		return code;
	}

	public int getToc() {
		return toc;
	}

	public String getSection() {
		return section;
	}

	public String getAnchor() {
		return anchor;
	}

	public static String getAnchorFromURL(String url) {
		return url.substring(url.indexOf('#') + 1);
	}

	public static String getRecordCodeFromURL(String url) {
		int hash = url.indexOf('#');
		return hash == -1 ? url : url.substring(0, hash);
	}

	/** url (without its fragment) + "#<anchor>", or + "#page<section>" when there is no anchor. */
	public static String appendSectionHash(String url, String anchor, int section) {
		return getRecordCodeFromURL(url) + "#" + (anchor != null && anchor.length() > 0 ? anchor : "page" + section);
	}
}
