/*
 * Shows a header that switches between favorites, history and, when the notes resource exists,
 * notes, in one of two layouts chosen by miniView. Without miniView, a ViewPager fed by
 * SavablesFragmentPagerAdapter, with a PagerTabStrip, opens on the page that matches initWith.
 * With miniView, three tappable icon-and-text rows are built, and a tap recolors them, sends
 * switchHandler a message whose arg1 is 1, 2 or 3, and slides a marker drawable under the chosen
 * row. The slide is driven by MoveMarker, which records a start time, and by dispatchDraw, which
 * asks it for the current x and redraws until 300 ms have passed.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.SavablesFragmentPagerAdapter;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

public class FavsAndHistoryHeaderView extends RelativeLayout {
	private static final String TAG = "FavsAndHistoryHeaderView";
	
	private HashMap<FavsAndHistoryView.CallbackType, Handler> handlers; 
	private UBActivity activity;
	// xml stuff
	private ImageView favsIV, historyIV, notesIV;
	private TextView favsTV, historyTV, notesTV;
	// favorites / history / notes switch
	private Handler switchHandler; // sends 1 when Favorites is shown, 2 when History is shown, 3 when Notes is shown
	/**
	 * Both flags false means History is current. Each switch method leaves at most one of them
	 * true, and Favorites starts as current.
	 */
	private boolean showingFavs = true; 
	private boolean showingNotes = false;
	// pixels to the left of the left-most marker and to the right of the right-most marker
	private int markerLeftX = 0;
	private int markerRightX = 0;
	private int viewH = -1;
	private MoveMarker mmRunnable = null;
	// marker centers as percentages of viewW
	private final int FAVORITES_MARKER = UBActivity.hasNotesResource() ? 15 : 25;
	private final int NOTES_MARKER = 50;
	private final int HISTORY_MARKER = UBActivity.hasNotesResource() ? 85 : 75;
	private Drawable markerD;
	/**
	 * markerX is the marker's left edge as last drawn; dispatchDraw updates it, and each switch
	 * uses it as the start of the next slide.
	 */
	private int markerX, markerY, markerW, markerH, viewW;
	private Handler moveMarkerHandler;
	/**
	 * Only in mini mode are the tab views, marker drawable, moveMarkerHandler and mmRunnable
	 * created, so every method that touches them checks this flag first.
	 */
	private boolean miniView = false;
	
	/**
	 * This constructor inflates nothing and leaves miniView false, so the switch methods only send
	 * messages, and switchHandler is null here.
	 */
	public FavsAndHistoryHeaderView(Context context) {
		super(context);
	}
	
	public FavsAndHistoryHeaderView(HashMap<FavsAndHistoryView.CallbackType, Handler> handlers, UBActivity activity,
									LayoutInflater li, Handler switchHandler, Handler exitHandler,
									int bgResId, FavsAndHistoryView.ViewAllClickType initWith, boolean miniView) {
		super(activity);
		// A ViewGroup is flagged to skip its own drawing by default; this clears that flag.
		setWillNotDraw(false);
		this.switchHandler = switchHandler;
		this.handlers = handlers;
		this.activity = activity;
		this.miniView = miniView;
		// The layout is inflated without a parent; its layout params come from the addView call
		// below.
		ViewGroup vg = (ViewGroup)li.inflate(miniView ? R.layout.favs_history_header_rl_tab : R.layout.favs_history_header_ll, null);
		vg.setBackgroundResource(bgResId);
		addView(vg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		if (!miniView) {
			SavablesFragmentPagerAdapter savablesFragmentPagerAdapter = new SavablesFragmentPagerAdapter(activity.getFragmentManager(), activity);
			ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
			PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
			ViewPager.LayoutParams pagerTabStripParams = (ViewPager.LayoutParams)pagerTabStrip.getLayoutParams();
			// With isDecor set, the ViewPager lays the tab strip out along its edge instead of
			// treating it as a page.
			pagerTabStripParams.isDecor = true;
			mViewPager.setAdapter(savablesFragmentPagerAdapter);
			// open on the page matching initWith
			mViewPager.setCurrentItem(getInitPosition(initWith));
		} else { // mini view
			LinearLayout favsLL = (LinearLayout)vg.findViewById(R.id.favs_header_ll);
			favsIV = (ImageView)favsLL.findViewById(R.id.favs_iv);
			favsTV = (TextView)favsLL.findViewById(R.id.favs_tv);
			// The favorites label switches to an alternate string when PropsLoader reports the
			// creator id "CQfd".
			favsTV.setText(PropsLoader.getCreatorId(activity).equals("CQfd") ? R.string.favorites_cqfd : R.string.favorites_default);
			favsLL.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// A tap on the tab already shown does nothing, so no message is sent and no
					// slide restarts; the history row acts only while favorites or notes is
					// current.
					if (!showingFavs)
						switchToFavs();
				}
			});
			LinearLayout historyLL = (LinearLayout)vg.findViewById(R.id.history_header_ll);
			historyIV = (ImageView)historyLL.findViewById(R.id.history_iv);
			historyTV = (TextView)historyLL.findViewById(R.id.history_tv);
			historyLL.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (showingFavs || showingNotes)
						switchToRecents();
				}
			});
			LinearLayout notesLL = (LinearLayout)vg.findViewById(R.id.notes_header_ll);
			notesIV = (ImageView)notesLL.findViewById(R.id.notes_iv);
			notesTV = (TextView)notesLL.findViewById(R.id.notes_tv);
			notesLL.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (!showingNotes)
						switchToNotes();
				}
			});
			if (!UBActivity.hasNotesResource())
				notesLL.setVisibility(View.GONE); // no notes tab without the notes resource
			moveMarkerHandler = new Handler();
			markerD = activity.getResources().getDrawable(R.drawable.favs_history_marker);
			markerW = markerD.getIntrinsicWidth();
			markerH = markerD.getIntrinsicHeight();
			// In tab mode the width is the view width minus the two margins; otherwise it is the
			// full display width.
			int vw = FavsAndHistoryView.getViewWidth(activity) - markerLeftX - markerRightX;
			viewW = UBActivity.getTabMode() ? vw : UBActivity.getDisplayMetrics(activity).widthPixels;
			markerX = getFavsMarkerX();
			// The runnable starts with destX equal to the favorites position and running false, so
			// getMarkerX returns that position until the first switch.
			mmRunnable = new MoveMarker(markerX);
			favsIV.setImageResource(R.drawable.favs_highlighted);
			favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		}
	}
	
	private int getFavsMarkerX() {
		// Multiplying before dividing keeps precision: with viewW 333, 15 * 333 / 100 = 49, while
		// 15 * (333 / 100) would give 45. Subtracting half of markerW centers the marker on that
		// point.
		return markerLeftX + FAVORITES_MARKER * viewW / 100 - markerW / 2;
	}

	private int getNotesMarkerX() {
		return markerLeftX + NOTES_MARKER * viewW / 100 - markerW / 2;
	}
	
	private int getHistoryMarkerX() {
		return markerLeftX + HISTORY_MARKER * viewW / 100 - markerW / 2;
	} 
	
	public void switchToFavs() {
		if (miniView) {
			// Any post not yet run is dropped before the slide is re-targeted from the current
			// markerX to the favorites position.
			moveMarkerHandler.removeCallbacks(mmRunnable);
			mmRunnable.init(markerX, getFavsMarkerX());
			moveMarkerHandler.post(mmRunnable);
			favsIV.setImageResource(R.drawable.favs_highlighted);
			favsTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		}
		if (switchHandler != null) {
			// The message is sent in both modes, so switchHandler learns of the switch even when
			// no marker exists.
			Message msg = new Message();
			msg.arg1 = 1;
			switchHandler.sendMessage(msg);
		}
		showingNotes = false;
		showingFavs = true;
	}
	
	public void switchToRecents() {
		if (miniView) {
			moveMarkerHandler.removeCallbacks(mmRunnable);
			mmRunnable.init(markerX, getHistoryMarkerX());
			moveMarkerHandler.post(mmRunnable);
			favsIV.setImageResource(R.drawable.favs_normal);
			favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			historyIV.setImageResource(R.drawable.history_highlighted);
			historyTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
			notesIV.setImageResource(R.drawable.notes_normal);
			notesTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
		}
		if (switchHandler != null) {
			Message msg = new Message();
			msg.arg1 = 2;
			switchHandler.sendMessage(msg);
		}
		showingNotes = false;
		showingFavs = false;
	}
	
	public void switchToNotes() {
		if (miniView) {
			moveMarkerHandler.removeCallbacks(mmRunnable);
			mmRunnable.init(markerX, getNotesMarkerX());
			moveMarkerHandler.post(mmRunnable);
			favsIV.setImageResource(R.drawable.favs_normal);
			favsTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			historyIV.setImageResource(R.drawable.history_normal);
			historyTV.setTextColor(FavsAndHistoryView.NORMAL_COLOR);
			notesIV.setImageResource(R.drawable.notes_highlighted);
			notesTV.setTextColor(FavsAndHistoryView.HIGHLIGHTED_COLOR);
		}
		if (switchHandler != null) {
			Message msg = new Message();
			msg.arg1 = 3;
			switchHandler.sendMessage(msg);
		}
		showingFavs = false;
		showingNotes = true;
	}
	
	/**
	 * This takes the new width and, in mini mode, re-targets the slide to the current tab at that
	 * width without posting the runnable. If no slide is running, getMarkerX returns destX at
	 * once, so the marker jumps there on the next draw. The given width is used as is, without
	 * subtracting the margins.
	 */
	public void onConfigChanged(int viewW) {
		this.viewW = viewW;
		if (miniView)
			mmRunnable.init(markerX, showingFavs ? getFavsMarkerX() : showingNotes ? getNotesMarkerX() : getHistoryMarkerX());
		invalidate();
	}
	
	/**
	 * Draws the marker over the tabs, at the bottom edge, and redraws until its slide is done.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the marker appears over the tab rows.
		super.dispatchDraw(canvas);
		if (miniView) {
			markerX = mmRunnable.getMarkerX();
			// The marker's bottom edge sits on the view's bottom edge.
			markerY = getHeight() - markerH;
			markerD.setBounds(markerX, markerY, markerX + markerW, markerY + markerH);
			markerD.draw(canvas);
			// Each invalidate triggers another draw, which asks for a new x. The loop ends once
			// getMarkerX sees that 300 ms have passed and clears running.
			if (mmRunnable.getIsRunning())
				invalidate();
		}
	}
	
	/**
	 * Times the marker slide. It is posted to start a slide and is then polled by dispatchDraw for
	 * the current x.
	 */
	private class MoveMarker implements Runnable {
		private int startX;
		private int destX;
		/**
		 * running turns true in run and turns false only in getMarkerX, once the duration has
		 * elapsed.
		 */
		private boolean running = false; 
		private long startTime;
		static final long DURATION_MS = 300; /** Duration in millis of marker movement animation.*/
		MoveMarker(int destX) {
			this.destX = destX;
		}
		void init(int startX, int destX) {
			this.destX = destX;
			this.startX = startX;
		}
		boolean getIsRunning() { return running; }
		public void run() {
			// Only a run that finds no slide in progress records the start time and requests the
			// first frame.
			if (!running) {
				startTime = System.currentTimeMillis();
				running = true;
				invalidate();
			}
		}
		/**
		 * This interpolates linearly: with startX 100, destX 400 and 150 ms elapsed, x = 100 + 300
		 * * 150 / 300 = 250. The product is computed as a long before the int cast.
		 */
		int getMarkerX() {
			int x;
			if (!running)
				x = destX;
			else {
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed >= DURATION_MS) {
					running = false;
					x = destX;
				}
				// now startX + ((goal dist) * % of total time completed)
				else
					x = (int)(startX + ((destX - startX) * elapsed / DURATION_MS));
			}
			return x;
		}
	} 

	/**
	 * Maps initWith to a ViewPager page index. History moves from page 1 to page 2 when the notes
	 * resource adds a notes page, and an unlisted value opens page 0.
	 */
	private int getInitPosition(FavsAndHistoryView.ViewAllClickType initWith) {
		int res;
		switch (initWith) {
			case favorites:
				res = 0;
				break;
			case notes:
				res = 1;
				break;
			case history:
				res = UBActivity.hasNotesResource() ? 2 : 1;
				break;
			default:
				res = 0;
				break;
		}
		return res;
	}
}
