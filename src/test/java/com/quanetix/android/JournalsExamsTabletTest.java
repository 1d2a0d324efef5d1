/*
 * Runs the journal, exam and deck paths again on a large landscape tablet, where tiles open
 * IndexAndRecActivity with the index and the record pane in one screen. The journal's contents and
 * its article load into the record pane, whose private fields are read by name through
 * AppDriver.field. The deck is studied in that same screen and reset from its info dialog. The
 * test then starts an action mode on the card text, and a record searched from the deck screen
 * opens in its own screen. Passing that screen's home-button result back makes the deck screen
 * finish.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;
import com.quanetix.android.view.GraspDecksView;
import com.quanetix.android.view.JournalTOCView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.RecordView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Issues 11 and 12 on a tablet: journals and their contents, an exam from the index, a deck studied in the record pane. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
public class JournalsExamsTabletTest {

	/**
	 * The rule gives the test its driver and a fresh first run.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void journalTocArticleAndDeckOnTablet() throws Exception {
		MainActivity home = app.firstRun();
		assertTrue(UBActivity.getTabMode());

		AppDriver.touchTile(home, "Journals");
		IndexAndRecActivity journals = AppDriver.follow(home, IndexAndRecActivity.class);
		ListView jl = AppDriver.find(AppDriver.find(journals.getWindow().getDecorView(), JournalsView.class), ListView.class);
		// The three rows are the banner row and two journals, so row 2 is the second journal.
		assertEquals(3, jl.getAdapter().getCount());
		AppDriver.click(jl, 2);
		RecordView rv = AppDriver.field(journals, IndexAndRecActivity.class, "recordView");
		// The record pane loads in the background, so the test polls until it holds a Journal.
		AppDriver.idleUntil(() -> rv.getRecord() instanceof Journal, 10000);
		ListView toc = (ListView) ((JournalTOCView) AppDriver.field(rv, RecordView.class, "journalTOCView")).getListView();
		// The test waits until the contents list has its adapter with the journal's single
		// article.
		AppDriver.idleUntil(() -> toc.getAdapter() != null && toc.getAdapter().getCount() == 1, 10000);
		// Shares the phone test's check that nothing shown covers the contents in their frame.
		JournalsTest.assertTocOnTop(journals, toc);
		AppDriver.click(toc, 0);
		AppDriver.idleUntil(() -> rv.getRecord() instanceof JournalArticle, 10000);
		assertEquals("https://www.example.org/spr/2-1", rv.getRecord().getUrl());
		journals.finish();

		AppDriver.touchTile(home, "Sample Self-Assessment");
		IndexAndRecActivity exams = AppDriver.follow(home, IndexAndRecActivity.class);
		ListView nodes = (ListView) exams.findViewById(R.id.index_node_lv);
		AppDriver.click(nodes, AppDriver.rowOf(nodes, "Exams"));
		ListView entries = AppDriver.find(exams.findViewById(R.id.index_list_fl), ListView.class);
		entries.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppDriver.click(entries, AppDriver.rowOf(entries, "Pharmacology basics"));
		// Even on a tablet, the exam opens as an activity of its own.
		ExamActivity exam = AppDriver.follow(exams, ExamActivity.class);
		assertTrue(AppDriver.screenText(exam), AppDriver.screenText(exam).contains("Pharmacology basics"));
		exams.finish();

		AppDriver.touchTile(home, "Study Decks");
		IndexAndRecActivity decks = AppDriver.follow(home, IndexAndRecActivity.class);
		ListView dl = AppDriver.find(AppDriver.find(decks.getWindow().getDecorView(), GraspDecksView.class), ListView.class);
		// The deck is studied in the record pane of this same activity, so the card views are
		// looked up on decks.
		AppDriver.click(dl, 0);
		for (String front : new String[] { "Warfarin", "Ibuprofen", "Amoxicillin" }) {
			assertEquals(front, ((TextView) decks.findViewById(R.id.grasp_front_tv)).getText().toString());
			decks.findViewById(R.id.grasp_show_b).performClick();
			decks.findViewById(R.id.grasp_known_b).performClick();
		}
		AppDriver.idleUntil(() -> true, 0);
		assertEquals(View.VISIBLE, decks.findViewById(R.id.grasp_reset_b).getVisibility());
		// The list row reflects all three cards as known.
		assertTrue(AppDriver.rowText(dl, 0), AppDriver.rowText(dl, 0).contains("3 of 3"));

		// the deck info dialog resets the deck, and the study starts again
		decks.findViewById(R.id.deck_info_b).performClick();
		android.app.Dialog info = ShadowDialog.getLatestDialog();
		assertNotNull(info);
		String reset = decks.getString(R.string.grasp_deck_info_reset);
		// The reset entry is found by its text inside the dialog's window.
		AppDriver.clickText(info.getWindow().getDecorView(), reset);
		AppDriver.idleUntil(() -> true, 0);
		// After the reset the study starts again at the first card, and the row goes back to 0 of
		// 3.
		assertEquals("Warfarin", ((TextView) decks.findViewById(R.id.grasp_front_tv)).getText().toString());
		assertTrue(AppDriver.rowText(dl, 0), AppDriver.rowText(dl, 0).contains("0 of 3"));

		// text selected on the deck screen, which has no record view, starts the selection actions
		assertNotNull(decks.findViewById(R.id.grasp_front_tv).startActionMode(new android.view.ActionMode.Callback() {
			public boolean onCreateActionMode(android.view.ActionMode m, android.view.Menu menu) { return true; }
			public boolean onPrepareActionMode(android.view.ActionMode m, android.view.Menu menu) { return false; }
			public boolean onActionItemClicked(android.view.ActionMode m, android.view.MenuItem item) { return false; }
			public void onDestroyActionMode(android.view.ActionMode m) { }
		}));
		// a record searched from the deck screen opens in a screen of its own, whose home button leads home through this one
		shadowOf(decks).clickMenuItem(R.id.action_search);
		android.app.Dialog search = ShadowDialog.getLatestDialog();
		((android.widget.EditText) search.findViewById(R.id.search_et)).setText("warfarin");
		ListView found = (ListView) search.findViewById(R.id.search_lv);
		// The search results arrive in the background.
		AppDriver.idleUntil(() -> found.getAdapter().getCount() > 0, 20000);
		AppDriver.click(found, 0);
		// The intent is peeked so it can serve as the request when the record screen's result is
		// passed back.
		android.content.Intent toRecord = shadowOf(decks).peekNextStartedActivity();
		IndexAndRecActivity record = AppDriver.follow(decks, IndexAndRecActivity.class);
		shadowOf(record).clickMenuItem(R.id.home_button);
		// The result of the home button, passed back to the deck screen, makes it finish as well.
		shadowOf(decks).receiveResult(toRecord, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
		assertTrue(decks.isFinishing());
	}
}
