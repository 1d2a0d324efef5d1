/*
 * NotesActivity shows either the notes for one record code or an editor for a new note, chosen in
 * onCreate from Intent extras. In list mode it loads notes from NotesDB into an adapter. The
 * adapter is given refreshNotesListView, through which it can make the list view recompute its
 * columns. A static factory builds a handler that asks for confirmation, then deletes a Note
 * passed as a message object and refreshes a FavsAndHistoryView.
 */
package com.quanetix.android.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.view.FavsAndHistoryView;

public class NotesActivity extends UBActivity {
	/**
	 * Set from the mere presence of the notes_list and notes_edit extra keys, not from their
	 * values.
	 */
	private boolean notesList = false;
	private boolean notesEdit = false;
	private NotesListView nlv;
	/**
	 * Dereferences nlv, which is assigned only in list mode.
	 */
	Handler refreshNotesListView = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			nlv.setColumns();
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setupActionBar();
		Bundle intentBundle = this.getIntent().getExtras();
		if (intentBundle != null) {
			notesList = intentBundle.get(IntentExtraField.notes_list.name()) != null;
			notesEdit = intentBundle.get(IntentExtraField.notes_edit.name()) != null;
		}
		// If both keys are present, list mode wins, and if neither is, no content view is set.
		if (notesList) {
			String code = (String) intentBundle
					.get(IntentExtraField.notes_record.name());
			// notes_record must be a String holding a decimal integer, or this throws
			// NumberFormatException, and a non-String extra fails the cast above.
			int realCode = Integer.parseInt(code);
			NotesDB ndb = new NotesDB(this);
			NotesListAdapter notesAdapter = new NotesListAdapter(this,
					ndb.getNotesListByCode(this, realCode), refreshNotesListView);
			nlv = new NotesListView(this, this, notesAdapter);
			this.setContentView(nlv);

		} else if (notesEdit) {
			// The editor starts from a blank Note with id -1 and a Handler bound to this thread's
			// looper.
			NotesView nv = new NotesView(this, new Handler(), new Note());
			this.setContentView(nv);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.googleAnalytics("notes_view", "", this.getClass()
				.getSimpleName(), "");
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// Every exit, including the Up button, reports result code 7 to the caller.
		setResult(7);
		super.finish();
	}

	private void setupActionBar() {
		this.getSupportActionBar().setIcon(R.drawable.notes_category_icon);
		this.getSupportActionBar().setTitle(R.string.notes_category_title);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu is shown with whatever the superclass set
		// up.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The action-bar Up arrow closes the activity, which also sets the result above.
		case android.R.id.home:
			this.finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	public static Handler getNotesPopupDialogHandler(final UBActivity activity,
			final FavsAndHistoryView fahfv, final Handler postHandler) {
		return new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The message must carry a Note, and a null obj does nothing.
				final Note n = (Note) msg.obj;
				if (n != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setMessage(activity.getString(R.string.remove_note_msg_1) + n.getTitle()
							+ activity.getString(R.string.remove_note_msg_2_default));
					builder.setPositiveButton(activity.getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (n != null) {
										NotesDB ndb = new NotesDB(
												activity);
										// The row is removed before the view refresh so the
										// refreshed list no longer shows the note.
										ndb.removeNote(n);
										fahfv.refreshNotes();
									}
								}
							});
					builder.setNegativeButton(activity.getString(R.string.no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
				// Returning false lets the Handler's own handleMessage also run after this
				// callback.
				return false;
			}
		});
	}
}
