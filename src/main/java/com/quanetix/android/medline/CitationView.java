/*
 * Shows one citation as a scrolling column of text views that is filled in two steps. The locally
 * known title appears at once with a loading line, then a background fetch of the citation JSON
 * replaces the title, authors, source and abstract. The save button toggles the citation's
 * favourite row in MedlineDB and relabels itself from the database after each change, so its label
 * follows the stored state rather than a local flag.
 */
package com.quanetix.android.medline;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PalmHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One citation fetched from the server by PMID: title, authors, source and abstract, with a button
 * that keeps it in (or drops it from) the MEDLINE favourites.
 */
public class CitationView extends ScrollView {
	private Citation citation;
	private Button saveB;

	public CitationView(final UBActivity activity, MedlineResultsFlipper mrf, MedlineCategory mc, Citation citation) {
		super(activity);
		this.citation = citation;
		// 10 dp converted to pixels by screen density, e.g. 20 px at density 2.0.
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		final LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(pad, pad, pad, pad);
		addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		final TextView titleTV = addText(activity, ll, citation.getDisplayString(), 20);
		titleTV.setTypeface(null, Typeface.BOLD);
		final TextView authorsTV = addText(activity, ll, "", 16);
		final TextView sourceTV = addText(activity, ll, activity.getString(R.string.medline_loading), 14);
		final TextView abstractTV = addText(activity, ll, "", 16);

		saveB = new Button(activity);
		saveB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MedlineDB mdb = MedlineDB.getDB(activity);
				// Saving stamps the current time as the save date; unsaving, as a user action,
				// also records the PMID as a deleted favourite through MedlineDB.
				if (isSaved(mdb))
					mdb.deleteSavable(MedlineDB.SavableType.citation, CitationView.this.citation.getPMID(), true);
				else
					mdb.saveSavable(CitationView.this.citation, true, System.currentTimeMillis() + "", true);
				updateSaveButton(mdb);
			}
		});
		ll.addView(saveB, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateSaveButton(MedlineDB.getDB(activity));

		// The callback Handler is created on the thread that builds this view, so the text views
		// are updated on that thread.
		PalmHelper.getWebDataInThread(activity, MedlineWebView.getCitationUrl(mc, citation.getPMID()), new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				try {
					JSONObject jo = new JSONObject((String) msg.obj);
					// Missing fields fall back: the title to the local display string, the others
					// to empty text.
					titleTV.setText(jo.optString("title", CitationView.this.citation.getDisplayString()));
					authorsTV.setText(jo.optString("authors"));
					sourceTV.setText(jo.optString("source") + "  PMID " + CitationView.this.citation.getPMID());
					abstractTV.setText(jo.optString("abstract"));
				} catch (JSONException | NullPointerException e) {
					sourceTV.setText(R.string.medline_load_failed);
				}
				return true;
			}
		}));
	}

	private static TextView addText(UBActivity activity, LinearLayout ll, String text, int size) {
		TextView tv = new TextView(activity);
		tv.setText(text);
		tv.setTextSize(size);
		tv.setPadding(0, 0, 0, (int) (8 * activity.getResources().getDisplayMetrics().density));
		ll.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	private boolean isSaved(MedlineDB mdb) {
		return mdb.isSaved(MedlineDB.SavableType.citation, citation.getPMID());
	}

	private void updateSaveButton(MedlineDB mdb) {
		saveB.setText(isSaved(mdb) ? R.string.medline_unsave : R.string.medline_save);
	}
}
