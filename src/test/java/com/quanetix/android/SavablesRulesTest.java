package com.quanetix.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesDeletedDB;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.FavoritesDeletedDB;
import com.quanetix.android.record.Record;
import com.quanetix.android.sync.LastFavoritesSyncTime;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.FavMedSavableComparator;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules under the savables: the title order, which removals are logged for the sync, and what one sync sends. */
@RunWith(RobolectricTestRunner.class)
public class SavablesRulesTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void sortsLogsOnlyTheUsersRemovalsAndSendsEveryChangeInOneSync() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		app.firstRun();

		// title order ignores case
		Record beta = Record.createRecord(ctx, "1001", null, "beta", 1000L);
		Record alpha = Record.createRecord(ctx, "2001", null, "Alpha", 2000L);
		List<FavMedRecord> l = new ArrayList<FavMedRecord>(Arrays.asList(new FavMedRecord(ctx, beta), new FavMedRecord(ctx, alpha)));
		Collections.sort(l, new FavMedSavableComparator(FavMedSavableComparator.SORT.ALPHA));
		assertEquals("Alpha", l.get(0).getTitle());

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

		// one sync sends every change since the last: both favorites and both notes reach the account,
		// as an initial sync hands them back to a device that lost them
		for (String code : new String[]{"1001", "1002"}) {
			Record r = Record.createRecord(ctx, code, null, null, System.currentTimeMillis());
			fdb.addRecord(r, r.getTitle(ctx), r.getCategory(ctx).getName());
			ndb.addNote(new Note(Note.Type.FTD, 101, r.id, 4, code, Note.Color.pink, System.currentTimeMillis(), code, "", ""), true);
		}
		sync(ctx, false);
		ctx.deleteDatabase("favorites.db");
		ndb.deleteDataBase();
		LastFavoritesSyncTime.getLastFavoritesSyncTime(ctx).setLastSync(0);
		sync(ctx, true);
		assertEquals(2, fdb.getAllRecords(ctx).size());
		assertEquals(2, ndb.getAllNotes(ctx, true).size());
		// and every removal: both favorites and both notes leave the account, so an initial sync hands back none
		fdb.removeAll();
		for (Note x : ndb.getAllNotes(ctx, true)) {
			ndb.removeNote(x);
		}
		sync(ctx, false);
		LastFavoritesSyncTime.getLastFavoritesSyncTime(ctx).setLastSync(0);
		sync(ctx, true);
		assertEquals(0, fdb.getAllRecords(ctx).size());
		assertEquals(0, ndb.getAllNotes(ctx, true).size());
	}

	private static void sync(Context ctx, boolean initialNotes) {
		String ck = PropsLoader.getProperties(ctx).getCustomerKey();
		SyncFavorites.getSyncFavorites(ctx).syncUnthreaded(new SyncStatus(), ck);
		SyncNotes.getSyncNotes(ctx).syncUnthreaded(new SyncStatus(), initialNotes, ck);
	}
}
