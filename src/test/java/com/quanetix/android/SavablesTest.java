package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

/** Favorites, history and notes from the launcher, synced to the account and back onto a fresh install. */
@RunWith(RobolectricTestRunner.class)
public class SavablesTest {

	@Test
	public void favoritesHistoryAndNotesReachASecondInstall() throws Exception {
		AppDriver app = new AppDriver();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			// a device has an ANDROID_ID (the sync's client id); the host leaves it unset
			Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
			MainActivity home = app.firstRun();
			// reads three records, favorites two of them with the record's favorite button
			RecordActivity r1 = open(home, "1001"), r2 = open(home, "1002");
			open(home, "2001");
			r1.findViewById(R.id.favorite_b).performClick();
			r2.findViewById(R.id.favorite_b).performClick();
			AppDriver.idleUntil(() -> true, 0);
			assertEquals(2, new FavoritesDB(ctx).getAllRecords(ctx).size());
			assertEquals(3, new HistoryDB(ctx).getAllRecords(ctx).size());
			// two notes (the page's text selection adds them through NotesDB)
			NotesDB ndb = NotesDB.getInstance(ctx);
			ndb.addNote(note(101, 1001, "first note"));
			ndb.addNote(note(102, 2001, "second note"));
			String favs = listText(home, 1), notes = listText(home, 2);
			assertTrue(favs, favs.contains(title(ctx, "1001")) && favs.contains(title(ctx, "1002")));
			assertTrue(notes, notes.contains("first note") && notes.contains("second note"));
			// deletes one of each, then syncs
			r1.findViewById(R.id.favorite_b).performClick();
			ndb.removeNote(ndb.getNotesListByCode(ctx, 2001).get(0));
			sync(ctx);

			// a second install on the same account
			wipe(ctx);
			Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device-2");
			AppDriver.pointAt(app.baseUrl);
			app.firstRun();
			java.util.Vector<Record> got = new FavoritesDB(ctx).getAllRecords(ctx);
			assertEquals(1, got.size());
			assertEquals(1002, got.get(0).id);
			ArrayList<Note> gotNotes = NotesDB.getInstance(ctx).getAllNotes(ctx, true);
			assertEquals(1, gotNotes.size());
			assertEquals("first note", gotNotes.get(0).getNote());
		} finally {
			app.stop();
		}
	}

	private static RecordActivity open(MainActivity home, String code) {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent i = new Intent(home, RecordActivity.class);
		i.putExtra(UBActivity.IntentExtraField.record.name(), Record.createRecord(ctx, code, null, null));
		RecordActivity r = Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		AppDriver.idleUntil(() -> true, 0);
		return r;
	}

	private static String title(Context ctx, String code) {
		return Record.createRecord(ctx, code, null, null).getTitle(ctx);
	}

	private static Note note(int catcode, int code, String text) {
		return new Note(Note.Type.FTD, catcode, code, 6, "Sample", Note.Color.yellow, System.currentTimeMillis(), text, "", "");
	}

	/** The text of the FavoritesActivity page the home screen opens for favorites (1), notes (2). */
	private static String listText(MainActivity home, int which) {
		Intent i = new Intent(home, FavoritesActivity.class);
		i.putExtra(UBActivity.IntentExtraField.favorites_or_history_or_notes.name(),
				which == 1 ? com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType.favorites.ordinal()
						: com.quanetix.android.view.FavsAndHistoryView.ViewAllClickType.notes.ordinal());
		FavoritesActivity f = Robolectric.buildActivity(FavoritesActivity.class, i).setup().get();
		AppDriver.idleUntil(() -> true, 0);
		return AppDriver.screenText(f);
	}

	private static void sync(Context ctx) {
		String ck = PropsLoader.getProperties(ctx).getCustomerKey();
		SyncFavorites.getSyncFavorites(ctx).syncUnthreaded(new SyncStatus(), ck);
		SyncNotes.getSyncNotes(ctx).syncUnthreaded(new SyncStatus(), false, ck);
	}

	/** Removes what an install keeps: its databases, settings and files, and the downloaded content. */
	private static void wipe(Context ctx) {
		for (String db : ctx.databaseList()) {
			ctx.deleteDatabase(db);
		}
		delete(new File(UBActivity.getDataDir(ctx)));
		delete(ctx.getFilesDir());
		ctx.getSharedPreferences("last_favorites_sync_time", 0).edit().clear().commit();
		ctx.getSharedPreferences("last_notes_sync_time", 0).edit().clear().commit();
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) {
			for (File c : in) {
				delete(c);
			}
		}
		f.delete();
	}
}
