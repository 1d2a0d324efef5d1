package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;

import java.util.ArrayList;

/**
 * Phone flash-card study of one Deck: the cards not yet known are shown front first; the user
 * reveals the back and marks the card known or sees it again later. The result carries deck_id
 * when progress changed, or update_decks_from_web when the deck no longer exists.
 */
public class GraspStudyActivity extends UBActivity {
	private Deck deck;
	private ArrayList<Deck.Card> queue = new ArrayList<Deck.Card>(); // unknown cards, next first
	private TextView progressTV, frontTV, backTV;
	private View showB, answerLL, resetB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.grasp_study_activity_ll);
		progressTV = (TextView) findViewById(R.id.grasp_progress_tv);
		frontTV = (TextView) findViewById(R.id.grasp_front_tv);
		backTV = (TextView) findViewById(R.id.grasp_back_tv);
		showB = findViewById(R.id.grasp_show_b);
		answerLL = findViewById(R.id.grasp_answer_ll);
		resetB = findViewById(R.id.grasp_reset_b);

		Bundle extras = getIntent().getExtras();
		GraspCategory cat = extras.getParcelable(IntentExtraField.category.name());
		getSupportActionBar().setTitle(cat.getName());
		deck = Deck.getDeckFromDB(this, cat, extras.getInt(IntentExtraField.deck_id.name(), -1));
		if (deck == null) {
			progressTV.setText(R.string.grasp_study_no_deck);
			showB.setVisibility(View.GONE);
			setResult(RESULT_FIRST_USER, new Intent().putExtra(IntentExtraField.update_decks_from_web.name(), true));
			return;
		}
		((TextView) findViewById(R.id.grasp_deck_title_tv)).setText(deck.getTitle());

		showB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backTV.setVisibility(View.VISIBLE);
				showB.setVisibility(View.GONE);
				answerLL.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.grasp_known_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deck.setKnown(GraspStudyActivity.this, queue.remove(0), true);
				progressChanged();
				showCard();
			}
		});
		findViewById(R.id.grasp_again_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				queue.add(queue.remove(0));
				showCard();
			}
		});
		resetB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deck.resetProgress(GraspStudyActivity.this);
				progressChanged();
				fillQueue();
				showCard();
			}
		});
		fillQueue();
		showCard();
	}

	private void fillQueue() {
		queue.clear();
		for (Deck.Card c : deck.getCards())
			if (!c.isKnown())
				queue.add(c);
	}

	private void showCard() {
		progressTV.setText(getString(R.string.grasp_study_progress, deck.getNumKnown(), deck.getNumCards()));
		backTV.setVisibility(View.GONE);
		answerLL.setVisibility(View.GONE);
		boolean done = queue.isEmpty();
		showB.setVisibility(done ? View.GONE : View.VISIBLE);
		resetB.setVisibility(done ? View.VISIBLE : View.GONE);
		if (done) {
			frontTV.setText(R.string.grasp_study_done);
		} else {
			frontTV.setText(Html.fromHtml(queue.get(0).getFront()));
			backTV.setText(Html.fromHtml(queue.get(0).getBack()));
		}
	}

	private void progressChanged() {
		// the deck list refreshes this deck's progress when we return
		setResult(RESULT_FIRST_USER, new Intent().putExtra(IntentExtraField.deck_id.name(), deck.getID()));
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
