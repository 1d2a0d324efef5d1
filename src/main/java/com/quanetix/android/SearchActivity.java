/*
 * Runs a search screen built around a SearchView, which is given two inflated layouts and
 * recLaunchHandler. When launched with a search string, it fills the query box and at once starts
 * a full-text or an index search, logging an analytics event either way. SearchView posts a chosen
 * IndexEntry to recLaunchHandler, which turns it into a Record. That Record is either returned to
 * the caller or opened in ExamActivity or RecordActivity. Voice recognition results come back
 * through onActivityResult, and the back key first closes the filter view.
 */
package com.quanetix.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.view.SearchView;

import java.util.ArrayList;

public class SearchActivity extends UBActivity {

    private SearchView sv;
    /**
     * Set from the launch extras; when true, a voice result runs an immediate one-shot search
     * instead of only filling the query box.
     */
    private boolean widgetSearch = false;
    /**
     * True when the launch extras contain a record string; selected entries are then returned with
     * setResult instead of opening a new activity.
     */
    private boolean comingFromRecordActivity = false;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        boolean fromRecord = false;
        if(extras != null) {
            // fromRecord must be known before SearchView is constructed, so the search string is
            // read here as well as after setContentView.
            String searchExtra = (String)extras.get(IntentExtraField.search_data.name());
            if(searchExtra != null)
                fromRecord = true;
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        LayoutInflater li =getLayoutInflater(); 
        LinearLayout searchViewLL = (LinearLayout)li.inflate(R.layout.search_view_ll, null);
        
        PackageManager pm = getPackageManager();
		// query for any app that handles speech recognition
		pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

		LinearLayout searchFilterLL = (LinearLayout)li.inflate(R.layout.search_filter_ll, null);
        
        sv = new SearchView(this, searchViewLL, searchFilterLL, null, recLaunchHandler, false, fromRecord);
        setContentView(sv);
        
        // Looked up only after setContentView, since search_et lives inside the inflated search
        // view.
        EditText et = (EditText)findViewById(R.id.search_et);
        if(extras != null) {
            widgetSearch = extras.getBoolean(IntentExtraField.widget_search.name());
            comingFromRecordActivity = extras.getString(IntentExtraField.record.name()) != null;
            
            String searchStr = (String)extras.get(IntentExtraField.search_data.name());
        	if(searchStr != null) {
                et.setText(searchStr, TextView.BufferType.EDITABLE);
        		// Full-text search is started from the view itself, while the index search thread
        		// receives the query text directly.
        		if(hasFulltextSearchResource()) {
        	        googleAnalytics("search_fulltext", et.getText().toString(), this.getClass().getSimpleName(), "");
        			sv.fulltextSearch(this);
        		}
        		else {
        	        googleAnalytics("search_index", et.getText().toString(), this.getClass().getSimpleName(), "");
        			sv.startSearchThread(et.getText().toString());
        		}
        	}
        }
        else {
	        // With no extras, only a search_index event with an empty label is logged and no
	        // search starts.
	        googleAnalytics("search_index", "", this.getClass().getSimpleName(), "");
        }
        et.requestFocus();
    }

    private Handler recLaunchHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// A null obj is ignored, and the callback still returns false.
			IndexEntry ie = (IndexEntry)msg.obj;
			if(ie != null) {
				Context context = SearchActivity.this;
				CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);
	            ContentCategory cc = cdb.getCategory(ie.getCatCode());
	            
	            // When present, the entry's search string is copied onto the new record.
	            Record rec = Record.createRecord(context, ie.getUrl(), cc, null);
	            if(ie.getSearchString() != null)
	            	rec.setSearchString(ie.getSearchString());
	            
	            Intent data = new Intent();
	            
	    	    /** If it's an exam, return the exam link to the caller or show the exam activity **/
				if(rec.getType(context) == 2) {
					data.putExtra(IntentExtraField.record.name(), rec);
					if (comingFromRecordActivity) {
						// An exam returned to the caller also carries the entry URL as exam_link
						// next to the record; result code 1 is used for both exam and non-exam
						// returns.
						data.putExtra(IntentExtraField.exam_link.name(), ie.getUrl());
						setResult(1, data);
						finish();
					}
					else {
						data.setClass(SearchActivity.this, ExamActivity.class);
						startActivityForResult(data, 0);
						
					}
				}
				else {
					/** Return the record object to the calling activity, or open it in RecordActivity. **/
					data.putExtra(IntentExtraField.record.name(), rec);
					if (comingFromRecordActivity) {
						setResult(1, data);
						finish();
					}
					else {
				    	data.setClass(SearchActivity.this, RecordActivity.class);
				    	startActivityForResult(data, 0);
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
    });

	/**
	 * Capture onActivityResult so we can do voice search if requested
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent extras) {
		if (reqCode == VOICE_RECOGNITION_REQUEST_CODE && resCode == RESULT_OK) {
            ArrayList<String> matches = extras
            		.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first match, the recognizer's top candidate, is used; an empty or missing
            // list leaves the search unchanged.
            if(matches != null && matches.size() > 0) {
            	if (widgetSearch) {
            		sv.doOneShotSearch(matches.get(0));
            	}
            	else {
		            EditText et = (EditText)findViewById(R.id.search_et);
		            et.setText(matches.get(0));
            	}
            }
		}
		else {
			Bundle data = extras != null ? extras.getExtras() : null;
			if(data != null) {
				String gotoSearch = data.getString(IntentExtraField.goto_search.name());
				// A result carrying goto_search stops here and skips the superclass handling.
				if(gotoSearch != null)
					return;
			}
			super.onActivityResult(reqCode, resCode, extras);
		}
	}
	
	/**
	 * Back key leaves the SearchView filter view if it is showing
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press only switches away from the filter view; the next one falls
			// through to the default back behaviour.
			if (sv.isOnFilterView()) {
				sv.switchView(false);
				handled = true;
			}
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, ke);
		return handled;
	}
	
    /**
     * With no super call nothing is written to the bundle, so a recreated activity rebuilds from
     * its intent extras alone.
     */
    protected void onSaveInstanceState(Bundle state) {
        // super is deliberately not called
    }
    
    /** Handle "home" title-bar action. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up finishes this activity, returning to the caller without setting a result.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
