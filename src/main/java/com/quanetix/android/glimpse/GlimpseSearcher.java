/*
 * Builds the list of category search items once, at construction, from CategoriesDB for the
 * creator id. Each search clears the given layout and adds one tappable text row for every
 * category whose index yields a record entry for the text. When no category matches, a single "no
 * results" row is added instead. unregister empties the list; after that isOK is false and search
 * shows only the no-results row.
 */
package com.quanetix.android.glimpse;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.CategorySearchItem;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Looks a selected word up in the index of every searchable category (Index.glimpse) and lists
 * one hit per category in the glimpse layout. Tapping a hit sends its Record to the navigation
 * handler flagged as a GLIMPSE_LINK.
 */
public class GlimpseSearcher {
	private Activity activity;
	private Handler navigationHandler;
	private ArrayList<CategorySearchItem> searchItems = new ArrayList<CategorySearchItem>();

	public GlimpseSearcher(Activity activity, Object unused, Handler navigationHandler) {
		this.activity = activity;
		this.navigationHandler = navigationHandler;
		// Items are gathered into a map keyed by string and only its values are kept, so a key
		// collected twice yields one item. The row order is the HashMap's iteration order, not a
		// sorted one.
		HashMap<String, CategorySearchItem> csiList = new HashMap<String, CategorySearchItem>();
		CategoriesDB.getCategoriesDB(activity).collectCategorySearchItems(activity, csiList, PropsLoader.getCreatorId(activity));
		searchItems.addAll(csiList.values());
	}

	public boolean isOK() {
		return !searchItems.isEmpty();
	}

	public void search(LinearLayout glimpseLL, String searchText) {
		glimpseLL.removeAllViews();
		// Padding of 10 dp, truncated rather than rounded: at density 1.5 it is 15 px.
		int pad = (int) (10 * activity.getResources().getDisplayMetrics().density);
		for (CategorySearchItem csi : searchItems) {
			Index index = csi.getIndex();
			// ie is final because the click listener below captures it.
			final IndexEntry ie = glimpse(index, searchText);
			if (ie == null)
				continue;
			TextView tv = new TextView(activity);
			tv.setPadding(pad, pad, pad, pad);
			tv.setTextSize(18);
			tv.setText(ie.getName() + " (" + CategoriesDB.getCategoriesDB(activity).getCategory(ie.getCatCode()).getName() + ")");
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Record r = Record.createRecord(activity, ie.getUrl(), CategoriesDB.getCategoriesDB(activity).getCategory(ie.getCatCode()), null);
					Message msg = new Message();
					msg.obj = r;
					Bundle b = new Bundle();
					b.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
					msg.setData(b);
					navigationHandler.sendMessage(msg);
				}
			});
			glimpseLL.addView(tv);
		}
		// Rows were added only for hits, so zero children means that no category matched.
		if (glimpseLL.getChildCount() == 0) {
			TextView tv = new TextView(activity);
			tv.setPadding(pad, pad, pad, pad);
			tv.setText(searchText + ": " + activity.getString(com.quanetix.android.R.string.no_results));
			glimpseLL.addView(tv);
		}
	}

	/** The record entry at the word in the index, or else in its first-level tabs; null if none. */
	private static IndexEntry glimpse(Index index, String searchText) {
		// A direct hit counts only when it is a record; a sub-index hit falls through to the
		// search of the tabs below.
		IndexEntry ie = index == null ? null : index.glimpse(searchText);
		if (ie != null && !ie.isSubindex())
			return ie;
		// Each top-level entry that is itself a sub-index is searched one level down, through tag
		// 0. The first record hit wins, so tab order decides between matches.
		for (int i = 0; index != null && i < index.getSize(); i++) {
			IndexEntry tab = index.getItem(null, null, i);
			IndexEntry hit = tab != null && tab.isSubindex() ? index.getSubIndex(tab, 0).glimpse(searchText) : null;
			if (hit != null && !hit.isSubindex())
				return hit;
		}
		return null;
	}

	public void unregister() {
		searchItems.clear();
	}
}
