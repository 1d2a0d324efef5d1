/*
 * On a phone, the journal category's index lists its journals, and a journal opens in
 * RecordActivity with its table of contents. An article, a record found by search, and that
 * record's sections then follow in the same record view. The test goes on to remove a journal on
 * the add/remove page and checks that, after the home screen's sync check, the list no longer
 * shows it. assertTocOnTop is package-visible so the tablet test can share it.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.quanetix.android.record.Journal;
import com.quanetix.android.record.JournalArticle;
import com.quanetix.android.view.JournalTOCView;
import com.quanetix.android.view.JournalsView;
import com.quanetix.android.view.RecordView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 11: the journal category lists its journals, a journal shows its table of contents, an article opens. */
@RunWith(RobolectricTestRunner.class)
public class JournalsTest {

	/**
	 * The rule gives the test its driver and a fresh first run.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void journalCategoryTocAndArticle() throws Exception {
		MainActivity home = app.firstRun();
		AppDriver.tapRow(home, "Journals");
		IndexActivity index = AppDriver.follow(home, IndexActivity.class);
		ListView journals = AppDriver.find(AppDriver.find(index.getWindow().getDecorView(), JournalsView.class), ListView.class);
		String shown = AppDriver.screenText(index);
		assertTrue(shown, shown.contains("Sample Journal of Medicine") && shown.contains("Sample Pharmacy Review"));
		assertEquals(3, journals.getAdapter().getCount()); // the banner row and two journals
		// Row 0 is the banner, so row 1 is the first journal.
		AppDriver.click(journals, 1);

		RecordActivity toc = AppDriver.follow(index, RecordActivity.class);
		// The contents load in the background, so the test waits until an article title appears on
		// screen.
		AppDriver.idleUntil(() -> AppDriver.screenText(toc).contains("Warfarin dosing and the INR"), 10000);
		RecordView rv = AppDriver.field(toc, RecordActivity.class, "recordView");
		assertTrue(rv.getRecord() instanceof Journal);
		ListView articles = tocList(rv);
		assertEquals(2, articles.getAdapter().getCount());
		assertTocOnTop(toc, articles);
		// Row 1 is the second article, the one whose url ends in 1-2.
		AppDriver.click(articles, 1);
		AppDriver.idleUntil(() -> rv.getRecord() instanceof JournalArticle, 10000);
		assertEquals("https://www.example.org/sjm/1-2", rv.getRecord().getUrl());
		assertEquals("Warfarin dosing and the INR", rv.getRecord().getTitle(toc));
		// a record found by a search from the article opens here, and its sections button lists its sections
		shadowOf(toc).clickMenuItem(R.id.action_search);
		// The search intent is peeked so it can serve as the request when the chosen result is
		// passed back.
		android.content.Intent toSearch = shadowOf(toc).peekNextStartedActivity();
		SearchActivity search = AppDriver.follow(toc, SearchActivity.class);
		((android.widget.EditText) search.findViewById(R.id.search_et)).setText("hypertension");
		AppDriver.idleUntil(() -> ((ListView) search.findViewById(R.id.search_lv)).getAdapter().getCount() > 0, 20000);
		AppDriver.tapRow(search, "Hypertension");
		// The search's result carries the chosen record back to this screen, where the record view
		// then loads Hypertension.
		shadowOf(toc).receiveResult(toSearch, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		AppDriver.idleUntil(() -> "Hypertension".equals(rv.getRecord().getTitle(toc)), 10000);
		// The sections button opens a dialog listing the record's sections, and the test waits for
		// one of them to appear.
		toc.findViewById(R.id.sections_b).performClick();
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null
				&& AppDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Follow-up"), 10000);

		// the add/remove journals page: a journal removed there is gone from the list once the home screen's check
		// has downloaded the new content
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(index);
		index.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.action_add_remove_journal).isVisible());
		index.onOptionsItemSelected(menu.findItem(R.id.action_add_remove_journal));
		WebActivity web = AppDriver.follow(index, WebActivity.class);
		AppDriver.closePage(index, web, AppDriver.followLink(web, "Remove Sample Pharmacy Review"));
		// syncCheck yields the home screen that exists after the check has downloaded the changed
		// content.
		MainActivity again = AppDriver.syncCheck(home, index);
		AppDriver.tapRow(again, "Journals");
		IndexActivity after = AppDriver.follow(again, IndexActivity.class);
		shown = AppDriver.screenText(after);
		assertTrue(shown, shown.contains("Sample Journal of Medicine") && !shown.contains("Sample Pharmacy Review"));
	}

	/** The contents are shown, and nothing shown (the loading wheel) lies over them in their frame. */
	static void assertTocOnTop(Activity a, ListView toc) {
		// The frame is the parent of journal_toc_lv_fl. Children after it are drawn above it, so
		// each of them must not be shown. Children before it are not checked.
		View fl = a.findViewById(R.id.journal_toc_lv_fl);
		ViewGroup frame = (ViewGroup) fl.getParent();
		assertTrue(toc.isShown());
		for (int i = frame.indexOfChild(fl) + 1; i < frame.getChildCount(); i++) {
			assertFalse(frame.getChildAt(i).isShown());
		}
	}

	/**
	 * Reads the record view's private journalTOCView field by name and returns its list.
	 */
	private static ListView tocList(RecordView rv) throws Exception {
		return (ListView) ((JournalTOCView) AppDriver.field(rv, RecordView.class, "journalTOCView")).getListView();
	}
}
