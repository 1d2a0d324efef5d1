/*
 * Adapts a list of SearchResult items for a list view, using the same row layout as the index
 * search list. setResults fills the list that getCount, getItem and getView read. Each row shows
 * the result's category icon, its title and its snippet.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.search.SearchResult;

import java.util.ArrayList;

/**
 * A list Model for a list of SearchResults
 */
public class SearchResultsListModel extends ListModel {
	private Activity activity;
	private ArrayList<SearchResult> results = new ArrayList<SearchResult>();
	private CategoriesDB catsDB;
	private String searchText = null;

	public SearchResultsListModel(Activity activity) {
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
		SearchResult sr = (SearchResult) getItem(position);
		RelativeLayout layout = getRelativeLayout(activity, convertView,
				R.layout.search_result_list_item_rl);
		ImageView iva = (ImageView) layout.findViewById(R.id.record_list_item_iv_arrow);
		ImageView ivba = (ImageView) layout.findViewById(R.id.record_list_item_iv_back_arrow);
		ImageView rli = (ImageView) layout.findViewById(R.id.record_list_item_iv);
		// Both arrows are hidden, and the icon and snippet are made visible, on every call because
		// a recycled row may keep states set earlier.
		iva.setVisibility(ImageView.GONE);
		ivba.setVisibility(ImageView.GONE);
		
		rli.setVisibility(ImageView.VISIBLE);
		TextView titleTV = (TextView) layout.findViewById(R.id.title_tv);
		// The layout's parent-name text view holds the snippet here.
		TextView snippetTV = (TextView) layout.findViewById(R.id.parent_name_tv);
		
		CatImageCache.getCatImageCache().getCatIcon(activity, catsDB.getCategory(sr.getCatCode()), rli, false);
		
		String title = sr.getTitle();
		titleTV.setText(title);
		snippetTV.setVisibility(TextView.VISIBLE);
		snippetTV.setText(sr.getSnippet());
		
		return layout;
	}

	/**
	 * Copies the entries of resultSet into this model's own list, replacing the previous results.
	 */
	public void setResults(ArrayList<SearchResult> resultSet) {
		this.results.clear();
		this.results.addAll(resultSet);
		this.searchText = searchText == null || searchText.length() != 0 ? searchText : null;
	}
}
