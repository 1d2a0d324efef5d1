/*
 * Stacks five children in a fixed order: effects header, effects list, duplicates header,
 * duplicates list, and the empty-text view. The visibility logic reaches the two lists by child
 * index 1 and 3, so that order must be kept. Both lists show whatever their adapters hold, and the
 * counts are read back from those adapters to decide what is shown. A refresh with null covers the
 * whole selection, while the single-drug variant passes one drug to both adapters.
 */
package com.quanetix.android.dif;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;

import java.util.ArrayList;

/**
 * Additive effects and duplicate generics of the selected drugs (or of one drug), as two lists
 * under their headers.
 */
public class DIFEffectsView extends LinearLayout {
	private EffectsListAdapter effectsAdapter;
	private DuplicatesListAdapter duplicatesAdapter;
	private TextView effectsHeader;
	private TextView duplicatesHeader;
	private TextView emptyTV;

	public DIFEffectsView(DIFActivity activity, DrugInteractionsCategory category) {
		super(activity);
		setOrientation(VERTICAL);
		// The adapters start empty, and each gets its own Handler tied to the thread that builds
		// this view.
		effectsAdapter = new EffectsListAdapter(activity, new ArrayList<EffectItem>(), new Handler());
		duplicatesAdapter = new DuplicatesListAdapter(activity, new ArrayList<DuplicateDrugsItem>(), new Handler());

		effectsHeader = header(activity, activity.getString(R.string.dif_effects_header));
		addList(activity, effectsAdapter);
		duplicatesHeader = header(activity, activity.getString(R.string.dif_duplicates_header));
		addList(activity, duplicatesAdapter);
		// Added last, so it sits at index 4 and never shifts the list indices.
		emptyTV = header(activity, activity.getString(R.string.dif_no_effects));

		// With no selection the refresh is skipped; the empty adapters then leave only the empty
		// text showing.
		if (DIFSelectedDB.getInstance(activity).size() > 0)
			refreshEffectsDupes();
		else
			showSections();
	}

	private TextView header(DIFActivity activity, String text) {
		TextView tv = new TextView(activity);
		// Converts 8dp to pixels: at density 2.0 this is 16 px.
		int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		tv.setText(text);
		tv.setTextSize(18);
		addView(tv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return tv;
	}

	private void addList(DIFActivity activity, android.widget.BaseAdapter adapter) {
		ListView lv = new ListView(activity);
		lv.setAdapter(adapter);
		// Zero height with weight 1: two visible lists split the spare height equally, and when
		// one is GONE the other takes all of it.
		addView(lv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	/** Shows each header and list only when it has rows. */
	private void showSections() {
		int e = getEffectsSize(), d = getDuplicateSize();
		effectsHeader.setVisibility(e > 0 ? VISIBLE : GONE);
		// Index 1 is the effects list, and index 3 below is the duplicates list.
		getChildAt(1).setVisibility(e > 0 ? VISIBLE : GONE);
		duplicatesHeader.setVisibility(d > 0 ? VISIBLE : GONE);
		getChildAt(3).setVisibility(d > 0 ? VISIBLE : GONE);
		// For example, with e=0 and d=2 only the duplicates header and list show, and the empty
		// text shows only when both counts are 0.
		emptyTV.setVisibility(e + d == 0 ? VISIBLE : GONE);
	}

	public void refreshEffectsDupes() {
		effectsAdapter.refresh(null);
		duplicatesAdapter.refresh(null);
		showSections();
	}

	public void refreshEffectsDupesSingle(Drug d) {
		effectsAdapter.refresh(d);
		duplicatesAdapter.refresh(d);
		showSections();
	}

	public int getEffectsSize() {
		return effectsAdapter.getCount();
	}

	public int getDuplicateSize() {
		return duplicatesAdapter.getCount();
	}
}
