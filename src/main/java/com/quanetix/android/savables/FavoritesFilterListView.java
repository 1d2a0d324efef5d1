/*
 * Builds a panel that lists the favorites sort choices and reports a tap to the caller's Handler.
 * Two titles, time and alphabetical, are read from string resources and shown through a
 * FavoritesFilterListAdapter. On a tap, the chosen title string is put in a new Message's obj and
 * sent. The receiving handler therefore has to cast obj to String and compare it with the same
 * resources to tell the choices apart.
 */
package com.quanetix.android.savables;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.ArrayList;

public class FavoritesFilterListView extends LinearLayout{

	private ListView favLV = null;

	private LinearLayout ll;
	
	@SuppressWarnings("unused")
	private UBActivity activity;
	private ArrayList<String> favsFilters = new ArrayList<String>();
			
	public FavoritesFilterListView(final UBActivity activity, final Handler favoritesFilterHandler) {
		super(activity);
		
		this.activity = activity;
		
		LayoutInflater li = activity.getLayoutInflater();
		
		// The order of these adds fixes the rows: position 0 is the time title and position 1 the
		// alphabetical title.
		favsFilters.add(activity.getString(R.string.favs_filter_time));
		favsFilters.add(activity.getString(R.string.favs_filter_alpha));
		
		// The notes filter layout is reused here, so it has to contain a ListView with id lv.
		ll = (LinearLayout)li.inflate(R.layout.notes_filter_list_ll, null);
		favLV = (ListView)ll.findViewById(R.id.lv);
		final FavoritesFilterListAdapter ffl = new FavoritesFilterListAdapter(activity, favsFilters);
		favLV.setAdapter(ffl);
        addView(ll);
        
        favLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView<?> l, View v, int position, long  id) {
        		String s = (String)ffl.getItem(position);
        		
        		if(s != null){
        			// No what code is set, so the handler can tell choices apart only by the obj
        			// string.
        			Message msg = new Message();
        			msg.obj = s;
        			favoritesFilterHandler.sendMessage(msg);
        		}
        	}
        }); 
	}
}
