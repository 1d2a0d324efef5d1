/*
 * Adapts a category's journals for a list view, with a banner row in front. List position 0 is the
 * banner and position n maps to journal n-1, so getCount adds one. The journals are loaded once in
 * the constructor. setCurSelectedJournal stores a list position that getView uses to pick the
 * highlight background and text color.
 */
package com.quanetix.android.model;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.record.Journal;

import java.util.Vector;

public class JournalListModel extends ListModel {
	private UBActivity activity;
	private JournalCategory category;
	private Vector<Journal> journals = new Vector<Journal>();
	/**
	 * List position of the highlighted row, counting the banner. A value of -1 highlights nothing.
	 */
	private int curSelectedJournal = -1;

	public JournalListModel(UBActivity activity, JournalCategory cat) {
		this.activity = activity;
		this.category = cat;
		category.getJournals(activity, journals);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	// first banner item is not enabled
	@Override
	public boolean isEnabled(int position) {
		// Position 0 is the banner, so it cannot be selected.
		if (position > 0)
			return true;
		else
			return false;
	}

	@Override
	public int getCount() {
		return journals.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Shifts past the banner, so position 1 returns the first journal.
		return journals.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout rl = getRelativeLayout(activity, convertView,
				R.layout.index_node_list_item_rl);
		LinearLayout listItemLL = (LinearLayout) rl.findViewById(R.id.list_item_ll);
		LinearLayout bannerLL = (LinearLayout) rl.findViewById(R.id.banner_ll);
		FrameLayout bannerFL = (FrameLayout) bannerLL.findViewById(R.id.banner_fl);
		// One layout holds both the banner and the list item, and each call sets both visibilities
		// because rows are recycled.
		if (position == 0) { // banner is at position 0
			// turn off list item layout, put banner in top layout
			listItemLL.setVisibility(View.GONE);

			// in tablet mode or portrait mode, banner is displayed.
			// in landscape phone mode, it is not.
			if (UBActivity.getTabMode() || !UBActivity.isLandscape(activity)) {
				bannerLL.setVisibility(View.VISIBLE);
				category.setBanner(activity, bannerFL);
			} else
				bannerLL.setVisibility(View.GONE);
		} else {
			Journal j = (Journal) getItem(position);
			// set layout visibility
			listItemLL.setVisibility(View.VISIBLE);
			bannerLL.setVisibility(View.GONE);
			// set highlight if applicable
			listItemLL.setBackgroundResource(position == curSelectedJournal ? R.drawable.list_selector_selected_grad
					: R.drawable.list_selector_normal_grad);
			// set type and text color based on highlight
			TextView tv = (TextView) listItemLL.findViewById(R.id.index_list_item_tv);
			// White text goes on the selected background and black otherwise. For example, with
			// curSelectedJournal at 2, only the row for the second journal turns white.
			tv.setTextColor(position == curSelectedJournal ? Color.WHITE : Color.BLACK);
			tv.setText(j.getTitle(activity));
			ImageView iv = (ImageView) listItemLL.findViewById(R.id.index_list_item_iv);
			iv.setImageResource(R.drawable.index_file);
		}
		return rl;
	}

	public void setCurSelectedJournal(int position) {
		this.curSelectedJournal = position;
	}
}
