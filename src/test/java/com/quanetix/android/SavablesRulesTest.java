package com.quanetix.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.utility.FavMedSavableComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules under the savables: sort orders, and which removals are logged for the sync. */
@RunWith(RobolectricTestRunner.class)
public class SavablesRulesTest {

	@Test
	public void sortsAndLogsOnlyTheUsersRemovals() throws Exception {
		AppDriver app = new AppDriver();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
			app.firstRun();

			// title order ignores case; date order is newest first
			Record older = Record.createRecord(ctx, "1001", null, "beta", 1000L);
			Record newer = Record.createRecord(ctx, "2001", null, "Alpha", 2000L);
			List<FavMedRecord> l = new ArrayList<FavMedRecord>(Arrays.asList(new FavMedRecord(ctx, older), new FavMedRecord(ctx, newer)));
			Collections.sort(l, new FavMedSavableComparator(FavMedSavableComparator.SORT.ALPHA));
			assertEquals("Alpha", l.get(0).getTitle());
			Collections.sort(l, new FavMedSavableComparator(FavMedSavableComparator.SORT.DATE));
			assertEquals("Alpha", l.get(0).getTitle());
			Collections.sort(l, Collections.reverseOrder(new FavMedSavableComparator(FavMedSavableComparator.SORT.DATE)));
			assertEquals("beta", l.get(0).getTitle());

			// a removal that comes from the server is not logged; the user's is
			FavoritesDB fdb = new FavoritesDB(ctx);
			FavoritesDeletedDB fddb = FavoritesDeletedDB.getFavoritesDeletedDB(ctx);
			fdb.addRecord(Record.createRecord(ctx, "3001", null, null, System.currentTimeMillis()), "lab", "");
			fdb.removeRecord(3001);
			assertEquals(0, fddb.getRecordsAfterDate(0).size());
			NotesDB ndb = NotesDB.getInstance(ctx);
			Note n = new Note(Note.Type.FTD, 101, 1001, 6, "Sample", Note.Color.pink, 0L, "n", "", "");
			ndb.addNote(n, true);
			ndb.removeServerNote(n);
			assertEquals(0, NotesDeletedDB.getNotesDeletedDB(ctx).getRecordsAfterDate(0).size());
			ndb.addNote(n, true);
			ndb.removeNote(ndb.getNotesListByCode(ctx, 1001).get(0));
			assertEquals(1, NotesDeletedDB.getNotesDeletedDB(ctx).getRecordsAfterDate(0).size());
		} finally {
			app.stop();
		}
	}
}
