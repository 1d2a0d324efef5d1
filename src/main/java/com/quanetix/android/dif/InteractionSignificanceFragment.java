/*
 * Shows the interactions among the currently selected drugs in a list sorted by significance, and
 * opens the record for a tapped row. onCreateView loads the selected drug codes and items, asks
 * the interactions database for their interactions and hands them to the list adapter. It must run
 * before refresh, refreshWithSingle or scrollToTop, which use the views it inflates. A tapped row
 * starts a record activity for a result, and onActivityResult reports back to the host activity,
 * which onAttach requires to implement InteractionSelectedListener.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class InteractionSignificanceFragment extends Fragment {
	
	private final String TAG = "IntSignificanceFragment";
	
	/**
	 * Host activity, set in onAttach; onActivityResult calls it with -1 or 0.
	 */
	public InteractionSelectedListener mCallback;
	
//======================================================
//
//				Member Vars
//
//======================================================
	
	private DIFDB difDB;
	private ListView significanceLV;
    private RelativeLayout significanceRL;
    private InteractionListAdapter interactionListAdapter = null;
    /**
     * Replaced in onCreateView by the shared instance from getInstance.
     */
    private DIFSelectedDB selectedDB = new DIFSelectedDB();	
    
    
//======================================================
//
//				Callback Interface
//
//======================================================
	
    public interface InteractionSelectedListener {
    	public void onInteractionSelected(int idx);
    }

//******************************************************
//
//				Drug List Handler
//
//******************************************************
    
    private Handler drugListHandler = new Handler (new Handler.Callback() {
		
		// Marks every message from the adapter as handled and takes no other action.
		@Override
		public boolean handleMessage(Message msg) {				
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
    	
    	// Set first because getInteractions, called while the adapter is built below, reads difDB.
    	difDB = DIFDB.getInstance(UBActivity.getmContext());
    	selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
    	significanceRL = (RelativeLayout)
    			inflater.inflate(R.layout.interactions_significance_fragment, null);

    	interactionListAdapter = new InteractionListAdapter(
    			UBActivity.getmContext(),
    			getInteractions(),
    			drugListHandler);
    		
        significanceLV = (ListView) significanceRL.findViewById(
        		R.id.interactions_lv);
        significanceLV.setDivider(getResources().getDrawable(
        		R.drawable.list_divider));
        significanceLV.setDividerHeight(3);
        significanceLV.requestFocus();
        significanceLV.setAdapter(interactionListAdapter);
        
        //Interactions Category
	    String interactionsCode = CategoriesDB.getCategoriesDB(
	    		getActivity()).getCategory(602).getProperty(getActivity(),
	    		PropsLoader.Property.interactionskey.name());
        
        // The interactions category code read above is fetched once per view creation and captured
        // by this listener, which parses it on every tap.
        significanceLV.setOnItemClickListener(new ListView.OnItemClickListener() {
        
        	public void onItemClick(
        			AdapterView<?> parent,
   	                View view,
   	                int pos,
   	                long id
   	        ) {
        		
	        	int code;
	        	int realInteractionsCode = 0;
	        	DrugInteractionItem interaction = (DrugInteractionItem) interactionListAdapter.getItem(pos);
	        	
	        	// A code that fails to parse is logged and leaves realInteractionsCode at 0, so a
	        	// header row would then open record code 0.
	        	try {
	        		realInteractionsCode = Integer.parseInt(interactionsCode);
	        	} catch (NumberFormatException nfe) {
	        		Log.e(TAG, "InteractionSignificanceFragment.onItemClick() -> " + 
	        				nfe.getMessage());
	        	}
	        	
	        	// Header rows open the interactions category's record, and any other row opens the
	        	// record for its own code.
	        	if (interaction.getType() == DrugInteractionItem.Type.SIG_HEADER_ITEM) {
	        		code = realInteractionsCode;
	        	} else { 
	        		code = interaction.getCode();
	        	}
	        	
	        	// Rows whose severity is N, in either case, open nothing.
	        	if (!interaction.getSeverity().equalsIgnoreCase("N")) {	        		
	        		IndexRecord ir = new IndexRecord(new RecordUrl(code,0),null);
	        		
	        		// Tab mode opens the combined index-and-record screen, and otherwise
	        		// RecordActivity alone. Both start for a result with request code 0, so the
	        		// outcome arrives in onActivityResult.
	        		if (UBActivity.getTabMode()) {	        			
		                Intent i = new Intent();
		                i.setClass(getActivity(),IndexAndRecActivity.class);
		                i.putExtra(UBActivity.IntentExtraField.record.name(), ir);
		                startActivityForResult(i,0);
	        		} else { 
	        			//use RecordActivity instead
	        			
	        			Intent i = new Intent();
 			            i.setClass(UBActivity.getmContext(),RecordActivity.class);
 			            i.putExtra(UBActivity.IntentExtraField.record.name(), 
 			            		ir);
 			            startActivityForResult(i,0);
	        		}
	        	}
        	}
        });
        
        // Outside tab mode, refresh hides the warning banner and reloads the list through the
        // adapter's threaded refresh sorted by significance. In tab mode the adapter's current
        // items are only re-sorted.
        if ( !UBActivity.getTabMode())
            refresh();
        else
        	interactionListAdapter.sortBySignificance(true);
        
        return significanceRL;		
    }
   
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails this cast, and the failure is
			// rethrown as a RuntimeException naming the activity.
			mCallback = (InteractionSelectedListener) activity;
		} catch (Exception e) {
			throw new RuntimeException(activity.toString()
					+ " must implement InteractionSelectedListener");
		}
    }
    
//******************************************************
//
//				Public Implementation
//
//******************************************************    
	
    public void refresh() {
    	// Needs significanceRL, so it only works after onCreateView; it hides the banner that
    	// refreshWithSingle shows.
    	significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.GONE);
    	
    	if (interactionListAdapter != null) {
    		interactionListAdapter.refreshThreaded(InteractionListAdapter.Sort.SIGNIFICANCE);
    	}
    }
    
    public void refreshWithSingle(
    		Drug drug,
    		Handler refreshInteractionBanner,
    		Handler postShowSingleHandler) {
    	
    	// Shows the warning banner, then asks the adapter to reload around the single drug,
    	// passing both handlers on to it.
    	significanceRL.findViewById(R.id.warning_banner_ll).setVisibility(View.VISIBLE);
    	interactionListAdapter.refreshWithSingleThreaded(
    			drug,
    			InteractionListAdapter.Sort.SIGNIFICANCE,
    			refreshInteractionBanner,
    			postShowSingleHandler);
    }
    
    private ArrayList<DrugInteractionItem> getInteractions() {
		// Uses its own lookup of the selected-drug store rather than the selectedDB field.
		DIFSelectedDB selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
		ArrayList<String> selectedCodes =
        		selectedDB.getSelectedDrugCodes(UBActivity.getmContext());
		HashMap<String, Drug> drugItems =
				selectedDB.getSelectedDrugItems(UBActivity.getmContext(), false);
		return difDB.getInteractions(selectedCodes, drugItems);
    }
    
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
    	// Null data or data with no extras counts as a plain return and reports index 0.
    	Bundle intentBundle = (data!=null ? data.getExtras() : null);
    	if (intentBundle != null) {
    		String goHome = intentBundle.getString(UBActivity.IntentExtraField.go_home.name());
    		// Extras carrying go_home report -1, but only outside tab mode; extras without go_home
    		// report nothing.
    		if (goHome != null) {
    			if ( ! UBActivity.getTabMode())
    				mCallback.onInteractionSelected(-1);
    		}
    	} else {
    		mCallback.onInteractionSelected(0);
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    public void scrollToTop() {
    	// Selects the first list row after any header views, which brings the list back to its
    	// top.
    	significanceLV.setSelectionAfterHeaderView();
    }
	    
}
