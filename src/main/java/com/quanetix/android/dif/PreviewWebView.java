/*
 * Wraps a WebView that loads the preview page with JavaScript on and catches link clicks. Links
 * that Billing sees as buy links are not loaded; they go to buy, which asks Billing for the in-app
 * actions and acts on the first catalog or purchase action in the list. The view and its back
 * history are exposed so the hosting screen can embed it and send back presses to it.
 */
package com.quanetix.android.dif;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;

import java.util.ArrayList;

/**
 * The preview page in a WebView. A buy link (iap://…) starts the store purchase of the first
 * purchase or catalog action the server offers, as record buy links do; a catalog action is shown
 * in this view.
 */
public class PreviewWebView {
	private UBActivity activity;
	private WebView wv;

	public PreviewWebView(UBActivity activity, String previewUrl) {
		this.activity = activity;
		wv = new WebView(activity);
		wv.getSettings().setJavaScriptEnabled(true);
		// Returning false lets the WebView load ordinary links itself; returning true after buy
		// keeps the buy link from loading as a page.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!Billing.isBuyUrl(url))
					return false;
				buy(Billing.getProductIdFromCatalogButton(url));
				return true;
			}
		});
		wv.loadUrl(previewUrl);
	}

	private void buy(final String productIdFromUrl) {
		Billing.getInAppActions(activity, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// arg1 values 1 and 2 pick which "no actions" message is shown, and either one
				// ends the handling without reading the action list.
				if (msg.arg1 == 1 || msg.arg1 == 2) {
					UBActivity.showMessageDialog(activity, activity.getString(msg.arg1 == 1 ? R.string.no_actions_message_unbound : R.string.no_actions_message_google), null);
					return true;
				}
				Bundle bundle = msg.getData();
				ArrayList<InAppAction> actions = bundle == null ? null : bundle.<InAppAction>getParcelableArrayList("ACTION_LIST");
				if (actions == null)
					return true;
				// Only the first action typed catalog or purchase is acted on. Actions of other
				// types are skipped, and a list with neither type does nothing.
				for (InAppAction iaa : actions) {
					if (iaa.getType() == InAppAction.InAppActionType.catalog) {
						// An empty product id from the link leaves the action's own product id in
						// place.
						if (!productIdFromUrl.equals(""))
							iaa.setProductId(productIdFromUrl);
						wv.loadUrl(iaa.getUrl());
						return true;
					}
					if (iaa.getType() == InAppAction.InAppActionType.purchase) {
						Billing.launchGooglePlay(activity, iaa, new Handler(new Handler.Callback() {
							public boolean handleMessage(Message msg) {
								int code = msg.arg1;
								// Codes 1 to 3 map to the three failure reasons: code 2 shows the
								// launch-fail text, a space, then reason 2. Any other code shows
								// nothing.
								if (code >= 1 && code <= 3) {
									int reason = code == 1 ? R.string.store_launch_fail_reason_1 : code == 2 ? R.string.store_launch_fail_reason_2 : R.string.store_launch_fail_reason_3;
									UBActivity.showMessageDialog(activity, activity.getString(R.string.store_launch_fail) + " " + activity.getString(reason), null);
								}
								return true;
							}
						}));
						return true;
					}
				}
				return true;
			}
		}));
	}

	public View getView() {
		return wv;
	}

	public boolean canGoBack() {
		return wv.canGoBack();
	}

	public void goBack() {
		wv.goBack();
	}
}
