/*
 * Adapts a list of IndexEntry search results for a list view, building each row from a recycled or
 * newly inflated search_result_list_item_rl layout. setResults replaces the rows and the text to
 * highlight, and getCount, getItem and getView read that same list and text. Each row shows a
 * bundle or category image, the entry name with the first match of the search text highlighted,
 * and the parent name when there is one.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.resource.ResourceBundle;

import java.util.ArrayList;

/**
 * A list Model for a list of IndexEntry search results
 */
public class IndexSearchResultsListModel extends ListModel {
	private Activity activity;
	private ArrayList<IndexEntry> results = new ArrayList<IndexEntry>();
	private CategoriesDB catsDB;
	/**
	 * Text to highlight in titles. Null means no highlighting, and setResults turns an empty
	 * string into null.
	 */
	private String searchText = null;

	public IndexSearchResultsListModel(Activity activity) {
		this.activity = activity;
		catsDB = CategoriesDB.getCategoriesDB(activity);
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		// A position at or past the end logs an error and returns null instead of throwing.
		if (position >= results.size()) {
			Log.e("ub", "SearchResultsListModel.getItem out of bounds, results.size: "
					+ results.size() + " position: " + position);
			return null;
		}
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexEntry ie = (IndexEntry) getItem(position);
		RelativeLayout layout = getRelativeLayout(activity, convertView,
				R.layout.search_result_list_item_rl);
		ImageView iva = (ImageView) layout.findViewById(R.id.record_list_item_iv_arrow);
		ImageView ivba = (ImageView) layout.findViewById(R.id.record_list_item_iv_back_arrow);
		ImageView rli = (ImageView) layout.findViewById(R.id.record_list_item_iv);
		// Every branch sets all three images because a recycled row keeps the visibility left by
		// its previous entry. An id of -1 shows only the back arrow and makes the icon invisible,
		// so it still takes up its space. Subindex entries add the forward arrow.
		if (ie.getId() == -1) {
			ivba.setVisibility(ImageView.VISIBLE);
			iva.setVisibility(ImageView.GONE);
			rli.setVisibility(ImageView.INVISIBLE);
		} else if (ie.isSubindex()) {
			ivba.setVisibility(ImageView.GONE);
			iva.setVisibility(ImageView.VISIBLE);
			rli.setVisibility(ImageView.VISIBLE);
		} else {
			ivba.setVisibility(ImageView.GONE);
			iva.setVisibility(ImageView.GONE);
			rli.setVisibility(ImageView.VISIBLE);
		}
		TextView ieTitleTV = (TextView) layout.findViewById(R.id.title_tv);
		TextView ieParentNameTV = (TextView) layout.findViewById(R.id.parent_name_tv);
		
		// See if there is a resource bundle with an image
		boolean gotBundleImage = false;
		// A bundle image is tried first. If createImage returns null or setImageView reports
		// failure, gotBundleImage stays false and the category icon below is used.
		if (ie.hasImageName()) {
			ResourceBundle r = ResourceBundle.getResourceBundle(activity, 0);
			ContentImage img = r.createImage(activity, "cat", "" + ie.getCatCode(), ie.getImageName(), null);
			if (img != null && img.setImageView(rli))
				gotBundleImage = true;
			else
				gotBundleImage = false;
		}
		// default to category icon if there was no bundle image
		if (!gotBundleImage)
			CatImageCache.getCatImageCache().getCatIcon(activity, catsDB.getCategory(ie.getCatCode()), rli, false);

		String title = ie.getName();
		String parentName;
		boolean spanSet = false;
		if (searchText != null) {
			// Matching is case-insensitive because both strings are lowercased, and only the first
			// match is highlighted. For the title "Heart Rate" and the search "rate", startLoc is
			// 6 and the yellow span covers 6 to 10.
			int startLoc = title.toLowerCase().indexOf(searchText.toLowerCase());
			if (startLoc >= 0) {
				Spannable spanText = Spannable.Factory.getInstance().newSpannable(title);
				spanText.setSpan(new BackgroundColorSpan(Color.YELLOW), startLoc, startLoc + searchText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				ieTitleTV.setText(spanText, TextView.BufferType.SPANNABLE);
				spanSet = true;
			}
		}
		// Plain text is set when there is no match, so a recycled row drops any earlier highlight.
		if (!spanSet)
			ieTitleTV.setText(title);
		
		if ((parentName = ie.getParentName()) != null) {
			ieParentNameTV.setVisibility(TextView.VISIBLE);
			ieParentNameTV.setText(parentName);
		} else
			ieParentNameTV.setVisibility(TextView.GONE);
		return layout;
	}

	public void setResults(ArrayList<IndexEntry> resultSet, String searchText) {
		this.results.clear();
		this.results.addAll(resultSet);
		this.searchText = searchText == null || searchText.length() != 0 ? searchText : null;
	}
}
