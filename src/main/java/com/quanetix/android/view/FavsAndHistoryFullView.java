/*
 * Builds on FavsAndHistoryView with a white-to-gray gradient background and -1 for the two
 * drawables that FavsAndHistoryMiniView passes as body and footer backgrounds. After each base
 * initialization, it empties the top button rows of the favorites and history sections.
 */
package com.quanetix.android.view;

import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;

import java.util.HashMap;

public class FavsAndHistoryFullView extends FavsAndHistoryView {
	private UBActivity activity;
	
	public FavsAndHistoryFullView(UBActivity activity, RelativeLayout rl, HashMap<CallbackType, Handler> handlers, ViewAllClickType vact) {
		super(activity, rl, handlers, R.drawable.bg_white_to_gray_gradient, -1, -1, vact, false);
	}
	
	public void initialize(UBActivity activity, ViewAllClickType initWith) {
		this.initialize(activity, initWith, false);
	}
	
	/**
	 * The base initialization runs first because favsRL and historyRL are searched right after it.
	 * The favorites row is emptied and hidden, while the history row is emptied but stays in the
	 * layout, aligned left.
	 */
	public void initialize(UBActivity activity, ViewAllClickType initWith, boolean onlyUpdate) {
		super.initialize(activity, initWith, onlyUpdate);
		this.activity = activity;
		// remove top buttons
		RelativeLayout favsTopButtonsRL = (RelativeLayout)favsRL.findViewById(R.id.top_buttons_rl); 
		favsTopButtonsRL.removeAllViews();
		favsTopButtonsRL.setVisibility(View.GONE);
		RelativeLayout historyTopButtonsRL = (RelativeLayout)historyRL.findViewById(R.id.top_buttons_rl);
		historyTopButtonsRL.removeAllViews();
		historyTopButtonsRL.setGravity(Gravity.LEFT);
	}
	
	public void refreshNotesList() {
		super.refreshNotes();
	}
	
	public void refreshRecentsList() {
		super.refreshRecents();
	}
}
