/*
 * Builds on FavsAndHistoryView with header, body and footer backgrounds and favorites as the
 * starting section. After each base initialization, it decorates the favorites, history and notes
 * sections the same way. A section gets a "View All" text button at the right of its top row only
 * when its store holds entries, and its list gets one-pixel light gray dividers. A tap on a button
 * reaches the view_all handler from the shared map as a message whose obj names that section.
 */
package com.quanetix.android.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesMedlineDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.utility.FavMedSavableComparator;

import java.util.HashMap;

public class FavsAndHistoryMiniView extends FavsAndHistoryView {
	public FavsAndHistoryMiniView(final UBActivity activity, RelativeLayout rl, HashMap<CallbackType, Handler> handlers) {
		super(activity, rl, handlers, R.drawable.bg_favs_history_header, R.drawable.bg_favs_history_body, R.drawable.bg_favs_history_footer, ViewAllClickType.favorites, true);
	}
	
	public void initialize(UBActivity activity, ViewAllClickType initWith) {
		this.initialize(activity, initWith, false);
	}
	
	/**
	 * Each top row is emptied before a button is added, so calling initialize again, for example
	 * with onlyUpdate, does not stack duplicate buttons.
	 */
	public void initialize(final UBActivity activity, ViewAllClickType initWith, boolean onlyUpdate) {
		super.initialize(activity, initWith, onlyUpdate);
		
		// All three click handlers send to this one handler, so the map must hold view_all
		// whenever any section has entries.
		final Handler viewAllClickHandler = handlers.get(CallbackType.view_all);
		
		// add "View All" to the upper right when there are favorites
		RelativeLayout topButtonsRL = (RelativeLayout)favsRL.findViewById(R.id.top_buttons_rl);
		topButtonsRL.removeAllViews();
		// The favorites store is opened here only to read its size.
		FavoritesMedlineDB fmdb = new FavoritesMedlineDB(activity, FavMedSavableComparator.SORT.DATE);
		if (fmdb.size() > 0) {
			topButtonsRL.setGravity(Gravity.RIGHT);
			TextView viewAllTV = (TextView)activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			viewAllTV.setPadding(10, 10, 10, 10);
			viewAllTV.setTextSize(18);
			viewAllTV.setText(R.string.view_all);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.rightMargin = 10;
			topButtonsRL.addView(viewAllTV, rllp);
			// A click is routed through this handler, which builds a new Message with favorites in
			// obj. The same handler is also given to the touch listener from
			// getTextButtonOnTouchListener.
			final Handler clickHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Message newmsg = new Message();
					newmsg.obj = ViewAllClickType.favorites;
					viewAllClickHandler.sendMessage(newmsg);
					return false;
				}
			});
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The what value is ignored, since the callback reads nothing from the
					// incoming message.
					clickHandler.sendEmptyMessage(0);
				}
			});
			viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
		}
		ListView favsLV = (ListView)favsRL.findViewById(R.id.records_lv);
		// setDivider resets the divider height from the drawable, so the 1-pixel height must be
		// set after it; the color is opaque gray.
		favsLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		favsLV.setDividerHeight(1);
		
		RelativeLayout historyTopButtonsRL = (RelativeLayout)historyRL.findViewById(R.id.top_buttons_rl);
		historyTopButtonsRL.removeAllViews();
		// The history store is opened only to read its size.
		HistoryDB historyDB = new HistoryDB(activity);
		if (historyDB.size() > 0) {
			historyTopButtonsRL.setGravity(Gravity.RIGHT);
			TextView viewAllTV = (TextView)activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			viewAllTV.setPadding(10, 10, 10, 10);
			viewAllTV.setTextSize(18);
			viewAllTV.setText(R.string.view_all);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.rightMargin = 10;
			historyTopButtonsRL.addView(viewAllTV, rllp);
			final Handler clickHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Message newmsg = new Message();
					// This is the same routing as for favorites, but tagged history.
					newmsg.obj = ViewAllClickType.history;
					viewAllClickHandler.sendMessage(newmsg);
					return false;
				}
			});
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickHandler.sendEmptyMessage(0);
				}
			});
			viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
		}
		ListView historyLV = (ListView)historyRL.findViewById(R.id.records_lv);
		historyLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		historyLV.setDividerHeight(1);
		
		RelativeLayout notesTopButtonsRL = (RelativeLayout)notesRL.findViewById(R.id.top_buttons_rl);
		notesTopButtonsRL.removeAllViews();
		// Notes are counted through notesDBLM from the base view instead of opening a store here.
		if (notesDBLM.getCount() > 0) {
			notesTopButtonsRL.setGravity(Gravity.RIGHT);
			TextView viewAllTV = (TextView)activity.getLayoutInflater().inflate(R.layout.favs_history_button_tv, null);
			viewAllTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			viewAllTV.setPadding(10, 10, 10, 10);
			viewAllTV.setTextSize(18);
			viewAllTV.setText(R.string.view_all);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.rightMargin = 10;
			notesTopButtonsRL.addView(viewAllTV, rllp);
			final Handler clickHandler = new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					Message newmsg = new Message();
					// This is the same routing again, tagged notes.
					newmsg.obj = ViewAllClickType.notes;
					viewAllClickHandler.sendMessage(newmsg);
					return false;
				}
			});
			viewAllTV.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clickHandler.sendEmptyMessage(0);
				}
			});
			viewAllTV.setOnTouchListener(getTextButtonOnTouchListener(clickHandler));
		}
		ListView notesLV = (ListView)notesRL.findViewById(R.id.records_lv);
		notesLV.setDivider(new ColorDrawable(Color.argb(255, 192, 192, 192)));
		notesLV.setDividerHeight(1);
	}
	
	
	
}
