/*
 * Shows the interaction list grouped by drug name through InteractionListAdapter with Sort.NAME.
 * On creation it loads interactions for the selected drugs, then reloads them in the background
 * or, in tab mode, groups the loaded list at once. Tapping a row opens the record for that item's
 * code, and the opened activity's result is passed to the hosting activity through
 * InteractionSelectedListener. refresh and refreshWithSingle use the inflated layout, so
 * onCreateView must have run first.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;

import java.util.ArrayList;
import java.util.HashMap;

public class InteractionNameFragment extends Fragment {
	private RelativeLayout significanceRL;
	private ListView nameLV;
	private DIFDB difDB;

	private InteractionListAdapter interactionListAdapter = null;

	/**
	 * Set in onAttach; receives -1 or 0 depending on how the opened record activity returned.
	 */
	public InteractionSelectedListener mCallback;

	/**
	 * Passed to the adapter; it consumes every message without acting on it.
	 */
	private Handler drugListHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			return true;
		}
	});

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		difDB = DIFDB.getInstance(UBActivity.getmContext());
		
		significanceRL = (RelativeLayout) inflater.inflate(R.layout.interactions_significance_fragment, null);
		
		// The adapter casts this context to InteractionsChangedListener, so the object returned by
		// UBActivity.getmContext() must implement it.
		interactionListAdapter = new InteractionListAdapter(UBActivity.getmContext(), getInteractions(), drugListHandler);
		
		// get drug list view items
		nameLV = (ListView) significanceRL.findViewById(R.id.interactions_lv);
		nameLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
		nameLV.setDividerHeight(3);
				
		nameLV.requestFocus();
		nameLV.setAdapter(this.interactionListAdapter);
		nameLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
				
				DrugInteractionItem interaction = (DrugInteractionItem) interactionListAdapter.getItem(pos);

				int code = interaction.getCode();
				
				IndexRecord ir = new IndexRecord(new RecordUrl(code, 0), null);

				// check if this is a dual pane tablet device
				if (UBActivity.isTabletStatic()) {
					Intent i = new Intent();
		
					i.setClass(getActivity(), IndexAndRecActivity.class);
					i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
					startActivityForResult(i, 0);
				} else {
					Intent i = new Intent();
		
					i.setClass(UBActivity.getmContext(), RecordActivity.class);
					i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
					startActivityForResult(i, 0);
				}
			}
		});
		
		// Tab mode groups the list loaded above immediately, reading whatever DIFDB.noInteractions
		// currently holds.
		if (!UBActivity.getTabMode()) {
			refresh();
		} else {
			interactionListAdapter.sortByName(null);
		}
		
		return significanceRL;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallback = (InteractionSelectedListener) activity;

		} catch (Exception e) {
			// A host that does not implement the listener fails at attach time with this message
			// rather than later at a callback.
			throw new RuntimeException(activity.toString() + " must implement InteractionSelectedListener");
		}
	}

	public void refresh() {
		// The warning banner is hidden for the multi-drug view and shown by refreshWithSingle.
		significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.GONE);

		if (interactionListAdapter != null) {
			interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.NAME);
		}
	}

	public void refreshWithSingle(Drug drug, Handler refreshInteractionBanner, Handler postShowSingleHandler) {
		significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.VISIBLE);

		interactionListAdapter.refreshWithSingleThreaded(drug, InteractionListAdapter.Sort.NAME, refreshInteractionBanner, postShowSingleHandler);
	}

	private ArrayList<DrugInteractionItem> getInteractions() {
		
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
		ArrayList<String> selectedCodes = selectedDB.getSelectedDrugCodes(UBActivity.getmContext());
		// Passes true here, where the adapter's threaded reload passes false.
		HashMap<String, Drug> drugItems = selectedDB.getSelectedDrugItems(UBActivity.getmContext(), true);
		return difDB.getInteractions(selectedCodes, drugItems);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		Bundle intentBundle = null;

		if (intent != null)
			intentBundle = intent.getExtras();

		// No extras at all reports 0; a go_home extra reports -1 outside tab mode; extras without
		// go_home report nothing.
		if (intentBundle != null) {
			// Forward user back to drug list
			String goHome = intentBundle.getString(UBActivity.IntentExtraField.go_home.name());

			if (goHome != null) {
				if (!UBActivity.getTabMode())
					mCallback.onInteractionSelected(-1);
			}

		} else {
			mCallback.onInteractionSelected(0);
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public void scrollToTop() {
		this.nameLV.setSelectionAfterHeaderView();
	}

	public interface InteractionSelectedListener {
		public void onInteractionSelected(int position);
	}
}
