package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;
import com.quanetix.android.view.GraspStudyView;

/**
 * Phone flash-card study of one Deck: the cards not yet known are shown front first; the user
 * reveals the back and marks the card known or sees it again later. The result carries deck_id
 * when progress changed, or update_decks_from_web when the deck no longer exists.
 */
public class GraspStudyActivity extends UBActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);

		Bundle extras = getIntent().getExtras();
		GraspCategory cat = extras.getParcelable(IntentExtraField.category.name());
		getSupportActionBar().setTitle(cat.getName());
		GraspStudyView study = new GraspStudyView(this, cat, ll, null, null) {
			@Override
			protected void progressChanged() {
				// the deck list refreshes this deck's progress when we return
				setResult(RESULT_FIRST_USER, new Intent().putExtra(IntentExtraField.deck_id.name(), getDeckId()));
			}
		};
		Deck deck = Deck.getDeckFromDB(this, cat, extras.getInt(IntentExtraField.deck_id.name(), -1));
		if (deck == null) {
			((TextView) findViewById(R.id.grasp_progress_tv)).setText(R.string.grasp_study_no_deck);
			setResult(RESULT_FIRST_USER, new Intent().putExtra(IntentExtraField.update_decks_from_web.name(), true));
			return;
		}
		study.setDeck(deck);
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
