/*
 * Shows the user's recent-record history in a list with an empty-state message and a clear button.
 * onCreateView inflates the shared layout, hides its top buttons and calls initialize in full
 * mode. A full call builds a RecordDBListModel and wires the list view; an update call refreshes
 * the model that already exists. The clear button empties the model and then calls initialize in
 * update mode. An analytics event is sent when the fragment becomes visible; if that happens
 * before onCreateView has set the activity, a flag delays it until the next initialize.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.MedlineActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlineDBSavable;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

public class RecentsFragment extends Fragment implements Savable{
	/**
	 * Set in onCreateView; it stays null before that, which is what setUserVisibleHint checks.
	 */
	private UBActivity activity;
	private RelativeLayout recentsRL;
	private HistoryDB historyDB;
	/**
	 * Built only by a full initialize and reused by update calls and the clear button.
	 */
	private RecordDBListModel historyDBLM = null;
	private Button clearRecentsB = null;
	/**
	 * Raised by setUserVisibleHint when visibility arrives before the activity exists, and cleared
	 * once initialize sends the event.
	 */
	private boolean sendGoogleAnalytics = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		activity = UBActivity.getmContext();
		
		// The layout is also used for favorites, so the top buttons are hidden below and the
		// bottom clear button is shown in setupClearRecentsButton.
		recentsRL = (RelativeLayout)inflater.inflate(R.layout.favs_history_body_rl, null);
		
		//remove top buttons for history
		RelativeLayout topButtonsRL = (RelativeLayout)recentsRL.findViewById(R.id.top_buttons_rl);
		topButtonsRL.setVisibility(View.GONE);
		RelativeLayout listRL = (RelativeLayout)recentsRL.findViewById(R.id.list_rl);
		
		initialize(ViewAllClickType.favorites, false);
		
		return recentsRL;
	}
	
	@Override
	public void initialize(ViewAllClickType initWith, boolean onlyUpdate) {
		//google analytics
		//activity has not been created when called from setUserVisibleHint
		if(sendGoogleAnalytics) {
			activity.googleAnalytics("recents_view", "", getClass().getSimpleName(), "");
			sendGoogleAnalytics = false;
		}
		
		String noHistoryTextHeading =	activity.getString(R.string.no_history_heading);
		String noHistoryTextBody =	activity.getString(R.string.no_history_body);
		
		LinearLayout noContentLL = (LinearLayout)recentsRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView)recentsRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView)recentsRL.findViewById(R.id.no_content_body_tv);

		//show no results text if none
		historyDB = new HistoryDB(activity);
		// The no-content block shows only when the history has zero entries.
		noContentLL.setVisibility(historyDB.size()>0?View.GONE:View.VISIBLE);
		noContentHeadingTV.setText(Html.fromHtml(noHistoryTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noHistoryTextBody).toString());

		// An update call needs historyDBLM from an earlier full call, or the refresh would be
		// called on null.
		if(onlyUpdate) {
			historyDBLM.refreshFromDB();
			historyDBLM.notifyDataSetInvalidated();
		}
		else {
			//set up the list view of records
			ListView historyLV = (ListView)recentsRL.findViewById(R.id.records_lv);
			historyDBLM = new RecordDBListModel(activity, historyDB);
			setUpListView(activity, historyLV, historyDBLM);
		}
		// Runs on both paths, so the button's enabled state and click listener are set again after
		// each refresh.
		setupClearRecentsButton();
	}
	
	//if the activity is not available yet, defer the analytics call to initialize
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if(isVisibleToUser) {
	    	if(activity != null) {
	    		activity.googleAnalytics("recents_view", "", getClass().getSimpleName(), "");
	    	}
	    	else{
	    		sendGoogleAnalytics = true;
	    	}
	    }
	}
	
	private void setUpListView(final Activity activity, ListView lv, final RecordDBListModel dblm) {
		// Read once when the listener is built, so the tab or single-activity choice stays fixed
		// for this list.
		final boolean isTab = UBActivity.getTabMode();
		lv.setAdapter(dblm);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				Record rec;
				MedlineDBSavable mdbs;
				
				rec = (Record)dblm.getItem(pos);
				if(rec != null){
					if(isTab) {
						//start the record in activity: fragment model
						Intent i = new Intent();
						// A record whose getType returns 2 opens in ExamActivity; any other type
						// opens in IndexAndRecActivity.
						i.setClass(activity, rec.getType(activity)==2?ExamActivity.class:IndexAndRecActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), rec);
						activity.startActivityForResult(i,0);
					}
					else {
						//start the record in activity: singlestance model
						Intent i = new Intent();
						i.setClass(activity, RecordActivity.class);
						i.putExtra(UBActivity.IntentExtraField.record.name(), rec);			
						activity.startActivityForResult(i,0);
					}
				}
				else {
					mdbs = ((FavMedRecord)dblm.getItem(pos)).getMedlineSavable();
					//start the medline search		
					MedlineCategory mc = new MedlineCategory(activity);
					Intent i = new Intent();
					i.setClass(activity, MedlineActivity.class);
					i.putExtra(UBActivity.IntentExtraField.category.name(), mc);			
					i.putExtra(UBActivity.IntentExtraField.search_data.name(), mdbs);
					// Started from the fragment rather than the activity, so the result comes back
					// to this fragment's onActivityResult.
					RecentsFragment.this.startActivityForResult(i,0);
				}
			}
		});
		
	}
	
	private void setupClearRecentsButton() {
		RelativeLayout bottomButtonsRL = (RelativeLayout)recentsRL.findViewById(R.id.bottom_buttons_rl);
		bottomButtonsRL.setVisibility(View.VISIBLE);
		clearRecentsB = (Button)bottomButtonsRL.findViewById(R.id.clear_recents_b);
		
		// With an empty history the button is disabled, so it cannot be pressed to clear an
		// already empty list.
		clearRecentsB.setEnabled(historyDB.size()>0);
		
		clearRecentsB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rows are removed before the update call so the list, empty message and
				// button state all show the cleared history.
				historyDBLM.removeAll();
				initialize(ViewAllClickType.history, true);
				Toast.makeText(RecentsFragment.this.activity, activity.getString(R.string.clear_recents_msg), Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Savable hook; its body is empty, so calling it has no effect.
	 */
	@Override
	public void save() {

	}
}
