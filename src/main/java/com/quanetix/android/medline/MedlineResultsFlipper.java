/*
 * Drives MEDLINE browsing as a stack of child views, with the key of each child kept in a parallel
 * list. Links reach navigate through the handler from getOverrideUrlHandler and become a citation,
 * search-results or web slide, which pushView puts on top; showPreviousSlide removes the top one.
 * Search results and citation titles are fetched in the background and filled into slides that are
 * already showing. showWebDialog is a separate static path that shows a page in a dialog and hands
 * record links back to the caller's handler.
 */
package com.quanetix.android.medline;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * A stack of MEDLINE slides: search results (from the server's search call), citations and web
 * pages. Each new slide goes on top; going back drops the top slide.
 */
public class MedlineResultsFlipper extends ViewFlipper {
	private UBActivity activity;
	private MedlineCategory mc;
	/**
	 * One key per child, index for index; pushView and showPreviousSlide change both lists
	 * together.
	 */
	private ArrayList<String> keys = new ArrayList<String>();

	/**
	 * The fourth argument is not read. With a null search, the flipper stays empty until something
	 * is pushed.
	 */
	public MedlineResultsFlipper(UBActivity activity, MedlineCategory mc, SearchData sd, Object unused) {
		super(activity);
		this.activity = activity;
		this.mc = mc;
		if (sd != null)
			showSearch(sd);
	}

	/** Adds a slide on top and shows it; a slide whose key is already on top is not added twice. */
	public void pushView(View v, String key, boolean animate) {
		// Only the top key is compared, so the same item can still appear twice if another slide
		// lies between the two.
		if (!keys.isEmpty() && keys.get(keys.size() - 1).equals(key))
			return;
		// Animations are set before adding, so they apply to this push only; null makes the change
		// instant.
		setInAnimation(animate ? AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left) : null);
		setOutAnimation(animate ? AnimationUtils.loadAnimation(activity, android.R.anim.slide_out_right) : null);
		keys.add(key);
		addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setDisplayedChild(getChildCount() - 1);
	}

	public boolean canGoBack() {
		return getChildCount() > 1;
	}

	public void showPreviousSlide() {
		int last = getChildCount() - 1;
		setInAnimation(null);
		setOutAnimation(null);
		// The slide below is shown before the top one is removed, with animations cleared so the
		// step back is instant; callers check canGoBack first, since with one child the target
		// index would be -1.
		setDisplayedChild(last - 1);
		removeViewAt(last);
		// Removing by the same index keeps keys aligned with the children.
		keys.remove(last);
	}

	public Handler getOverrideUrlHandler() {
		return new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				navigate((String) msg.obj);
				return true;
			}
		});
	}

	/** Citation links open a citation slide, searchdb: links a results slide, anything else a web slide. */
	private void navigate(String url) {
		// A MEDLINE URL without a PMID falls through to the later branches.
		if (MedlineCategory.isMedlineUrl(url) && MedlineCategory.getPMIDFromUrl(url) != null) {
			final String pmid = MedlineCategory.getPMIDFromUrl(url);
			MedlineWebView.getCitationTitleFromJSONGivenPMID(activity, mc, pmid, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					// The slide is pushed only when the title fetch answers, and that answer is
					// the PMID when no title could be had.
					showCitation(new Citation(Integer.parseInt(pmid), (String) msg.obj));
					return true;
				}
			}));
		} else if (url.startsWith(RecordViewClient.SEARCH_DB_PREFIX)) {
			try {
				// Uri.getQuery returns the decoded query, which SearchData encodes again; a
				// missing or malformed query shows its parse message instead of a slide.
				showSearch(new SearchData(Uri.parse(url).getQuery()));
			} catch (ParseException e) {
				UBActivity.showMessageDialog(activity, e.getMessage(), null);
			}
		} else {
			WebView wv = new WebView(activity);
			wv.loadUrl(url);
			// The URL is the key, so loading the same page twice in a row shows it once.
			pushView(wv, url, true);
		}
	}

	private void showCitation(Citation citation) {
		pushView(new CitationView(activity, this, mc, citation), citation.getViewKey(), true);
	}

	/** A results slide: the list of citations the server's search returns, with a save button. */
	private void showSearch(final SearchData sd) {
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		final TextView headerTV = new TextView(activity);
		int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
		headerTV.setPadding(pad, pad, pad, pad);
		headerTV.setText(sd.getDisplayString() + ": " + activity.getString(R.string.medline_searching));
		ll.addView(headerTV);

		final Button saveB = new Button(activity);
		saveB.setText(R.string.medline_save_search);
		saveB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MedlineDB.getDB(activity).saveSavable(sd, true, System.currentTimeMillis() + "", true);
				saveB.setEnabled(false);
			}
		});
		// Starts disabled when this search is already saved, because this slide offers no way to
		// unsave.
		saveB.setEnabled(!MedlineDB.getDB(activity).isSaved(MedlineDB.SavableType.search, sd.getKeyString()));
		ll.addView(saveB, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// citations and the adapter's rows are appended in the same order, so a list position
		// indexes both.
		final ArrayList<Citation> citations = new ArrayList<Citation>();
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		ListView lv = new ListView(activity);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showCitation(citations.get(position));
			}
		});
		ll.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// The first slide appears without animation; later results slides slide in.
		pushView(ll, sd.getViewKey(), getChildCount() > 0);

		// The slide is pushed before the request, so its header reads as searching until the
		// callback runs.
		PalmHelper.getWebDataInThread(activity, mc.getBaseUrl() + "medline/search?" + sd.getParamsString(), new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					JSONArray results = jo.getJSONArray("results");
					for (int i = 0; i < results.length(); i++) {
						JSONObject r = results.getJSONObject(i);
						Citation c = new Citation(r.getInt("pmid"), r.getString("title"));
						citations.add(c);
						String source = r.optString("source");
						// A source, when present, goes on a second line of the row.
						adapter.add(c.getDisplayString() + (source.equals("") ? "" : "\n" + source));
					}
					// The server's total is preferred, e.g. count 250 with 20 results shows 250;
					// without a count, the number of results received is shown.
					headerTV.setText(sd.getDisplayString() + ": " + activity.getString(R.string.medline_results_count, jo.optInt("count", results.length())));
				} catch (JSONException | NullPointerException e) {
					headerTV.setText(sd.getDisplayString() + ": " + activity.getString(R.string.medline_load_failed));
				}
				return true;
			}
		}));
	}

	/**
	 * Shows url in a dialog. Links in it go to navigationHandler the way record links do; with
	 * mc.getHideNav() the dialog has no back button.
	 */
	public static void showWebDialog(String url, final UBActivity activity, MedlineCategory mc, final Handler navigationHandler) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		final WebView wv = new WebView(activity);
		if (!mc.getHideNav()) {
			Button backB = new Button(activity);
			backB.setText(R.string.medline_back);
			backB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Steps back through the dialog's own history and closes the dialog at its
					// first page.
					if (wv.canGoBack())
						wv.goBack();
					else
						dialog.dismiss();
				}
			});
			ll.addView(backB);
		}
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// MEDLINE links other than viewdb: ones load in place by returning false; viewdb:
				// links are rewritten against the configured base URL and loaded here.
				if (MedlineCategory.isMedlineUrl(link)) {
					if (!link.startsWith("viewdb://"))
						return false;
					view.loadUrl(MedlineCategory.convertViewDBUrlToHttpNew(PropsLoader.getProperties(activity).getBaseUrl(activity), link));
					return true;
				}
				Bundle b = new Bundle();
				// RecordViewClient.hitTest fills the bundle; only a result of 1 with a handler
				// present forwards it and closes the dialog.
				if (RecordViewClient.hitTest(activity, view, link, b, false, true) == 1 && navigationHandler != null) {
					Message msg = new Message();
					msg.setData(b);
					navigationHandler.sendMessage(msg);
					dialog.dismiss();
				}
				// Returning true keeps any other non-MEDLINE link from loading in this web view.
				return true;
			}
		});
		wv.loadUrl(url);
		ll.addView(wv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setContentView(ll);
		dialog.show();
		// Stretches the shown dialog's window to fill the screen in both directions.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
