/*
 * Holds one content view at a time for the tablet left pane, chosen from the Category given to
 * setContent and swapped in by show, which records both as current. A sections list goes over
 * whatever was shown: the view under it is remembered and put back by removeSectionsView or
 * goBack. Back navigation asks the sections list, then the index view, then the drug interaction
 * view. Visibility combines the open flag with orientation, and the recordBlack overlay appears
 * only when the panel is open in portrait.
 */
package com.quanetix.android.view;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quanetix.android.FavoritesActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.JournalCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.category.SectionsIndexCategory;
import com.quanetix.android.dif.DIFView;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType;

import java.util.HashMap;

/**
 * The left pane of the tablet screens. It shows the view that fits the category (index, journals,
 * decks, favorites/history/notes, a record's sections, or the drug interaction search). In
 * landscape it is always shown beside the record; in portrait it slides over the record, with
 * recordBlack dimming the record while it is open.
 */
public class IndexPanel extends RelativeLayout {
	private UBActivity activity;
	/**
	 * These handlers are only passed on to the views that setContent builds; the panel itself
	 * sends nothing to them.
	 */
	private Handler indexItemHandler, journalItemHandler, favRecClickHandler, medlineClickHandler, unfavoriteHandler,
			deckItemHandler, updateActionBarHandler;
	private RelativeLayout recordBlack;
	/**
	 * When non-null, this view is shown for every category other than a sections list, ahead of
	 * all the type checks in setContent.
	 */
	private DIFView difView;
	/**
	 * Set together with content by show; an index update changes only the category.
	 */
	private Category category = null;
	private View content = null;
	/**
	 * Each cached view keeps the last one built for its type and is not cleared when another type
	 * is shown, so calls like updateNotes or updateDeck still reach it.
	 */
	private IndexView indexView = null;
	private JournalsView journalsView = null;
	private GraspDecksView graspDecksView = null;
	private FavsAndHistoryFullView fahfv = null;
	private SectionsIndexView sectionsView = null;
	private Category prevCategory = null; // shown again when the sections list is removed
	/**
	 * Captured only when the first sections list opens, so replacing one sections list with
	 * another keeps the view underneath as the one to restore.
	 */
	private View prevContent = null;
	/**
	 * The requested state only; isOpen also reports true in landscape whatever this holds.
	 */
	private boolean open = false;

	public IndexPanel(Category category, UBActivity activity, Handler indexItemHandler, Handler journalItemHandler,
			Handler favRecClickHandler, Handler medlineClickHandler, Handler unfavoriteHandler, Handler deckItemHandler,
			ViewAllClickType vact, RelativeLayout recordBlack, Handler updateActionBarHandler, DIFView difView) {
		super(activity);
		this.activity = activity;
		this.indexItemHandler = indexItemHandler;
		this.journalItemHandler = journalItemHandler;
		this.favRecClickHandler = favRecClickHandler;
		this.medlineClickHandler = medlineClickHandler;
		this.unfavoriteHandler = unfavoriteHandler;
		this.deckItemHandler = deckItemHandler;
		this.updateActionBarHandler = updateActionBarHandler;
		this.difView = difView;
		setBackgroundColor(Color.WHITE);
		setRecordBlack(recordBlack);
		setContent(category, vact, null);
	}

	/** Returns true when new content was put into the panel. A null category keeps the content. */
	public boolean setContent(Category newCategory, ViewAllClickType vact, final Handler updateRecordSection) {
		// The check is by reference, so passing the current category object again rebuilds nothing
		// and returns false.
		if (newCategory == null || newCategory == category)
			return false;
		if (newCategory instanceof SectionsIndexCategory) {
			if (sectionsView == null) {
				prevCategory = category;
				prevContent = content;
			}
			// A new list is built on each call, with updateRecordSection serving as both the tap
			// handler and the update handler.
			sectionsView = new SectionsIndexView(activity, activity, ((SectionsIndexCategory) newCategory).getAdapter(),
					updateRecordSection, null, updateRecordSection);
			show(newCategory, sectionsView);
			return true;
		}
		// Any other category first drops the sections list, which may put back the previous view
		// before show replaces it.
		removeSectionsView();
		if (difView != null) {
			show(newCategory, difView);
		} else if (newCategory instanceof JournalCategory) {
			journalsView = new JournalsView(activity, (JournalCategory) newCategory, journalItemHandler, null, null);
			show(newCategory, journalsView);
		} else if (newCategory instanceof GraspCategory) {
			graspDecksView = new GraspDecksView(activity, (GraspCategory) newCategory, deckItemHandler, null);
			show(newCategory, graspDecksView);
		} else if (newCategory instanceof FavoritesCategory || newCategory instanceof HistoryCategory
				|| newCategory instanceof NotesCategory) {
			RelativeLayout rl = new RelativeLayout(activity);
			HashMap<FavsAndHistoryView.CallbackType, Handler> handlers = new HashMap<FavsAndHistoryView.CallbackType, Handler>();
			handlers.put(FavsAndHistoryView.CallbackType.rec_click, favRecClickHandler);
			handlers.put(FavsAndHistoryView.CallbackType.medline_click, medlineClickHandler);
			// exit finishes the whole activity, not just the panel.
			handlers.put(FavsAndHistoryView.CallbackType.exit, new Handler(new Handler.Callback() {
				public boolean handleMessage(android.os.Message msg) {
					activity.finish();
					return false;
				}
			}));
			fahfv = new FavsAndHistoryFullView(activity, rl, handlers, vact);
			// The popup-dialog handlers need fahfv itself, so they go into the map after it is
			// constructed and before initialize.
			handlers.put(FavsAndHistoryView.CallbackType.fav_popup_dialog, FavoritesActivity.getFavPopupDialogHandler(activity, fahfv, unfavoriteHandler));
			handlers.put(FavsAndHistoryView.CallbackType.notes_popup_dialog, NotesActivity.getNotesPopupDialogHandler(activity, fahfv, null));
			fahfv.initialize(activity, vact);
			show(newCategory, rl);
		} else if (indexView != null && content == indexView) {
			// the index view reloads only when the category changes
			indexView.update((ContentCategory) newCategory);
			// Only the category changes; the content stays the same indexView, and false tells the
			// caller no new view was attached.
			category = newCategory;
			return false;
		} else {
			// Reached when the index view is not the current content, so a fresh one replaces it;
			// the cast assumes every remaining category is a ContentCategory.
			indexView = new IndexView(activity, (ContentCategory) newCategory, indexItemHandler, favRecClickHandler,
					medlineClickHandler, null, unfavoriteHandler, null, updateActionBarHandler);
			show(newCategory, indexView);
		}
		return true;
	}

	private void show(Category c, View v) {
		category = c;
		content = v;
		// A reused view (prevContent or difView) can still have a parent, and addView throws
		// IllegalStateException for a view that is still attached elsewhere.
		if (v.getParent() != null)
			((ViewGroup) v.getParent()).removeView(v);
		removeAllViews();
		addView(v, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public Category getCategory() {
		return category;
	}

	public IndexView getIndexView() {
		// Null unless the index view is the current content, so a cached but hidden index view is
		// never returned.
		return (content != null && content == indexView) ? indexView : null;
	}

	public EditText getJumpToET() {
		return (getIndexView() != null) ? indexView.getCurJumpToEditText() : null;
	}

	public boolean isOpen() {
		// In landscape this is always true, e.g. open = false still reports the panel as open.
		return open || UBActivity.isLandscape(activity);
	}

	public void setOpen(boolean open, boolean animate) {
		boolean wasShown = isOpen();
		this.open = open;
		boolean shown = isOpen();
		// The animation runs only when visibility actually flips; in landscape, toggling open
		// leaves shown true before and after, so nothing animates.
		if (animate && shown != wasShown)
			startAnimation(AnimationUtils.loadAnimation(activity, shown ? R.anim.sliderightin : R.anim.slideleftout));
		setVisibility(shown ? View.VISIBLE : View.GONE);
		if (recordBlack != null)
			recordBlack.setVisibility(open && !UBActivity.isLandscape(activity) ? View.VISIBLE : View.GONE);
	}

	public boolean canGoBack() {
		// An open sections list always allows a step back, because removing it restores the
		// earlier view.
		if (sectionsView != null)
			return true;
		if (getIndexView() != null)
			return indexView.canGoBack();
		// content != null keeps a null difView from matching a null content.
		return content != null && content == difView && difView.canGoBack();
	}

	/** Steps back inside the panel; false when there is nothing to step back to. */
	public boolean goBack() {
		if (!canGoBack())
			return false;
		// The order of these checks mirrors canGoBack, so each branch acts on the same view that
		// made canGoBack true.
		if (sectionsView != null)
			removeSectionsView();
		else if (getIndexView() != null)
			indexView.goBack();
		else
			difView.goBack();
		return true;
	}

	public void configChanged(UBActivity a) {
		// Re-applies the open flag without animation, because isOpen depends on the orientation of
		// the new activity.
		activity = a;
		setOpen(open, false);
	}

	public void changedConfiguration(Configuration c) {
		// Each cached view is refreshed if it was ever built, even when another view is shown.
		if (fahfv != null)
			fahfv.onConfigChanged(activity);
		if (journalsView != null)
			journalsView.updateCatIconAndTitle(activity);
		if (difView != null && category instanceof DrugInteractionsCategory)
			difView.setBanner((DrugInteractionsCategory) category);
	}

	/** The overlay over the record; a tap on it closes the panel. */
	public void setRecordBlack(RelativeLayout rl) {
		recordBlack = rl;
		if (recordBlack != null) {
			// A tap on the overlay closes the panel with the slide-out animation.
			recordBlack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOpen(false, true);
				}
			});
			// Brings the new overlay's visibility in line with the current open state.
			setOpen(open, false);
		}
	}

	public void removeSectionsView() {
		if (sectionsView != null) {
			sectionsView = null;
			// With no earlier view to restore, the panel's children are left as they are.
			if (prevContent != null)
				show(prevCategory, prevContent);
		}
	}

	/** section is "page" + the section id (or the id alone). */
	public void updateSection(String section) {
		if (sectionsView != null) {
			try {
				// Removes every "page" from the string, e.g. "page12" becomes "12". A non-numeric
				// rest makes updateView throw NumberFormatException; it is ignored here, so no row
				// is highlighted.
				sectionsView.updateView(section.replace("page", ""));
			} catch (NumberFormatException e) {
			}
		}
	}

	public void updateNotes() {
		if (fahfv != null)
			fahfv.refreshNotesList();
	}

	public void notifyListModelChange() {
		if (indexView != null)
			indexView.notifyListModelChange();
	}

	public void initFAHFV() {
		if (fahfv != null)
			fahfv.initialize(activity, null, true);
	}

	public void updateDeck(int deckId) {
		if (graspDecksView != null)
			graspDecksView.updateDeck(deckId);
	}
}
