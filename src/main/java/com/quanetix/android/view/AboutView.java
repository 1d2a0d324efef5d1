/*
 * Builds a FrameLayout holding one WebView with JavaScript on, its minimum height set by
 * updateHeight. Link handling goes to RecordViewClient with two handlers. new_rec messages go
 * straight to the caller's openRecordHandler, and navigation messages are opened through
 * UBUrl.webLaunch. The page URL is built from the server base URL, the creator id, the platform
 * for the current tab mode, the build string and the customer key.
 */
package com.quanetix.android.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

/**
 * The about page of the app, loaded from the server. A record link goes to openRecordHandler as
 * msg.obj; web links open in the browser.
 */
public class AboutView extends FrameLayout {
	private WebView wv;

	public AboutView(final UBActivity activity, final Handler openRecordHandler) {
		super(activity);
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		addView(wv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		updateHeight(activity);

		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		handlers.put(RecordViewClient.CallbackType.new_rec, openRecordHandler);
		handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				// WEB_LINK is tried first, and INTERNAL_WEB_LINK only when it is absent; either
				// way, webLaunch picks the in-app WebActivity or the browser by the link's host.
				String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
				if (webUrl == null)
					webUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
				if (webUrl != null)
					UBUrl.webLaunch(webUrl, activity);
				// Returning false lets the Handler's own handleMessage run as well, and here that
				// is the default, which does nothing.
				return false;
			}
		}));
		wv.setWebViewClient(new RecordViewClient(activity, handlers));

		PropsLoader props = PropsLoader.getProperties(activity);
		String platform = UBActivity.getPlatform(UBActivity.getTabMode());
		// appIdStr joins creator id, platform and build with underscores, and the same platform
		// value is sent again as pl.
		wv.loadUrl(props.getBaseUrl(activity) + UBActivity.MAIN_SERVLET_NAME + "/about_unbound?appIdStr="
				+ PropsLoader.getCreatorId(activity) + "_" + platform + "_" + UBActivity.getBuildString(activity)
				+ "&pl=" + platform + "&akey=" + props.getCustomerKey());
	}

	/** The page takes two thirds of the screen height, so the dialog fits after a rotation. */
	public void updateHeight(UBActivity activity) {
		// Integer arithmetic: a display 1920 pixels high gives 1920 * 2 / 3 = 1280 as the minimum
		// height.
		setMinimumHeight(UBActivity.getDisplayMetrics(activity).heightPixels * 2 / 3);
	}
}
