/*
 * Inflates a study layout into the given LinearLayout and keeps a queue of the current deck's
 * cards that are not yet known. showCard always draws the head of the queue with its back hidden.
 * The show button reveals the back and the answer buttons. Known marks the head card known in the
 * deck and drops it, again moves it to the tail, and reset clears the deck's progress and refills
 * the queue. Until setDeck runs, showCard hides the show and reset buttons, so no button can act
 * on a null deck.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;

import java.util.ArrayList;

/**
 * Tablet flash-card study in the record pane: the cards of the chosen deck not yet known are shown
 * front first; the user reveals the back and marks the card known or sees it again later. Each
 * progress change sends the deck id as arg1 to progChangedHandler.
 */
public class GraspStudyView {
	private UBActivity activity;
	private GraspCategory cat;
	private Handler progChangedHandler;
	private Deck deck = null;
	private ArrayList<Deck.Card> queue = new ArrayList<Deck.Card>(); // unknown cards, next first
	private TextView titleTV, progressTV, frontTV, backTV;
	private View showB, answerLL, resetB;

	public GraspStudyView(UBActivity a, GraspCategory cat, LinearLayout graspViewLL, Handler navigationHandler, Handler progChangedHandler) {
		this.activity = a;
		this.cat = cat;
		this.progChangedHandler = progChangedHandler;
		// Builds the views at once; with no deck yet, showCard hides the buttons and leaves the
		// texts empty.
		setNewRecordViewGroup(graspViewLL, RecordView.getLayoutConfig(a));
	}

	/**
	 * Rebinds every view field to the new layout, while deck and queue are kept, so the same card
	 * shows again in the new container.
	 */
	public void setNewRecordViewGroup(LinearLayout ll, RecordView.LayoutConfig cfg) {
		View studyLL = activity.getLayoutInflater().inflate(R.layout.grasp_study_activity_ll, ll, false);
		// Zero height with weight 1 lets the study layout fill the space left in the container.
		ll.addView(studyLL, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		titleTV = (TextView) studyLL.findViewById(R.id.grasp_deck_title_tv);
		progressTV = (TextView) studyLL.findViewById(R.id.grasp_progress_tv);
		frontTV = (TextView) studyLL.findViewById(R.id.grasp_front_tv);
		backTV = (TextView) studyLL.findViewById(R.id.grasp_back_tv);
		showB = studyLL.findViewById(R.id.grasp_show_b);
		answerLL = studyLL.findViewById(R.id.grasp_answer_ll);
		resetB = studyLL.findViewById(R.id.grasp_reset_b);
		showB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backTV.setVisibility(View.VISIBLE);
				showB.setVisibility(View.GONE);
				answerLL.setVisibility(View.VISIBLE);
			}
		});
		studyLL.findViewById(R.id.grasp_known_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// queue.remove(0) both takes the card on show and drops it from the queue, so the
				// next showCard draws the following card.
				deck.setKnown(activity, queue.remove(0), true);
				progressChanged();
				showCard();
			}
		});
		studyLL.findViewById(R.id.grasp_again_b).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Moves the head to the tail: a queue of A, B, C becomes B, C, A; with a single
				// card, the same card shows again.
				queue.add(queue.remove(0));
				showCard();
			}
		});
		resetB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deck.resetProgress(activity);
				progressChanged();
				// After the reset, the queue is rebuilt from the deck's cards in deck order.
				fillQueue();
				showCard();
			}
		});
		showCard();
	}

	public void setDeck(Deck d) {
		deck = d;
		fillQueue();
		showCard();
	}

	public GraspCategory getCategory() {
		return cat;
	}

	public int getDeckId() {
		// -1 stands for no deck chosen yet.
		return (deck == null) ? -1 : deck.getID();
	}

	/** Re-reads the deck (its progress may have been reset elsewhere) and starts again. */
	public void showNewCard() {
		if (deck != null) {
			// Reloaded from the DB by id; when that fails, the current deck and queue stay as they
			// are, and the handler is still told.
			Deck d = Deck.getDeckFromDB(activity, cat, deck.getID());
			if (d != null)
				setDeck(d);
			progressChanged();
		}
	}

	private void fillQueue() {
		queue.clear();
		// Only cards not yet known enter the queue, in the order getCards returns them.
		for (Deck.Card c : deck.getCards())
			if (!c.isKnown())
				queue.add(c);
	}

	private void showCard() {
		// Each redraw starts with the back and the answer buttons hidden, so a card is always
		// shown front first.
		backTV.setVisibility(View.GONE);
		answerLL.setVisibility(View.GONE);
		if (deck == null) {
			showB.setVisibility(View.GONE);
			resetB.setVisibility(View.GONE);
			return;
		}
		titleTV.setText(deck.getTitle());
		progressTV.setText(activity.getString(R.string.grasp_study_progress, deck.getNumKnown(), deck.getNumCards()));
		// An empty queue means every card is known, or the deck has no cards: reset replaces the
		// show button and a done message replaces the front.
		boolean done = queue.isEmpty();
		showB.setVisibility(done ? View.GONE : View.VISIBLE);
		resetB.setVisibility(done ? View.VISIBLE : View.GONE);
		if (done) {
			frontTV.setText(R.string.grasp_study_done);
		} else {
			// The front and back texts are parsed as HTML.
			frontTV.setText(Html.fromHtml(queue.get(0).getFront()));
			backTV.setText(Html.fromHtml(queue.get(0).getBack()));
		}
	}

	protected void progressChanged() {
		Message msg = new Message();
		// Reads deck.getID(), so this runs only while a deck is set; the receiver gets what 0 and
		// the deck id in arg1.
		msg.arg1 = deck.getID();
		progChangedHandler.sendMessage(msg);
	}
}
