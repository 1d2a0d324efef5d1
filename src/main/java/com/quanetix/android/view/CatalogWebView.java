package com.quanetix.android.view;

import com.quanetix.android.UBActivity;

/** The catalog page that replaces the home screen; Back walks its web history. */
public class CatalogWebView extends InAppWebView {
	public CatalogWebView(UBActivity activity, String url) {
		super(activity, url);
	}

	public boolean canGoBack() {
		return wv.canGoBack();
	}

	public void goBack() {
		wv.goBack();
	}
}
