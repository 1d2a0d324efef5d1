package com.quanetix.android.view;

import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;

/**
 * The deck info dialog content: the deck's title and progress, and a button that resets the
 * progress and then tells doneHandler so the study view starts the deck again.
 */
public class GraspDeckInfoView extends LinearLayout {
	public GraspDeckInfoView(final UBActivity a, GraspCategory cat, final Deck deck, final Handler doneHandler) {
		super(a);
		setOrientation(VERTICAL);
		int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		TextView titleTV = new TextView(a);
		titleTV.setTextSize(20);
		titleTV.setText(deck.getTitle());
		addView(titleTV);
		final TextView progressTV = new TextView(a);
		progressTV.setText(a.getString(R.string.grasp_study_progress, deck.getNumKnown(), deck.getNumCards()));
		addView(progressTV);
		Button resetB = new Button(a);
		resetB.setText(R.string.grasp_deck_info_reset);
		resetB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deck.resetProgress(a);
				progressTV.setText(a.getString(R.string.grasp_study_progress, deck.getNumKnown(), deck.getNumCards()));
				doneHandler.sendEmptyMessage(0);
			}
		});
		addView(resetB);
	}
}
