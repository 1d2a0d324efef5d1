/*
 * Builds a panel that shows favorites, notes and history lists in a ViewFlipper under a switchable
 * header, and turns user actions into Messages for caller-supplied Handlers. The constructor
 * inflates the three list bodies and a note-filter list and adds them to the flipper in a fixed
 * order: favorites 0, notes 1, history 2, filters 3. It then places the header and the flipper in
 * the container. initialize relies on the bodies built by the constructor. It opens the databases,
 * sets the empty-list text, and either builds the adapters and listeners or refreshes the ones
 * that already exist. Taps, long presses and horizontal flings are sent out as Messages keyed by
 * CallbackType, or they switch pages through the header. showFavs, showNotes and showHistory keep
 * showingFavs and showingNotes in step with the displayed child.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.RecordDBListModel;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesAndMedlineModel;
import com.quanetix.android.record.FavoritesMedlineDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.utility.FavMedSavableComparator;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

public abstract class FavsAndHistoryView {
	/**
	 * Keys of the handlers map supplied by the caller, which is also handed to the header view;
	 * this class itself looks up rec_click, medline_click, fav_popup_dialog, notes_popup_dialog
	 * and exit.
	 */
	public enum CallbackType { rec_click, 
		view_all, 
		fav_popup_dialog, 
		clear_favs, 
		clear_history, 
		exit, 
		medline_click, 
		note_click, 
		notes_popup_dialog, 
		filter_notes
	}
	/**
	 * Page to open on initialize; each value maps to one header switch call.
	 */
	public enum ViewAllClickType {favorites, history, notes}
	
	/**
	 * Resting and pressed text colours used by getTextButtonOnTouchListener.
	 */
	protected static final int NORMAL_COLOR = Color.argb(255, 121, 122, 123);
	protected static final int HIGHLIGHTED_COLOR = Color.argb(255, 2, 115, 211);
	
	/**
	 * Values carried in msg.arg1 by the header's switch handler to choose the page to show.
	 */
	public static final int SWITCH_TO_FAVS = 1;
	public static final int SWITCH_TO_HISTORY = 2;
	public static final int SWITCH_TO_NOTES = 3;
	
	/**
	 * Adapters are created in initialize and stay null until then; a null favsMedM tells
	 * initialize that nothing exists yet to refresh.
	 */
	private FavoritesAndMedlineModel favsMedM = null;
	private RecordDBListModel historyDBLM = null;
	private Button filterNotesB = null;
	private FavoritesMedlineDB fmdb;
	protected HistoryDB historyDB;
	private NotesDB notesDB;
	
	protected NotesListAdapter notesDBLM = null;
	
	/**
	 * Child indices are fixed by the order of addView in the constructor and are used directly by
	 * the show methods.
	 */
	protected ViewFlipper mainView;
	
	protected RelativeLayout favsRL;
	protected RelativeLayout notesRL;
	protected RelativeLayout historyRL;
	
	private FavsAndHistoryHeaderView headerView;
	
	protected HashMap<CallbackType, Handler> handlers;
	
	/**
	 * Both flags false means history is showing; they choose the slide animations in
	 * setUpAnimations.
	 */
	private boolean showingFavs = true;
	private boolean showingNotes = false;
	/**
	 * Set on every touch of any list and cleared by a page-switching fling, so the history click
	 * listener ignores the tap that ends a swipe.
	 */
	private boolean listTapped = false; // Whether the list in view has been clicked
	
	private UBActivity activity;
	
	/**
	 * With onlyUpdate and adapters already built, the lists are reloaded in place; otherwise new
	 * adapters and listeners replace any old ones.
	 */
	public void initialize(UBActivity activity, ViewAllClickType initWith, boolean onlyUpdate) {
		/* Set text for the empty favs, history and notes lists... */
		String noFavsTextHeading = activity.getString(PropsLoader.getCreatorId(activity).equals("CQfd") ? 
             R.string.no_favs_heading_cqfd : R.string.no_favs_heading_default);
		// Tab mode and phone mode use different body text for the empty favorites list.
		String noFavsTextBody = activity.getString(UBActivity.getTabMode() ? 
             R.string.no_favs_body_tab : R.string.no_favs_body_nontab);
		String noHistoryTextHeading = activity.getString(R.string.no_history_heading);
		String noHistoryTextBody = activity.getString(R.string.no_history_body);
		String noNotesTextHeading = activity.getString(R.string.no_notes_heading);
		String noNotesTextBody = activity.getString(R.string.no_notes_body);
		
		// Favs...
		LinearLayout favsNoContentLL = (LinearLayout)favsRL.findViewById(R.id.no_content_ll);
		TextView favsNoContentHeadingTV = (TextView)favsRL.findViewById(R.id.no_content_heading_tv);
		TextView favsNoContentBodyTV = (TextView)favsRL.findViewById(R.id.no_content_body_tv);
		// Favorites are opened sorted by date; the empty-state block is shown only when the store
		// has zero entries.
		fmdb = new FavoritesMedlineDB(activity, FavMedSavableComparator.SORT.DATE);
		favsNoContentLL.setVisibility((fmdb.size() > 0)? View.GONE : View.VISIBLE);
		// Html.fromHtml(...).toString() keeps only the plain text of the string resource and drops
		// its markup and styling.
		favsNoContentHeadingTV.setText(Html.fromHtml(noFavsTextHeading).toString());
		favsNoContentBodyTV.setText(Html.fromHtml(noFavsTextBody).toString());
		
		// History...
		LinearLayout historyNoContentLL = (LinearLayout)historyRL.findViewById(R.id.no_content_ll);
		TextView historyNoContentHeadingTV = (TextView)historyRL.findViewById(R.id.no_content_heading_tv);
		TextView historyNoContentBodyTV = (TextView)historyRL.findViewById(R.id.no_content_body_tv);
		historyDB = new HistoryDB(activity);
		historyNoContentLL.setVisibility((historyDB.size() > 0)? View.GONE : View.VISIBLE);
		historyNoContentHeadingTV.setText(Html.fromHtml(noHistoryTextHeading).toString());
		historyNoContentBodyTV.setText(Html.fromHtml(noHistoryTextBody).toString());
		
		// Notes...
		LinearLayout notesNoContentLL = (LinearLayout)notesRL.findViewById(R.id.no_content_ll);
		TextView notesNoContentHeadingTV = (TextView)notesRL.findViewById(R.id.no_content_heading_tv);
		TextView notesNoContentBodyTV = (TextView)notesRL.findViewById(R.id.no_content_body_tv);
		// Notes come from a shared instance rather than a new database object like the other two
		// lists.
		notesDB = NotesDB.getInstance(activity);
		notesNoContentLL.setVisibility((notesDB.size() > 0)? View.GONE : View.VISIBLE);
		notesNoContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
		notesNoContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());
		
		
		// historyDBLM and notesDBLM are assigned in the same branch as favsMedM, so a non-null
		// favsMedM means all three can be refreshed.
		if (onlyUpdate && (favsMedM != null)) {	
			favsMedM.refreshFromDB();
			favsMedM.notifyDataSetInvalidated();
			historyDBLM.refreshFromDB();
			historyDBLM.notifyDataSetInvalidated();
			notesDBLM.refresh();
		} else {		
			// All three bodies come from the same layout, so each list is found by the same id
			// inside its own body.
			ListView favsLV = (ListView)favsRL.findViewById(R.id.records_lv);
			ListView historyLV = (ListView)historyRL.findViewById(R.id.records_lv);
			ListView notesLV = (ListView)notesRL.findViewById(R.id.records_lv);
			
			favsMedM = new FavoritesAndMedlineModel(activity, fmdb);
			historyDBLM = new RecordDBListModel(activity, historyDB);
			notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity, false), null);
			notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
			
			// After a favorites tap, the history selection is cleared (-1) and the other lists are
			// redrawn, so no other list keeps a highlighted row.
			setUpListView(activity, favsLV, favsMedM, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					historyDBLM.setCurSelectedItem(-1);
					historyDBLM.notifyDataSetInvalidated();
					notesDBLM.notifyDataSetInvalidated();
					return false;
				}
			}), true, false);
			// After a history tap, favorites and notes are redrawn so they drop any highlight.
			setUpListView(activity, historyLV, historyDBLM, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					favsMedM.notifyDataSetInvalidated();
					notesDBLM.notifyDataSetInvalidated();
					return false;
				}
			}), false, false);		
			// Notes taps need no follow-up, so this callback does nothing.
			setUpListView(activity, notesLV, notesDBLM, new Handler(new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					return false;
				}
			}), false, true);		
			setUpAnimations(activity);
		}
		
		// A null initWith leaves the header on whatever page it already shows.
		if (initWith != null) {
			switch (initWith) {
			case history:
				headerView.switchToRecents();
				break;
			case favorites:
				headerView.switchToFavs();
				break;
			case notes:
				headerView.switchToNotes();
				break;
			}
		}
		
		// Refresh favs ...
		refreshFavs();
			
	}	
	
	/**
	 * Set up a favs (and medline) or notes adapter to provide the
	 * data for this listview.
	 */
	private void setUpListView(final UBActivity activity, ListView lv, final BaseAdapter dblm, final Handler postItemClickHandler, final boolean favsView, final boolean notesView) {
		// The handlers are read once, here, and captured by the listener below.
		final Handler recClickHandler = handlers.get(CallbackType.rec_click);
		final Handler medClickHandler = handlers.get(CallbackType.medline_click);
		
		lv.setAdapter(dblm);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				
				FavMedRecord rec;
				// Note rows hold Note objects, so each one is wrapped as a record and anchored to
				// its id; for example, note id 42 gives the anchor "note-42".
				if (dblm instanceof NotesListAdapter) {
					Note n = (Note) dblm.getItem(pos);
					rec = new FavMedRecord(activity, n.toRecord(activity));
					// Anchor the record to the note's db id
					rec.setAnchor("note-" + n.getDBID());
				} else {
					rec = (FavMedRecord)dblm.getItem(pos);
				}
		
				// A plain record takes precedence over a medline item; if the row has neither,
				// nothing is sent, but the post-click handler below still runs.
				if (rec.getRecord() != null) {
					Message msg = new Message();
					msg.obj = rec.getRecord();
					recClickHandler.sendMessage(msg);
				} else if (rec.getMedlineSavable() != null) {
					final Message msg = new Message();
					msg.obj = rec.getMedlineSavable();
					medClickHandler.sendMessage(msg);
				}
				postItemClickHandler.sendEmptyMessage(0);
			}
		});
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> lv, View arg1, int position, long arg3) {
				// Returning true marks the long press as consumed; false lets the list treat it as
				// unhandled when no matching popup handler is registered.
				boolean ret = true;
				Handler favPopupDialogHandler = handlers.get(CallbackType.fav_popup_dialog);
				Handler notePopupDialogHandler = handlers.get(CallbackType.notes_popup_dialog);
				// The notes popup is used only when the adapter is the notes adapter and a notes
				// popup handler is present.
				if ((dblm instanceof NotesListAdapter) && (notePopupDialogHandler != null)) {
					NotesListAdapter nla = (NotesListAdapter)lv.getAdapter();
					Note n = (Note) nla.getItem(position);
					Message msg = new Message();
					msg.obj = n;
					notePopupDialogHandler.sendMessage(msg);
				} else if (favPopupDialogHandler != null) {
					FavoritesAndMedlineModel ldblm = (FavoritesAndMedlineModel) lv.getAdapter();
					FavMedRecord r = (FavMedRecord) ldblm.getItem(position);			
					Message msg = new Message();
					msg.obj = r;
					favPopupDialogHandler.sendMessage(msg);
				} else {
					ret = false;
				}
				return ret;
			}
		});
		
		setListViewGesture(activity, lv, favsView, notesView);
	}		
	
	/** 
	 * Setup for the history historyDBLM
	 */
	private void setUpListView(final UBActivity activity, ListView lv, final RecordDBListModel dblm, final Handler postItemClickHandler, final boolean favsView, final boolean notesView) {
		final Handler recClickHandler = handlers.get(CallbackType.rec_click);		
		
		lv.setAdapter(dblm);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				// Only a tap that followed a touch and was not turned into a page-switching fling
				// opens the record; the flag is reset so one touch opens at most one record.
				if (listTapped) {
					listTapped = false;
					Record r = (Record)dblm.getItem(pos);
					Message msg = new Message();
					msg.obj = r;
					recClickHandler.sendMessage(msg);
					// The selected row stays highlighted, and the other lists are told to clear
					// theirs, only inside IndexAndRecActivity.
					if (activity instanceof IndexAndRecActivity) {
						dblm.setCurSelectedItem(pos);		
						dblm.notifyDataSetInvalidated();
						postItemClickHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		
		setListViewGesture(activity, lv, favsView, notesView);
	}
	
	/**
	 * Set swipe gestures for favs, hist and notes
	 * @param lv
	 */
	private void setListViewGesture(final UBActivity activity, final ListView lv, final boolean favsView, final boolean notesView) {
		// Thresholds scale with screen density. For example, at 320 dpi and a view width of 1080
		// px, a fling must drift under 640 px vertically, travel over 270 px horizontally, and
		// move faster than 640 px/s.
		final DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		final int SWIPE_MAX_OFF_PATH = dm.densityDpi * 2; // 2 inches
        final int SWIPE_MIN_DISTANCE = getViewWidth(activity) / 4;
        final int SWIPE_THRESHOLD_VELOCITY = dm.densityDpi * 2; // 2 inches per second
        class FavsHistGestureListener extends GestureDetector.SimpleOnGestureListener {
        	@Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any exception ends the handling silently, and the fling is still reported as
                // consumed.
                try {
                	// A fling that drifts too far vertically is consumed without switching pages.
                	if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                		return true;     
                	// With notes present, the pages run favorites, history, notes. A left fling
                	// (start x greater than end x) moves favorites to history or history to notes,
                	// and a right fling moves back.
                	if (UBActivity.hasNotesResource()) {
                		if (favsView && (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && 
                    			Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    		headerView.switchToRecents();
                    		// Clearing the tap flag keeps the history click listener from opening
                    		// a row at the end of this swipe.
                    		listTapped = false;
                    	} else if (!favsView && !notesView &&
                				(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && 
                    			Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    		headerView.switchToNotes();
                    		listTapped = false;
                    	} else if (notesView && (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && 
                    			Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    		headerView.switchToRecents();
                    		listTapped = false;
                    	} else if (!favsView && !notesView &&
                    			   (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && 
                    			   Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    		headerView.switchToFavs();
                    		listTapped = false;
                    	}
                	} else {
                		// Without notes there are only two pages: a left fling from favorites goes
                		// to history, and a right fling from history goes back.
                		if (favsView 
                				&& (e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && 
                    			Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    		headerView.switchToRecents();
                    		listTapped = false;
                    	} else if (!favsView && 
                    			   (e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && 
                    			   Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    		headerView.switchToFavs();
                    		listTapped = false;
                    	}
                	}
    
    
                 } catch (Exception e) {
                 }
                return true;
             }
        }
        
        // A single detector per list keeps its own fling state across the touch events passed to
        // it.
        final GestureDetector gd = new GestureDetector(new FavsHistGestureListener());
        lv.setOnTouchListener(new View.OnTouchListener(){
        	public boolean onTouch(View v, MotionEvent event) {
        		// Returning false lets the list still scroll and deliver clicks, while the
        		// detector sees every event.
        		listTapped = true;
        		gd.onTouchEvent(event);
        		return false;
            }
        });
    }
	
	/**
	 * The animations are set for the next flip according to the current page: slide-left from
	 * favorites or history, and slide-right from notes.
	 */
	private void setUpAnimations(Context context) { 
		if (showingFavs) {
			mainView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
			mainView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
		} else if (!showingNotes && !showingFavs) {
			mainView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftin));
			mainView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.slideleftout));
			
		} else {
			mainView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightin));
			mainView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.sliderightout));
		}
	}
	
	public boolean getShowingFavs() {
		return showingFavs;
	}
	
	public boolean getShowingNotes() {
		return showingNotes;
	}
	
	/**
	 * Child 0 is the favorites body.
	 */
	public void showFavs(Context context) {
		mainView.setDisplayedChild(0);
		showingFavs = true;
		showingNotes = false;
		setUpAnimations(context);
	}
	
	/**
	 * Child 1 is the notes body; opening it resets the filter button to the all-notes filter and
	 * starts a notes sync.
	 */
	public void showNotes(Context context) {
		mainView.setDisplayedChild(1);
		showingNotes = true;
		showingFavs = false;
		if (filterNotesB != null) {
			updateFilterButton(new NoteFilter(NoteFilter.Type.ALL, activity.getString(R.string.filter_notes), activity.getString(R.string.filter_notes)));
		}
		setUpAnimations(context);
		// notesRefreshHandler is a field initialised at declaration, so it exists here; it reloads
		// the notes list when the sync reports back.
		SyncNotes.getSyncNotes(context).sync(notesRefreshHandler, false);
	}
	
	/**
	 * Child 2 is the history body.
	 */
	public void showHistory(Context context) {
		mainView.setDisplayedChild(2);
		showingFavs = false;	
		showingNotes = false;
		setUpAnimations(context);
	}
	
	/**
	 * Child 3 is the filter list, which slides in from the bottom. These bottom animations stay in
	 * place until one of the show methods calls setUpAnimations again.
	 */
	public void showNoteFilters(Context context) {
		mainView.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_slide_in_bottom));
		mainView.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.abc_slide_out_bottom));
		
		mainView.setDisplayedChild(3);
	}
	
	/**
	 * The header is resized to the width computed by getViewWidth for the new configuration.
	 */
	public void onConfigChanged(UBActivity activity) {
		headerView.onConfigChanged(FavsAndHistoryView.getViewWidth(activity));
	}
	
	/**
	 * Applies the chosen filter to the notes adapter, flips straight back to the notes page
	 * without resetting the animations, and updates the filter button.
	 */
	private Handler notesFilterHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			NoteFilter noteFilter = (NoteFilter) msg.obj;
        	notesDBLM.filterNotes(noteFilter);
        	mainView.setDisplayedChild(1);    
        	updateFilterButton(noteFilter);
        	return true;
		}    	
    });
	 
    /**
     * Builds the header first, then the flipper bodies in index order, and finally swaps the
     * assembled layout into containerRL. Lists and adapters are not set up until initialize is
     * called.
     */
    public FavsAndHistoryView(final UBActivity activity, RelativeLayout containerRL, 
    		final HashMap<CallbackType, Handler> handlers,
    		final int headerBGResId,
    		final int bodyBGResId,
    		final int footerBGResId,
    		ViewAllClickType initWith, 
    		final boolean miniView) {
    	
    	// inflater
    	LayoutInflater inflater = activity.getLayoutInflater();
    	
    	// activity
    	this.activity = activity;
    	
		// handlers
		this.handlers = handlers;
		
		// HEADER...
		headerView = new FavsAndHistoryHeaderView(handlers, activity, inflater, new Handler(new Handler.Callback() { 
			// The header reports a page change through arg1, using one of the SWITCH_TO_ values;
			// any other value is ignored.
			public boolean handleMessage(Message msg) {
				Context c = activity;				
				switch(msg.arg1) {
				case SWITCH_TO_FAVS:
					showFavs(c);
					break;
				case SWITCH_TO_HISTORY:
					showHistory(c);
					break;
				case SWITCH_TO_NOTES:
					showNotes(c);
				}
				return false;
			}
		}), this instanceof FavsAndHistoryFullView ? handlers.get(CallbackType.exit) :
					null, headerBGResId, initWith, miniView);
		
		// Children must be added in the order favorites, notes, history, filters to match the
		// indices used in the show methods.
		mainView = new ViewFlipper(activity);
		
		// BODY...
				
		if (miniView) {
			favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_mini_rl, null);
		} else {
			favsRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		}
		RelativeLayout favsListRL = (RelativeLayout) favsRL.findViewById(R.id.list_rl);
		// A resource id of -1 keeps the background defined in the layout.
		if (bodyBGResId != -1) {
			favsListRL.setBackgroundResource(bodyBGResId);
		}
		RelativeLayout favsTopButtonsRL = (RelativeLayout) favsRL.findViewById(R.id.top_buttons_rl);
		if (footerBGResId != -1) {
			favsTopButtonsRL.setBackgroundResource(footerBGResId);			
		}
		mainView.addView(favsRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		
		if (miniView) {
			notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_mini_rl, null);
		} else {
			notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		}
		
		RelativeLayout notesListRL = (RelativeLayout) notesRL.findViewById(R.id.list_rl);
		if (bodyBGResId != -1) {
			notesListRL.setBackgroundResource(bodyBGResId);
		}
		RelativeLayout notesTopButtonsRL = (RelativeLayout) notesRL.findViewById(R.id.top_buttons_rl);
		if (footerBGResId != -1) {
			notesTopButtonsRL.setBackgroundResource(footerBGResId);			
		}
		mainView.addView(notesRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		

		if (miniView) {
			historyRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_mini_rl, null);
		} else {
			historyRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);
		}		
		
		RelativeLayout historyListRL = (RelativeLayout) historyRL.findViewById(R.id.list_rl);
		if (bodyBGResId != -1) {
			historyListRL.setBackgroundResource(bodyBGResId);
		}
		RelativeLayout historyTopButtonsRL = (RelativeLayout) historyRL.findViewById(R.id.top_buttons_rl);
		if (footerBGResId != -1) {
			historyTopButtonsRL.setBackgroundResource(footerBGResId);			
		}
		mainView.addView(historyRL, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    	
		// The filter list reports the chosen filter through notesFilterHandler.
		NotesFilterListView noteFilterListView = new NotesFilterListView(this.activity, notesFilterHandler);
		mainView.addView(noteFilterListView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));	
		
		// Header above, flipper with the lists below, both placed in the container
		RelativeLayout favsHistoryRL = (RelativeLayout)inflater.inflate(R.layout.favs_history_rl, null);
		FrameLayout headerFL = (FrameLayout)favsHistoryRL.findViewById(R.id.favs_and_history_header_fl);
		headerFL.addView(headerView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		FrameLayout contentFL = (FrameLayout)favsHistoryRL.findViewById(R.id.favs_and_history_fl);
		contentFL.addView(mainView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The container is emptied first, so this panel replaces whatever it held before.
		containerRL.removeAllViews();
		containerRL.addView(favsHistoryRL);
    }
    
    /**
     * In tab mode the width is a fixed physical size of 1.9357 inches; at 160 dpi that gives
     * (int)309.712 = 309 px. Otherwise it is the full screen width in pixels.
     */
    public static int getViewWidth(final UBActivity activity) {
    	DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		return UBActivity.getTabMode() ? 
				(int)(1.9357 * dm.densityDpi) : 
				dm.widthPixels;
    }
    
    /**
     * Turns a TextView into a button: it is highlighted while pressed or moved on, sends one empty
     * message when released, and returns to the normal colour on release or any other action, such
     * as a cancel.
     */
    public static View.OnTouchListener getTextButtonOnTouchListener(final Handler clickHandler) {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				TextView tv = (TextView)v;
				if ((event.getAction() == MotionEvent.ACTION_DOWN) ||
					(event.getAction() == MotionEvent.ACTION_MOVE)) {
					tv.setTextColor(HIGHLIGHTED_COLOR);
				} else if (event.getAction() == MotionEvent.ACTION_UP){
					clickHandler.sendEmptyMessage(0);
					tv.setTextColor(NORMAL_COLOR);
				} else {
					tv.setTextColor(NORMAL_COLOR);
				}
				// Claiming down and move events keeps the rest of the gesture coming to this view,
				// so the up event that fires the click is delivered.
				return (event.getAction() == MotionEvent.ACTION_DOWN) ||
					   (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		};
    }
    
    public FavoritesMedlineDB getFavoritesMedlineDB() {
    	return fmdb;
    }
    
    /**
     * Usable only after initialize has built the history adapter.
     */
    public void refreshRecents() {
    	historyDBLM.refreshFromDB();
    	historyDBLM.notifyDataSetInvalidated();
    }
    
    /**
     * Usable only after initialize has built the notes adapter.
     */
    public void refreshNotes() {
	    notesDBLM.refresh();
	}
    
	/**
	 * Starts a favorites sync; when it reports back, the favorites list is reloaded and the
	 * empty-state block is shown or hidden by the new size.
	 */
	private void refreshFavs() {		
		SyncFavorites.getSyncFavorites(activity).sync(new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				favsMedM.refreshFromDB();
				favsMedM.notifyDataSetInvalidated();
				if (favsMedM.size() > 0) {
					((LinearLayout)favsRL.findViewById(R.id.no_content_ll)).setVisibility(View.GONE);
				} else {
					((LinearLayout)favsRL.findViewById(R.id.no_content_ll)).setVisibility(View.VISIBLE);
				}
				return false;
			}
		}));		
	}
	
	public void updateFilterButton(NoteFilter noteFilter) {
		if (filterNotesB == null) {
			return;
		}
		// The " - " separator is removed from the title, so "Tag - Work" becomes "TagWork" on the
		// button.
		String title = noteFilter.getTitle().replaceAll(" - ", ""); // The separator doesn't belong in the button text
		filterNotesB.setText(title);
		filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, activity));
	}
	
	/**
	 * Field initialisers run before the constructor body, so this handler exists before any show
	 * method can pass it to a sync.
	 */
	private Handler notesRefreshHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			refreshNotes();
			return true;
		}		
	});
}
