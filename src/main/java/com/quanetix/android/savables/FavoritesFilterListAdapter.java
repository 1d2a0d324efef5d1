/*
 * Backs a list view with a list of plain strings, one platform simple_list_item_1 row per entry,
 * with the string shown in that row's text1 view.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class FavoritesFilterListAdapter extends BaseAdapter{

	private UBActivity activity;
	private ArrayList<String> favoriteFilterItems;
	
	public FavoritesFilterListAdapter(UBActivity activity, ArrayList<String> items){
		this.activity = activity;
		// The caller's list is held by reference, so entries it adds later appear on the next
		// getCount or getView.
		favoriteFilterItems = items;
	}
	
	@Override
	public int getCount() {
		return favoriteFilterItems.size();
	}

	@Override
	public Object getItem(int position) {
		return favoriteFilterItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so an entry's id changes if entries before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String favoriteSortTitle = favoriteFilterItems.get(position);
		LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is not used.
        View v = vi.inflate(android.R.layout.simple_list_item_1, null);
        
        TextView titleTV = (TextView)v.findViewById(android.R.id.text1);
        titleTV.setText(favoriteSortTitle);

		return v;
	}

}
