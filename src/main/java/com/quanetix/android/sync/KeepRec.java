package com.quanetix.android.sync;

/**
 * One survey form submission kept until the next sync sends it to the account: the submit URL
 * (its query holds the answers), the record code, the form's ui value and its resource bundle id.
 */
public class KeepRec {

	private final String url;
	private final int code;
	private final String ui;
	private final String bundleResID;
	private final long time;

	public KeepRec(String url, int code, String ui, String bundleResID) {
		this(url, code, ui, bundleResID, System.currentTimeMillis());
	}

	KeepRec(String url, int code, String ui, String bundleResID, long time) {
		this.url = url;
		this.code = code;
		this.ui = ui;
		this.bundleResID = bundleResID;
		this.time = time;
	}

	public String getUrl() {
		return url;
	}

	public int getCode() {
		return code;
	}

	public String getUi() {
		return ui;
	}

	public String getBundleResID() {
		return bundleResID;
	}

	public long getTime() {
		return time;
	}
}
