/*
 * Lists the user's notes from NotesDB through a NotesListAdapter in its small list form.
 * onCreateView inflates the body layout shared with favorites, adds a hidden NotesFilterListView
 * and calls initialize. initialize rebuilds the empty-state text and the buttons, and either
 * invalidates the existing adapter or creates one and wires up the list. The filter button swaps
 * the list for the filter panel; the chosen NoteFilter comes back through notesFilterHandler,
 * which filters the adapter and restores the list. A tap opens the note's record at the note's
 * anchor, and a long press asks to delete the note.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.IndexAndRecActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListView;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesFragment extends Fragment implements Savable {
	
	private UBActivity activity;
	
	private NotesDB notesDB;
	/**
	 * Stays null until the first full initialize. The update branch dereferences it without a
	 * check, so an update call has to come after a full load.
	 */
	private NotesListAdapter notesDBLM = null;
	private ListView notesLV;
	private RelativeLayout notesRL;
	private Button filterNotesB = null;
	private Button filterFavoritesB = null;
	private RelativeLayout topButtonsRL;
	private NotesFilterListView notesFilterLV;
	
	private boolean sendGoogleAnalytics = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = UBActivity.getmContext();
		
		notesRL = (RelativeLayout) inflater.inflate(R.layout.favs_history_body_rl, null);

		topButtonsRL = (RelativeLayout)notesRL.findViewById(R.id.top_buttons_rl);
		RelativeLayout layout = (RelativeLayout)notesRL.findViewById(R.id.list_rl);
		notesFilterLV = new NotesFilterListView(activity, notesFilterHandler);
        notesRL.addView(notesFilterLV);
        notesFilterLV.setVisibility(View.GONE);
        
        // onlyUpdate false selects the initial-load branch; initWith is not read by initialize.
        initialize(FavsAndHistoryView.ViewAllClickType.favorites, false);

		return notesRL;
	}

	@Override
	public void initialize(FavsAndHistoryView.ViewAllClickType initWith, boolean onlyUpdate) {

		if (sendGoogleAnalytics) {
			activity.googleAnalytics("notes_view", "",
					this.getClass().getSimpleName(), "");
			sendGoogleAnalytics = false;			
		}
		
		String noNotesTextHeading = activity.getString(R.string.no_notes_heading);
		String noNotesTextBody = activity.getString(R.string.no_notes_body);
		
		LinearLayout noContentLL = (LinearLayout)notesRL.findViewById(R.id.no_content_ll);
		TextView noContentHeadingTV = (TextView)notesRL.findViewById(R.id.no_content_heading_tv);
		TextView noContentBodyTV = (TextView)notesRL.findViewById(R.id.no_content_body_tv);
		
		// A new NotesDB is opened on every call, so the empty check and the button row see the
		// current count.
		notesDB = new NotesDB(activity);
		noContentLL.setVisibility((notesDB.size() > 0)? View.GONE:View.VISIBLE);
		// This has to come after notesDB is set, because setupNotesButton reads notesDB.size().
		setupNotesButton();

		noContentHeadingTV.setText(Html.fromHtml(noNotesTextHeading).toString());
		noContentBodyTV.setText(Html.fromHtml(noNotesTextBody).toString());		
		
		// refresh state detected...
		if (onlyUpdate) {
			// Only the view is invalidated here; the adapter's rows are reloaded by its caller
			// beforehand, as the delete dialog does with refresh.
			notesDBLM.notifyDataSetInvalidated();
		} else {
			// initial load...
			notesLV = (ListView) notesRL.findViewById(R.id.records_lv);
			notesDBLM = new NotesListAdapter(activity, notesDB.getAllNotes(activity, true), null);
			// The list type has to be set before the adapter is attached in setUpListView.
			notesDBLM.setListType(NotesListAdapter.ListType.NOTES_LIST_SMALL);
			setUpListView(activity, notesLV, notesDBLM);
		}

	}

	/**
	 * Override to set Google Analytics tracking only when user visible.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			if (activity != null)
				activity.googleAnalytics("notes_view", "",
						this.getClass().getSimpleName(), "");
			else
				sendGoogleAnalytics = true;
		}
	}

	private void setUpListView(final Activity activity, ListView lv, final NotesListAdapter nla) {
		final boolean isTab = UBActivity.getTabMode();

		lv.setAdapter(nla);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View arg1, int pos, long arg3) {
				
				Note n = (Note)nla.getItem(pos);
				// A note is opened by turning it into a record and wrapping it in a FavMedRecord.
				FavMedRecord rec = new FavMedRecord(activity, n.toRecord(activity));
				// The anchor is built from the note's database id; id 42 gives "note-42".
				rec.setAnchor("note-" + n.getDBID());
				
				// If the note gives no record, the tap does nothing.
				if (rec.getRecord() != null) {
					if (isTab) {
						// type 2 records open in the exam viewer
						Intent i = new Intent();
						i.setClass(
								activity,
								(rec.getRecord().getType(activity) == 2) ? ExamActivity.class
										: IndexAndRecActivity.class);
	
						i.putExtra(UBActivity.IntentExtraField.record.name(),
								rec.getRecord());
	
						// Both branches start from the hosting activity, so the activity receives
						// the result.
						activity.startActivityForResult(i, 0);
					} else {
						Intent i = new Intent();
						i.setClass(
								activity, RecordActivity.class);
	
						i.putExtra(UBActivity.IntentExtraField.record.name(),
								rec.getRecord());
	
						activity.startActivityForResult(i, 0);
					}
				}
			}
		});

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(
					AdapterView<?> lv, View arg1, int position, long arg3) {
				// The adapter is taken from the clicked view rather than the captured nla.
				NotesListAdapter nla = (NotesListAdapter)lv.getAdapter();
				Note n = (Note)nla.getItem(position);
				notesDeleteDialog(n);
				
				// Returning true consumes the long press, so the item's normal tap does not also
				// fire.
				return true;
			}
			
		});
	}
	
	private void notesDeleteDialog(final Note n) {
		
		if (n != null) {
			//Instantiate builder variable
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	
			//set message
			String type = activity.getString(R.string.remove_note_msg_2_default);
							
			builder.setMessage(activity.getString(R.string.remove_note_msg_1) + 
					n.getTitle() + 
					type); 
	
			//set positive button: Yes message + remove the note on click
			builder.setPositiveButton(activity.getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					if (n != null) {
						NotesDB ndb = new NotesDB(activity);
						// The note is removed through a fresh NotesDB instance, not through the
						// notesDB field.
						ndb.removeNote(n);
						// The adapter reloads its notes first; initialize then invalidates the
						// list and recomputes the empty state and the button visibility.
						notesDBLM.refresh();
						initialize(FavsAndHistoryView.ViewAllClickType.notes, true);
					}
				}
			});
	
			// set Negative button: No message + cancel current dialog
			builder.setNegativeButton(activity.getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int which) {
					dialog.dismiss();
				}
			});
	
			AlertDialog alert = builder.create();
	
			//show alert
			alert.show();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.quanetix.android.savables.Savable#save()
	 */
	@Override
	public void save() {
		
	}
	
	private void updateFilterButton(NoteFilter noteFilter) {
		// Every " - " sequence is removed from the filter title before it is put on the button.
		String title = noteFilter.getTitle().replaceAll(" - ", "");
		filterNotesB.setText(title + "  \u25BC");
        // The button colour follows the selected filter, as given by
        // NoteFilter.getFilterButtonColor.
        filterNotesB.setBackgroundColor(NoteFilter.getFilterButtonColor(noteFilter, activity));
		notesFilterLV.setVisibility(View.GONE);
		
		topButtonsRL.setVisibility(View.VISIBLE);
		// This reverses showNoteFilters by hiding the panel and showing the buttons and list
		// again.
		notesLV.setVisibility(View.VISIBLE);
	}
	
	private void setupNotesButton() {
		topButtonsRL = (RelativeLayout)notesRL.findViewById(R.id.top_buttons_rl);
		filterNotesB = (Button) topButtonsRL.findViewById(R.id.filter_notes_b);
		filterFavoritesB = (Button) topButtonsRL.findViewById(R.id.filter_favorites_b);
		// The layout is shared with favorites, so the favorites button is hidden and only the
		// notes filter button remains.
		filterFavoritesB.setVisibility(View.GONE);
		
		topButtonsRL.setGravity(Gravity.CENTER_HORIZONTAL);
		// The buttons row shows only when at least one note exists.
		topButtonsRL.setVisibility((notesDB.size() > 0)? View.VISIBLE:View.GONE);
		
		filterNotesB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNoteFilters(activity);
			}
		});
	}

	public void showNoteFilters(Context context) {
		notesLV.setVisibility(View.GONE);
		topButtonsRL.setVisibility(View.GONE);
		// Only the filter panel stays visible until notesFilterHandler receives a choice.
		notesFilterLV.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Created at field initialization, so it runs on the looper of the thread that constructs the
	 * fragment; obj is cast to NoteFilter.
	 */
	private Handler notesFilterHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			// The message should be a note filter...
			NoteFilter noteFilter = (NoteFilter)msg.obj;

			// Filter the notes list and update the filter button...
			notesDBLM.filterNotes(noteFilter);
			// The adapter is filtered first; then the button shows the chosen filter and the list
			// returns.
			updateFilterButton(noteFilter);
			return true;
		}
	});

}
