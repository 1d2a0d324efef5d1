/*
 * Builds a vertical layout that holds a back-button bar and a WebView loading the given URL. Each
 * link the page navigates to passes through shouldOverrideUrlLoading. Ordinary links load in the
 * WebView. A signin: link stops navigation, and its query parameters go as one JSON string to the
 * handler, with the what code the caller passed in. The caller places getView() in its own UI and
 * may call hideButtons to remove the bar.
 */
package com.quanetix.android.utility;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.quanetix.android.UBActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in / key activation page in a WebView, with a back button bar above it. When the page
 * finishes, it navigates to signin://done?customer_key=...&key_status=...; that link is not loaded:
 * its query is handed to overrideUrlHandler as a JSON string (msg.obj), e.g.
 * {"customer_key":"...","key_status":"active"}.
 */
public class SignInWebView {
	public static final String DONE_SCHEME = "signin";
	private final LinearLayout ll;
	private final LinearLayout buttonsLL;
	private final WebView wv;

	public SignInWebView(UBActivity activity, String url, final Handler overrideUrlHandler, int what, boolean javaScript) {
		final int msgWhat = what;
		ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		buttonsLL = new LinearLayout(activity);
		Button backB = new Button(activity);
		backB.setText("<");
		backB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// wv is assigned later in the constructor, but this listener runs only on a click,
				// after construction has finished.
				if (wv.canGoBack())
					wv.goBack();
			}
		});
		buttonsLL.addView(backB);
		ll.addView(buttonsLL);
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(javaScript);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				Uri uri = Uri.parse(link);
				// Returning false lets the WebView load any other scheme itself, http and https
				// included.
				if (!DONE_SCHEME.equals(uri.getScheme()))
					return false;
				JSONObject jo = new JSONObject();
				try {
					// A repeated parameter yields only its first value, because getQueryParameter
					// returns the first match; a link with no query sends "{}".
					for (String name : uri.getQueryParameterNames())
						jo.put(name, uri.getQueryParameter(name));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = msgWhat;
				msg.obj = jo.toString();
				overrideUrlHandler.sendMessage(msg);
				// Returning true keeps the WebView from trying to load the signin: link.
				return true;
			}
		});
		ll.addView(wv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wv.loadUrl(url);
	}

	public void hideButtons() {
		buttonsLL.setVisibility(View.GONE);
	}

	public View getView() {
		return ll;
	}
}
