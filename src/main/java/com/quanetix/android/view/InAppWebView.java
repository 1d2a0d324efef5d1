/*
 * Builds a JavaScript-enabled WebView that loads a server page and sends its link taps to a
 * navigation handler through RecordViewClient. The handler reads the message bundle. A BUY_ACTION
 * parcel starts the store purchase, and an error dialog is shown if the launch fails. Otherwise a
 * web link is loaded back into the same view.
 */
package com.quanetix.android.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.record.RecordViewClient;

import java.util.HashMap;

/**
 * A server page (manage content, about us, add/remove journals) shown inside the app. Web links
 * stay in this web view; buy links start the store purchase.
 */
public class InAppWebView {
	protected WebView wv;

	public InAppWebView(final UBActivity activity, String url) {
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				InAppAction iaa = (InAppAction) b.getParcelable(RecordView.BundleKey.BUY_ACTION.name());
				String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
				// WEB_LINK takes precedence; INTERNAL_WEB_LINK is read only when WEB_LINK is
				// absent.
				if (webUrl == null)
					webUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
				// A buy action wins over any link in the same bundle, so such a tap never
				// navigates the view.
				if (iaa != null) {
					Billing.launchGooglePlay(activity, iaa, new Handler(new Handler.Callback() {
						public boolean handleMessage(Message msg) {
							// result codes 1 to 3 are the store launch failures
							if (msg.arg1 >= 1 && msg.arg1 <= 3)
								UBActivity.showMessageDialog(activity, activity.getString(R.string.store_launch_fail), null);
							return false;
						}
					}));
				} else if (webUrl != null) {
					wv.loadUrl(webUrl);
				}
				return false;
			}
		}));
		wv.setWebViewClient(new RecordViewClient(activity, handlers));
		wv.loadUrl(url);
	}

	/**
	 * The same WebView is returned every time, so callers must not add it to two parents.
	 */
	public View getView() {
		return wv;
	}
}
