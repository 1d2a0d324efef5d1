/*
 * Shows every drug from DIFDB in a multi-select list with a search bar that filters it as the user
 * types. Tapping a row toggles its selection, updates the check mark, reports the row position to
 * the host activity through DrugSelectedListener and then clears the search text. The resetList
 * flag lets the text watcher skip reloading the list for that clear. onAttach requires the host to
 * implement the listener, and onCreateView must run before refresh or clearAndResetFindDrugsList,
 * since both use views it creates. Touches outside text fields, and loss of focus on the search
 * bar, hide the soft keyboard.
 */
package com.quanetix.android.dif;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

public class AllDrugsFragment extends Fragment {

	private DrugListAdapter drugListAdapter = null;
	private ListView allDrugsLV;
	private DIFDB difDB;
	private DIFSelectedDB selectedDB = new DIFSelectedDB();
	private RelativeLayout drugsRL;
	private LinearLayout clearSearch;
    private RelativeLayout interactionsView;
    private EditText drugSearchBar;
    /**
     * False only between a row tap and the text change caused by clearing the search bar. The
     * watcher then sets it back to true and returns before reloading the list.
     */
    private boolean resetList = true;
	
    
    /**
     * Consumes every message and does nothing else, so anything the adapter posts here has no
     * further effect.
     */
    private Handler drugListHandler = new Handler(new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            return true;
        }
    });
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	difDB = DIFDB.getInstance(UBActivity.getmContext());
    	selectedDB = DIFSelectedDB.getInstance(UBActivity.getmContext());
    	
    	drugsRL = (RelativeLayout) inflater.inflate(R.layout.all_drugs_fragment, null);
		// Runs before the adapter is set, so only views present in the inflated layout get the
		// keyboard-hiding touch listener.
		setupUI(drugsRL);
		
		interactionsView = (RelativeLayout) inflater.inflate(R.layout.interactions_view_group, null);
		TextView titleText = (TextView)interactionsView.findViewById(R.id.index_title_text);
		titleText.setText("Interactions");
		
		drugSearchBar = (EditText) drugsRL.findViewById(R.id.drug_search_bar_et);
		clearSearch = (LinearLayout) drugsRL.findViewById(R.id.search_clear_ll);
    	
		// Initialize global drug list from difDB
		drugListAdapter = new DrugListAdapter(UBActivity.getmContext(), difDB.getAllDrugs(UBActivity.getmContext()), drugListHandler, false);
		
		// Initialize All Drugs List
		
		allDrugsLV = (ListView) drugsRL.findViewById(R.id.all_drugs_lv);
		
		allDrugsLV.setEmptyView(drugsRL.findViewById(R.id.empty_all_drugs));
		allDrugsLV.setDivider(getResources().getDrawable(R.drawable.list_divider));
		// Divider height is in pixels.
		allDrugsLV.setDividerHeight(3);
		allDrugsLV.requestFocus();

		
		allDrugsLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		allDrugsLV.setAdapter(drugListAdapter);
		
		// Add click listener to find drugs list
		
		allDrugsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
				// pos indexes the adapter's current, possibly filtered, items, and that same
				// position is reported to the host.
				Drug drug = (Drug) drugListAdapter.getItem(pos);
				
				ImageView selectedImage = (ImageView) view.findViewById(R.id.selected_iv);
				
				// Deselecting goes through selectedDB while selecting goes through difDB. Both
				// branches then notify the host and clear the search bar.
				if (selectedDB.isSelected(drug)) {
					selectedImage.setVisibility(View.INVISIBLE);
					selectedDB.removeDrug(drug);
					mCallback.onDrugSelected(pos);
					resetList = false;
					drugSearchBar.setText("");
				} else {
					
					selectedImage.setVisibility(View.VISIBLE);
					selectedImage.setImageResource(R.drawable.dif_checked);
					difDB.addToSelectedDrugsByName(drug);
					mCallback.onDrugSelected(pos);
					resetList = false;
					drugSearchBar.setText("");
				}
				
			}
        });
		
		clearSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					drugSearchBar.setText("");
					// Restores the unfiltered list directly, so the list is reset here even if the
					// watcher returns early.
					drugListAdapter.setDrugItems(difDB.clearSearch());
			      	drugListAdapter.refresh(DrugListAdapter.RefreshType.All);
				}
			});
		setupSearchBar();
    	
		return drugsRL;
    }

    private void setupSearchBar(){
    	
		drugSearchBar.setVisibility(View.VISIBLE);
		clearSearch.setVisibility(View.GONE);
		
		drugSearchBar.addTextChangedListener(new TextWatcher() {
				private String formerJumpToText = "";
				
				public void beforeTextChanged(CharSequence s, int start, int before, int count) {
					formerJumpToText = s.toString();
				}
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Empty text hides the clear button. If the empty text came from a row tap
					// (resetList false), the flag is reset and the list is left as it is.
					if (s.toString().equals("")) {
						clearSearch.setVisibility(View.GONE);
						if(!resetList) {
							resetList = true;
							return;
						}
					} else {
						clearSearch.setVisibility(View.VISIBLE);
					}
					String newText = s.toString();
					
					// Typing "asp" loads difDB.searchDrugs("asp"); clearing the field by hand
					// loads difDB.clearSearch().
					drugListAdapter.setDrugItems(newText.equals("") ? difDB.clearSearch() : difDB.searchDrugs(newText));
					drugListAdapter.refresh(DrugListAdapter.RefreshType.All);
					
				}
				
				public void afterTextChanged(Editable e) {
				}
			});
			
			View.OnFocusChangeListener ofcListener = new MyFocusChangeListener();
			drugSearchBar.setOnFocusChangeListener(ofcListener);
    }
    
    private class MyFocusChangeListener implements android.view.View.OnFocusChangeListener {
		 
        public void onFocusChange(View v, boolean hasFocus) {
     
            // The keyboard is hidden only when the search bar loses focus.
            if (v.getId() == R.id.drug_search_bar_et && !hasFocus) {
     
                InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
     
            }
        }
	}
    
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Returning false leaves the touch unconsumed, so the view still handles it
                    // normally.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            // Recurses into every child, so nested containers are covered too; EditText views
            // themselves get no listener.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }
    
    // Container Activity must implement this interface
    public interface DrugSelectedListener {
        public void onDrugSelected(int position);
    } 
    
    // Listener
    public DrugSelectedListener mCallback;

    @Override
  	public void onAttach(Activity activity){
      	super.onAttach(activity);
      	try{
      		// A host that does not implement the interface fails the cast, and the failure is
      		// rethrown naming the activity.
      		mCallback = (DrugSelectedListener) activity;
      	}
      	catch(Exception e){
      		throw new RuntimeException(activity.toString() + " must implement DrugSelectedListener");
      	}
    }
    
	/**
	 * Redraws with the adapter's current items; drugListAdapter is null until onCreateView has
	 * run.
	 */
	public void refresh(){
		drugListAdapter.refresh(DrugListAdapter.RefreshType.All);
	}
	
	public void clearAndResetFindDrugsList(){
		drugSearchBar.setText("");
	}

 	
}
