/*
 * Shows the search form of the category passed in the intent and opens every search in
 * MedlineSearchResultsActivity. A submitted query, from the keyboard action or the button, becomes
 * a SearchData. On first creation, a SearchData or Citation passed in the intent is opened at
 * once, so the form sits beneath the results.
 */
package com.quanetix.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.medline.SearchData;

import java.text.ParseException;

/**
 * The MEDLINE search form of a MedlineCategory. A search, or a saved search or citation given as
 * search_data / medline_citation, is shown by MedlineSearchResultsActivity on top of the form.
 */
public class MedlineActivity extends UBActivity {
	private static final String TAG = "MedlineActivity";
	private MedlineCategory mc;
	private EditText queryET;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		mc = extras.getParcelable(IntentExtraField.category.name());
		// a medline-only app has no home to go up to
		getSupportActionBar().setDisplayHomeAsUpEnabled(!isMedlApp(this));
		getSupportActionBar().setTitle(mc.getName());
		setContentView(R.layout.medline_activity_ll);
		mc.setBanner(this, (ViewGroup) findViewById(R.id.medline_banner_fl));

		queryET = (EditText) findViewById(R.id.medline_query_et);
		// Any editor action starts a search, and returning true consumes the event.
		queryET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search();
				return true;
			}
		});
		findViewById(R.id.medline_search_b).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});

		// Only on first creation; otherwise a recreated form would open the passed results a
		// second time.
		if (savedInstanceState == null) {
			Parcelable p = extras.getParcelable(IntentExtraField.search_data.name());
			if (p == null)
				p = extras.getParcelable(IntentExtraField.medline_citation.name());
			if (p != null)
				showResults(p);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		googleAnalytics("medline_view", "", getClass().getSimpleName(), "");
	}

	private void search() {
		String query = queryET.getText().toString().trim();
		// A blank query does nothing.
		if (query.length() == 0)
			return;
		try {
			// The query is URL-encoded into a query string with st=M; a ParseException from
			// SearchData is only logged, and the form stays as it is.
			showResults(new SearchData("q=" + Uri.encode(query) + "&st=M"));
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Opens the results of a search (SearchData) or one citation (Citation).
	 */
	private void showResults(Parcelable p) {
		Intent i = new Intent();
		i.setClass(this, MedlineSearchResultsActivity.class);
		i.putExtra(IntentExtraField.category.name(), mc);
		// The extra's key follows the runtime type, so the results screen can tell a single
		// citation from a search.
		i.putExtra(p instanceof Citation ? IntentExtraField.medline_citation.name() : IntentExtraField.search_data.name(), p);
		startActivityForResult(i, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// UBActivity hides R.id.home_button of this menu for a medline-only app
		getMenuInflater().inflate(R.menu.main, menu);
		// The search action is hidden because this screen is already the search.
		menu.findItem(R.id.action_search).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
