package com.quanetix.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ImageActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.UBUrl;

import java.util.HashMap;

/** Loads the page given by a url string into a web view, showing a no data text if loading fails.*/
public class AppInfoView {
	/**
	 * Sets up the web view, routes its callbacks through RecordViewClient handlers, and loads
	 * urlString. progRL may be null, in which case nothing hides a progress view on load.
	 */
	public AppInfoView(final UBActivity activity, WebView wv, TextView noDataTV, final RelativeLayout progRL, String urlString) {
		// A fully transparent background lets the layout behind the web view show through.
		wv.setBackgroundColor(Color.argb(0, 0, 0, 0)); // color (alpha, r, g, b), each 0 - 255
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setVerticalScrollBarEnabled(false); // remove scroll bar
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<RecordViewClient.CallbackType, Handler>();
		// A tapped record link opens IndexAndRecActivity with that record. A null record is
		// ignored.
		handlers.put(RecordViewClient.CallbackType.new_rec, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Record r = (Record)msg.obj;
				if (r != null) {
					// Only index records get the transmissions flag. Other record types are passed
					// on as they are.
					if (r instanceof IndexRecord)
						((IndexRecord)r).setIsTransmissionsRec(true);
					Intent i = new Intent();
					// start index rec activity...
					i.setClass(activity, IndexAndRecActivity.class);
					i.putExtra(UBActivity.IntentExtraField.record.name(), r);
					activity.startActivityForResult(i, 0);
				}
				// Returning false lets Handler.handleMessage run after this callback.
				return false;
			}
		}));
		handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				// launch web browser
				Bundle b = msg.getData();
				String webUrl = b.getString(RecordView.BundleKey.WEB_LINK.name());
				String internalWebUrl = b.getString(RecordView.BundleKey.INTERNAL_WEB_LINK.name());
				// Only one page is launched, and the web link takes priority when both links are
				// present.
				if (webUrl != null || internalWebUrl != null) { // internal links are launched the same way as web links
					if (webUrl == null)
						webUrl = internalWebUrl;
					UBUrl.webLaunch(webUrl, activity);
				}
				
				// launch image if an image link is found
				String[] imgLinkInfo = b.getStringArray(RecordView.BundleKey.IMAGE_LINK_INFO.name());
				// This check is separate from the link check, so one message can open both a
				// browser page and an image.
				if (imgLinkInfo != null) {
					Intent i = new Intent();
					i.setClass(activity, ImageActivity.class);
					i.putExtra(UBActivity.IntentExtraField.image_link_info.name(), imgLinkInfo);
					activity.startActivity(i);
				}
				return false;
			}
		}));
		// Without a progress view there is nothing to hide, so no loading_finished handler is
		// registered.
		if (progRL != null)
			handlers.put(RecordViewClient.CallbackType.loading_finished, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					progRL.setVisibility(View.GONE);
					return false;
				}
			}));
		Log.i("jjj", "AppInfoView: " + urlString);
		// show the web view; a load error switches to the no data text
		wv.setVisibility(View.VISIBLE);
		noDataTV.setVisibility(View.GONE);
		wv.loadUrl(urlString);
		// class only for overriding of error handling 
		class AppInfoViewClient extends RecordViewClient {
			public AppInfoViewClient(UBActivity activity, HashMap<CallbackType, Handler> handlers) {
				super(activity, handlers);
			}
			/**
			 * Any load error replaces the page with the no data text. The web view is not shown
			 * again by this class.
			 */
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				wv.setVisibility(View.GONE);
				noDataTV.setVisibility(View.VISIBLE);
			}
		}
		wv.setWebViewClient(new AppInfoViewClient(activity, handlers));
	}
	
	
	
	// derive language id from the country code in package resources
	public static String getLanguage(Context context) {
		// Codes not listed below are returned unchanged, so a new country code passes through as
		// its own language id.
		String countryCode = context.getString(R.string.country_code);
		if (countryCode.equals("uk"))
			countryCode = "en-GB";
		else if (countryCode.equals("fr"))
			countryCode = "fr";
		else if (countryCode.equals("zh"))
			countryCode = "zh-Hans";
		return countryCode;
	}




}
