package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.savables.FavoritesFragment;
import com.quanetix.android.savables.NotesFragment;
import com.quanetix.android.savables.RecentsFragment;
import com.quanetix.android.sync.LastNotesSyncTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favorites, history and notes from the launcher, synced to the account and back onto a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SavablesTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void favoritesHistoryAndNotesReachASecondInstall() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MainActivity home = app.firstRun();
		// reads three records, favorites them with the record's button, writes a note on two
		RecordActivity aspirin = AppDriver.openRecord(home, "Sample Drug Guide", "By Name", "Aspirin");
		aspirin.findViewById(R.id.favorite_b).performClick();
		writeNote(aspirin, "Aspirin", "take with food", false);
		RecordActivity ibuprofen = AppDriver.openRecord(home, "Sample Drug Guide", "By Name", "Ibuprofen");
		ibuprofen.findViewById(R.id.favorite_b).performClick();
		RecordActivity warfarin = AppDriver.openRecord(home, "Sample Drug Guide", "By Name", "Warfarin");
		warfarin.findViewById(R.id.favorite_b).performClick();
		long beforeSecondNote = System.currentTimeMillis();
		writeNote(warfarin, "Warfarin", "check INR", true);
		// a new note starts a notes sync
		AppDriver.idleUntil(() -> LastNotesSyncTime.getLastNotesSyncTime(ctx).getLastSync() >= beforeSecondNote, 20000);

		// the lists, from the home screen's Favorites row: favorites and history newest first, the notes
		AppDriver.tapRow(home, "Favorites");
		FavoritesActivity lists = AppDriver.follow(home, FavoritesActivity.class);
		assertRows(lists, FavoritesFragment.class, "Warfarin", "Ibuprofen", "Aspirin");
		assertRows(lists, RecentsFragment.class, "Warfarin", "Ibuprofen", "Aspirin");
		assertRows(lists, NotesFragment.class, "check INR", "take with food");
		// one favorite removed with a long press, then the rest sorted by name, the notes filtered by colour,
		// through the pages' buttons
		ListView favs = (ListView) page(lists, FavoritesFragment.class).getView().findViewById(R.id.records_lv);
		favs.getOnItemLongClickListener().onItemLongClick(favs, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		page(lists, FavoritesFragment.class).getView().findViewById(R.id.filter_favorites_b).performClick();
		AppDriver.tapRow(lists, lists.getString(R.string.favs_filter_alpha));
		assertRows(lists, FavoritesFragment.class, "Aspirin", "Ibuprofen");
		page(lists, NotesFragment.class).getView().findViewById(R.id.filter_notes_b).performClick();
		AppDriver.tapRow(lists, "Pink");
		assertRows(lists, NotesFragment.class, "check INR");

		// a third note, synced, deleted with its edit dialog's button: the record's notes list drops it
		long beforeThirdNote = System.currentTimeMillis();
		writeNote(ibuprofen, "Ibuprofen", "no more than 1200 mg a day", false);
		AppDriver.idleUntil(() -> LastNotesSyncTime.getLastNotesSyncTime(ctx).getLastSync() >= beforeThirdNote, 20000);
		View row = noteRow(ibuprofen);
		row.findViewById(R.id.bt_notes_edit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_notes_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> true, 0);
		assertEquals(0, AppDriver.find(((Activity) row.getContext()).getWindow().getDecorView(), GridView.class).getAdapter().getCount());
		// removes one favorite, deletes one note and edits the other from the records' notes lists
		aspirin.findViewById(R.id.favorite_b).performClick();
		noteRow(warfarin).findViewById(R.id.bt_notes_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		noteRow(aspirin).findViewById(R.id.bt_notes_edit).performClick();
		type(ShadowDialog.getLatestDialog(), "take with food, edited");
		// syncs: the content update from the home screen signs in again and syncs favorites and notes
		app.server.renameCategory(AppDriver.SAMPLE_KEY, 103, "Sample Lab Tests Revised");
		home.onRefresh();
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		SyncActivity sync = AppDriver.follow(home, SyncActivity.class);
		AppDriver.idleUntil(sync::isFinishing, 60000);

		// a fresh install on another device, signed in to the same account
		MainActivity home2 = app.freshInstall("device-2");
		AppDriver.tapRow(home2, "Favorites");
		FavoritesActivity lists2 = AppDriver.follow(home2, FavoritesActivity.class);
		assertRows(lists2, FavoritesFragment.class, "Ibuprofen");
		assertRows(lists2, NotesFragment.class, "take with food, edited");
	}

	/**
	 * Takes a note on the selected text, as the record's selection menu does: its Note item asks the page for the
	 * selection, and the page's answer (played here, as Robolectric runs no script) opens the note dialog.
	 */
	private static void writeNote(RecordActivity rec, String selected, String text, boolean pink) {
		rec.onContextualMenuItemClicked(new RoboMenuItem(R.id.action_note));
		WebView wv = AppDriver.webView(rec);
		String ask = "javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))";
		assertEquals(ask, shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, ask, "ubnote:{\"text\":\"" + selected + "\",\"length\":" + selected.length() + "}",
				new android.webkit.JsResult(r -> { }));
		AppDriver.idleUntil(() -> true, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		if (pink) {
			d.findViewById(R.id.bt_notes_pink).performClick();
		}
		type(d, text);
	}

	/** Types the text into the note dialog and saves it. */
	private static void type(Dialog d, String text) {
		((EditText) d.findViewById(R.id.et_notes)).setText(text);
		d.findViewById(R.id.bt_notes_save).performClick();
		AppDriver.idleUntil(() -> true, 0);
	}

	/** The first row of the record's notes list, opened with the record's notes button. */
	private static View noteRow(RecordActivity rec) {
		rec.findViewById(R.id.notes_b).performClick();
		NotesActivity notes = AppDriver.follow(rec, NotesActivity.class);
		GridView grid = AppDriver.find(notes.getWindow().getDecorView(), GridView.class);
		return grid.getAdapter().getView(0, null, grid);
	}

	private static Fragment page(FavoritesActivity a, Class<? extends Fragment> type) {
		for (Fragment f : a.getFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError("no page " + type.getSimpleName());
	}

	/** The page's list rows, in order, hold the given texts. */
	private static void assertRows(FavoritesActivity a, Class<? extends Fragment> type, String... texts) {
		ListView lv = (ListView) page(a, type).getView().findViewById(R.id.records_lv);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			rows.add(AppDriver.text(lv.getAdapter().getView(i, null, lv)));
		}
		assertEquals(rows.toString(), texts.length, rows.size());
		for (int i = 0; i < texts.length; i++) {
			assertTrue(rows + " " + Arrays.toString(texts), rows.get(i).contains(texts[i]));
		}
	}
}
