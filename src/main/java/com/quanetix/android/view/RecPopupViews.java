package com.quanetix.android.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;

/** The pop-ups a record page asks for through the navigation handler's bundle. */
public class RecPopupViews {
	public enum PopupViewType { sections, crosslinks, recently_viewed, audio_media_player, video_media_player, none }

	public static PopupViewType getPopupViewType(Bundle b) {
		if (b.getBoolean(RecordView.BundleKey.SECTIONS_NAV.name(), false))
			return PopupViewType.sections;
		if (b.getBoolean(RecordView.BundleKey.CROSSLINKS_NAV.name(), false))
			return PopupViewType.crosslinks;
		if (b.getBoolean(RecordView.BundleKey.RECENTLY_VIEWED.name(), false))
			return PopupViewType.recently_viewed;
		if (b.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()) != null)
			return PopupViewType.audio_media_player;
		if (b.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()) != null)
			return PopupViewType.video_media_player;
		return PopupViewType.none;
	}

	/**
	 * A titled list of the recently viewed records; a tap sends the Record as msg.obj to onPick.
	 * Null when there are fewer than two records to list.
	 */
	public static LinearLayout getRecentlyViewedLayout(UBActivity activity, RecordView rv, Handler onPick) {
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(activity);
		tv.setText(R.string.recently_viewed_title);
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		ll.addView(tv);
		ListView lv = new ListView(activity);
		ll.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rv.setUpRecentlyViewedList(lv, onPick) ? ll : null;
	}

	/**
	 * Shows what a page script returned for a "ubjs:" link (HTML) in a dialog; its links are
	 * handled like the record's own links.
	 */
	public static void displayAlgorithmDialog(String message, RecordViewClient rvc, WebView wv) {
		String html = message.substring(message.indexOf(RecordViewClient.UBJS_PREFIX) + RecordViewClient.UBJS_PREFIX.length());
		Dialog d = new Dialog(wv.getContext());
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView dwv = new WebView(wv.getContext());
		dwv.getSettings().setJavaScriptEnabled(true);
		dwv.setWebViewClient(rvc);
		dwv.loadDataWithBaseURL(wv.getUrl(), html, "text/html", "utf-8", null);
		d.setContentView(dwv);
		d.setCanceledOnTouchOutside(true);
		d.show();
	}
}
