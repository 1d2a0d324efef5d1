/*
 * Lays out the category banner, a weighted list of the category's decks and, when the category has
 * a more-decks URL, a button. The list reads the decks field, so updateDeck can swap in a fresh
 * Deck from the DB and redraw the rows in place. The more-decks button checks for a connection
 * first. On tablets the page opens in a dialog, and dismissing it triggers a content refresh
 * through JournalsView. Phones start WebActivity for a result.
 */
package com.quanetix.android.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.WebActivity;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.itemizedcontent.Deck;

import java.util.ArrayList;

/**
 * The flash-card decks of a GraspCategory under its banner, each with its study progress. A tap
 * sends the Deck as msg.obj. When the category has a web page for more decks, a button opens it.
 */
public class GraspDecksView extends LinearLayout {
	private UBActivity activity;
	private GraspCategory cat;
	/**
	 * Filled once in the constructor. updateDeck only replaces entries, so size and order stay
	 * fixed and a list position keeps naming the same deck.
	 */
	private ArrayList<Deck> decks;
	private BaseAdapter adapter;

	public GraspDecksView(final UBActivity activity, final GraspCategory cat, final Handler deckItemHandler, View.OnClickListener searchOCL) {
		super(activity);
		this.activity = activity;
		this.cat = cat;
		setOrientation(VERTICAL);
		FrameLayout bannerFL = new FrameLayout(activity);
		// The category draws its banner into this FrameLayout.
		cat.setBanner(activity, bannerFL);
		addView(bannerFL);

		decks = Deck.getDecks(activity, cat);
		adapter = new BaseAdapter() {
			public int getCount() { return decks.size(); }
			public Object getItem(int position) { return decks.get(position); }
			public long getItemId(int position) { return position; }
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one; rows use the platform two-line
				// layout, with the title in text1 and the progress in text2.
				View v = (convertView != null) ? convertView
						: activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
				Deck d = decks.get(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(d.getTitle());
				((TextView) v.findViewById(android.R.id.text2)).setText(activity.getString(R.string.grasp_study_progress, d.getNumKnown(), d.getNumCards()));
				return v;
			}
		};
		ListView lv = new ListView(activity);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message msg = new Message();
				// position indexes decks directly, because getCount, getItem and getView all read
				// the same list.
				msg.obj = decks.get(position);
				deckItemHandler.sendMessage(msg);
			}
		});
		// Zero height with weight 1 makes the list take the space left after the banner and the
		// optional button.
		addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		if (cat.getMoreDecksUrl() != null) {
			Button moreB = new Button(activity);
			moreB.setText(R.string.grasp_more_decks);
			moreB.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMoreDecks(cat);
				}
			});
			addView(moreB);
		}
	}

	/** Tablets show the page in a dialog; phones open WebActivity, whose result IndexActivity reads. */
	private void showMoreDecks(final GraspCategory cat) {
		// A connection type of -1 is treated as no connection, so the no-connection dialog is
		// shown and nothing is opened.
		if (UBActivity.getConnectionType(activity) == -1) {
			UBActivity.getNoConnectionDialog(activity).show();
		} else if (UBActivity.getTabMode()) {
			Dialog d = new Dialog(activity);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The dialog holds an InAppWebView of the more-decks page and closes on a tap outside
			// it.
			d.setContentView(new InAppWebView(activity, cat.getMoreDecksUrl()).getView());
			d.setCanceledOnTouchOutside(true);
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Runs on every dismissal, whether or not anything was done on the page.
					updateDecksFromWeb(activity, cat);
				}
			});
			d.show();
		} else {
			Intent i = new Intent();
			i.setClass(activity, WebActivity.class);
			i.putExtra(IntentExtraField.url.name(), cat.getMoreDecksUrl());
			i.putExtra(IntentExtraField.category.name(), cat);
			// Request code 0 marks this launch when the result comes back to the activity.
			activity.startActivityForResult(i, 0);
		}
	}

	public void updateDeck(int deckId) {
		for (int i = 0; i < decks.size(); i++) {
			// Every deck with a matching id is replaced; when the DB has no such deck the old
			// entry stays. The adapter is told to redraw even when nothing matched.
			if (decks.get(i).getID() == deckId) {
				Deck d = Deck.getDeckFromDB(activity, cat, deckId);
				if (d != null)
					decks.set(i, d);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** The decks are part of the account's content, like the journals. */
	public void updateDecksFromWeb(UBActivity a, GraspCategory cat) {
		// Delegates wholly to JournalsView's refresh of the account's content.
		JournalsView.updateJournalsFromWeb(a);
	}
}
