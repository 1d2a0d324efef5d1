package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.WebActivity;

/** Opening web links: pages of the app's own server open inside the app, others in the browser. */
public class UBUrl {

	/** True for a link to the account/content server (the base_url setting's host). */
	public static boolean useInternalBrowser(Context context, String url) {
		String host = Uri.parse(PropsLoader.getProperties(context).getBaseUrl(context)).getHost();
		return url != null && host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	public static void webLaunch(String url, Activity activity) {
		Intent i;
		if (useInternalBrowser(activity, url)) {
			i = new Intent();
			i.setClass(activity, WebActivity.class);
			i.putExtra(UBActivity.IntentExtraField.url.name(), url);
		} else {
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		try {
			activity.startActivity(i);
		} catch (ActivityNotFoundException e) {
			Log.e("ub", "webLaunch(): " + e);
		}
	}
}
