/*
 * Hosts a MedlineResultsFlipper that shows Medline results for the category passed in the launch
 * intent. onCreate builds the flipper in one of two ways: from search data, or with a single
 * citation pushed as its first view. The flipper held in mrf is then used by result handling and
 * back-key navigation, and each of these checks it for null. URLs returned by child activities are
 * handed to the flipper's URL handler as a Message.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.CitationView;
import com.quanetix.android.medline.MedlineResultsFlipper;
import com.quanetix.android.medline.SearchData;

public class MedlineSearchResultsActivity extends UBActivity {

	/**
	 * Stays null when the intent carries neither search data nor a citation, and then no content
	 * view is set.
	 */
	private MedlineResultsFlipper mrf;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            MedlineCategory mc = extras.getParcelable(IntentExtraField.category.name());
            getSupportActionBar().setTitle(mc.getName());
            getSupportActionBar().setIcon(R.drawable.btn_medline_up_normal);
            
            // Search data takes precedence, so the citation extra is read only when search data is
            // absent.
            Parcelable p = extras.getParcelable(IntentExtraField.search_data.name());
            if (p != null) {
            	SearchData searchData = (SearchData) p;
                mrf = new MedlineResultsFlipper(this, mc, searchData, null);
            }
            else {
            	p = extras.getParcelable(IntentExtraField.medline_citation.name());
            	if (p != null) {
            		Citation citation = (Citation) p;
            		mrf = new MedlineResultsFlipper(this, mc, null, null);
            		// The citation view is pushed under the citation's view key before
            		// setContentView, so the flipper already holds it when first displayed.
            		CitationView cv = new CitationView(this, mrf, mc, citation);
            		mrf.pushView(cv, citation.getViewKey(), false);
            	}
            }
        }
		
		if (mrf != null)
			setContentView(mrf);
	}

	/**
	 * Capture onActivityResult so we can navigate to a url if requested
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent extras) {
		Bundle data = extras != null ? extras.getExtras() : null;
		if(data != null) {
			// navigate to url
			String url = data.getString(IntentExtraField.url.name());
			if(url != null && mrf != null) {
				// The URL travels as the Message obj, and the flipper's handler decides how to
				// open it.
				Message msg = new Message();
				msg.obj = url;
				mrf.getOverrideUrlHandler().sendMessage(msg);
			}
		}
		// super runs for every result, after any URL has been dispatched, including results
		// without data.
		super.onActivityResult(reqCode, resCode, extras);
	}
	
	/**
	 * Back key goes to the previous slide of the MedlineResultsFlipper if it can go back
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mrf != null && mrf.canGoBack()) {
				// show the action bar again
				super.getSupportActionBar().show();
				
				// Only when the flipper has no earlier slide does the back key fall through to the
				// default handling, which would otherwise leave the activity.
				mrf.showPreviousSlide();
				handled = true;
			}
		}
		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

    /** Handle "home" title-bar action. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up finishes this activity, returning to whatever launched it rather than to a fixed
            // parent.
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
