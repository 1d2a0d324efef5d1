/*
 * Lists the drugs the user has selected and lets a tap on a row's selected icon add the drug to or
 * remove it from the selected-drug store. onCreateView builds a DrugListAdapter over the store's
 * current selection, with a handler that forwards single-drug messages to the host. The host,
 * which onAttach requires to implement SelDrugSelectedListener, is told of each toggle. refresh
 * reloads the adapter's selected list and does nothing before onCreateView has made the adapter.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class SelectedDrugsFragment extends Fragment {
	
	/**
	 * Host activity, set in onAttach; it receives toggle positions and single-drug picks.
	 */
	public SelDrugSelectedListener mCallback;
	
//======================================================
//
//				Member Vars
//
//======================================================	
	
	private ListView selectedDrugsLV;
	/**
	 * Stays null until onCreateView, which is why refresh checks it.
	 */
	private DrugListAdapter drugListAdapter = null;
    private RelativeLayout drugsRL;
    private DIFSelectedDB selectedDB;
    private RelativeLayout progressBarHolder;
    
    public interface SelDrugSelectedListener {
    	// @param selIndex = the selected drug index
    	public void onSelDrugSelected(int selIndex);
    	public void onSingleDrugSelected(Drug drug);
    }
  
//******************************************************
//
//				Drug List Handler
//
//******************************************************
	
	private Handler drugListHandler = new Handler (new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// Expects msg.obj to be a Drug; any other object fails this cast.
			Drug drug = (Drug) msg.obj;
			mCallback.onSingleDrugSelected(drug);

			return true;
		}
	});	
	
//******************************************************
//
//				Fragment Life Cycle
//
//******************************************************

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
    	drugsRL = (RelativeLayout)
    			inflater.inflate(R.layout.selected_drugs_fragment, null);
    	progressBarHolder = (RelativeLayout) drugsRL.findViewById(R.id.dif_prog_bar_rl);
    	
		drugListAdapter = new DrugListAdapter(
				UBActivity.getmContext(),
				selectedDB.getSelectedDrugs(UBActivity.getmContext()),
				drugListHandler,
				true);
		
		selectedDrugsLV = (ListView) drugsRL.findViewById(
					R.id.selected_drugs_lv);
		// The empty-state view is shown in place of the list when the adapter has no rows.
		selectedDrugsLV.setEmptyView(drugsRL.findViewById(
					R.id.empty_selected_drugs));		
		selectedDrugsLV.setDividerHeight(3);
		selectedDrugsLV.requestFocus();
		selectedDrugsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        selectedDrugsLV.setAdapter(drugListAdapter);
        
        selectedDrugsLV.setOnItemClickListener(new ListView.OnItemClickListener() {
        	public void onItemClick(
        			AdapterView<?> parent,
   	                final View view,
   	                final int pos,
   	                long id
   	        ) {
        		// The drug is captured so the icon's listener acts on this row's drug.
        		final Drug drug = (Drug)drugListAdapter.getItem(pos);
        		// The icon's click listener is set each time its row is tapped, replacing any
        		// earlier one on the same view.
        		ImageView selectedImage = (ImageView) view.findViewById(R.id.selected_iv);
	            // The adapter attaches this listener as it makes each row, so the icon's first tap works.
	            selectedImage.setOnClickListener(new View.OnClickListener() {
	            	public void onClick(View v) {
	            		// Toggles by the store's current state rather than by the icon, so a
	            		// removed drug is added again on the next tap, and the reverse.
	            		if (selectedDB.isSelected(drug)) {
	            			selectedImage.setVisibility(View.INVISIBLE);
	            			// Clearing the adapter's static single-drug position means no row
	            			// stays marked as the single pick once its drug is removed.
	            			DrugListAdapter.curSinglePos = DrugListAdapter.CUR_SINGLE_NONE;
	            			selectedDB.removeDrug(drug);
	            			// Reloading from the database keeps the adapter in step with it, whatever
	            			// changed in the list since this listener was attached.
	            			drugListAdapter.refresh(DrugListAdapter.RefreshType.SELECTED);
	            			// Both branches report the same row position to the host after the
	            			// store has changed.
	            			mCallback.onSelDrugSelected(pos);
	            		} else {
	            			selectedDB.addDrug(drug); //the drug is added to the list
	            			mCallback.onSelDrugSelected(pos);
	            		}
	            	}
	            });    
        	}
		});
        
		return drugsRL;		
	}
    
  //******************************************************
//
//				Public Implementation
//
//******************************************************    
	
	public void refresh() {
		if (drugListAdapter != null) {
			drugListAdapter.refresh(DrugListAdapter.RefreshType.SELECTED);
		}
	}    
    
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without the interface fails the cast, and the failure is rethrown as a
		// RuntimeException naming the activity.
		try {
			mCallback = (SelDrugSelectedListener) activity;
		} catch (Exception e) {
			throw new RuntimeException(activity.toString()
					+ " must implement SelDrugSelectedListener");
		}
    }
	
}
