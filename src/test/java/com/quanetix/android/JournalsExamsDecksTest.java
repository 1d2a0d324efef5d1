/*
 * Walks one exam and the flashcard decks through the phone screens in a single test. Each child
 * activity's result is passed back by hand with receiveResult, so the parent sees what the
 * platform would deliver. State carries from step to step: the exam progress saved on the first
 * visit shows in the index entry and again when the exam is reopened from a record's link, and
 * deck progress shows as "n of 3" in the deck list. The last steps make a deck vanish, first by an
 * unknown id and then by removing it on the more decks page, and check the sync check that
 * follows.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanetix.android.view.GraspDecksView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: an exam taken from the index keeps its progress; a flashcard deck studied to its end. */
@RunWith(RobolectricTestRunner.class)
public class JournalsExamsDecksTest {

	/**
	 * The rule gives the test its driver and a fresh first run.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void examProgressKeptAndDeckStudiedToItsEnd() throws Exception {
		MainActivity home = app.firstRun();

		// the exam, from the category index
		AppDriver.tapRow(home, "Sample Self-Assessment");
		IndexActivity index = AppDriver.follow(home, IndexActivity.class);
		// with no banner image, the banner shows the category's icon and name, once
		assertEquals(1, ((android.view.ViewGroup) index.findViewById(R.id.banner_fl)).getChildCount());
		ListView nodes = (ListView) index.findViewById(R.id.index_node_lv);
		// Clicking the Exams node fills index_list_fl with that node's entries, and the list is
		// then found inside that frame.
		AppDriver.click(nodes, AppDriver.rowOf(nodes, "Exams"));
		ListView entries = AppDriver.find(index.findViewById(R.id.index_list_fl), ListView.class);
		// A touch-down at (1,1) reaches the entry list before each row click.
		entries.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppDriver.click(entries, AppDriver.rowOf(entries, "Pharmacology basics"));
		// The intent is peeked so it can serve as the request when the exam's result is passed
		// back.
		Intent toExam = shadowOf(index).peekNextStartedActivity();
		ExamActivity exam = AppDriver.follow(index, ExamActivity.class);
		// Before any answer, the study button's label shows 0.
		assertTrue(((Button) exam.findViewById(R.id.exam_study_b)).getText().toString().contains("0"));
		exam.findViewById(R.id.exam_study_b).performClick();
		answer(exam, 1); // INR
		assertTrue(AppDriver.screenText(exam).contains("Correct") || AppDriver.screenText(exam).contains("correct"));
		exam.findViewById(R.id.exam_next_b).performClick();
		// Two of the exam's three questions are now answered, which the index later shows as 66%:
		// 2/3 is 66.7, shown as 66.
		answer(exam, 0); // a wrong one
		exam.onBackPressed();
		// Two back presses are needed before the exam activity finishes.
		exam.onBackPressed();
		assertTrue(exam.isFinishing());
		// back in the index, the exam's entry shows its study progress
		shadowOf(index).receiveResult(toExam, shadowOf(exam).getResultCode(), shadowOf(exam).getResultIntent());
		// The row is rebuilt through the adapter so it reflects the progress delivered with the
		// result.
		View examRow = entries.getAdapter().getView(AppDriver.rowOf(entries, "Pharmacology basics"), null, entries);
		assertEquals(View.VISIBLE, examRow.findViewById(R.id.exam_progress_ll).getVisibility());
		assertEquals("66%", ((TextView) examRow.findViewById(R.id.study_percent_tv)).getText().toString());

		// come back through the exam link of a record: two of three answered
		entries.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		AppDriver.click(entries, AppDriver.rowOf(entries, "About these exams"));
		RecordActivity about = AppDriver.follow(index, RecordActivity.class);
		android.webkit.WebView wv = AppDriver.field(AppDriver.field(about, RecordActivity.class, "recordView"),
				com.quanetix.android.view.RecordView.class, "wv");
		AppDriver.idleUntil(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null, 10000);
		// The record's html holds the exam id 4001. Its link is followed by calling the
		// WebViewClient with the batman:4001 address, as a tap on the link would.
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("4001"));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "batman:4001");
		ExamActivity again = AppDriver.follow(about, ExamActivity.class);
		String study = ((Button) again.findViewById(R.id.exam_study_b)).getText().toString();
		// The reopened exam keeps the 66 from the first visit.
		assertTrue(study, study.contains("66"));
		again.findViewById(R.id.exam_study_b).performClick();
		assertTrue(AppDriver.screenText(again), AppDriver.screenText(again).contains("Low-dose aspirin"));

		// the decks: study the three cards of the first deck
		AppDriver.tapRow(home, "Study Decks");
		IndexActivity decksIndex = AppDriver.follow(home, IndexActivity.class);
		GraspDecksView decks = AppDriver.find(decksIndex.getWindow().getDecorView(), GraspDecksView.class);
		ListView deckList = AppDriver.find(decks, ListView.class);
		// The regex keeps only the "n of m" part of the row text.
		assertEquals("0 of 3", AppDriver.rowText(deckList, 0).replaceAll(".*?(\\d+ of \\d+).*", "$1"));
		AppDriver.click(deckList, 0);
		Intent toStudy = shadowOf(decksIndex).peekNextStartedActivity();
		GraspStudyActivity study3 = AppDriver.follow(decksIndex, GraspStudyActivity.class);
		// The three cards come in this fixed order. Each is shown and then marked known.
		for (String front : new String[] { "Warfarin", "Ibuprofen", "Amoxicillin" }) {
			assertEquals(front, ((TextView) study3.findViewById(R.id.grasp_front_tv)).getText().toString());
			study3.findViewById(R.id.grasp_show_b).performClick();
			study3.findViewById(R.id.grasp_known_b).performClick();
		}
		// The reset button appears once every card of the deck is known.
		assertEquals(View.VISIBLE, study3.findViewById(R.id.grasp_reset_b).getVisibility());
		study3.finish();
		shadowOf(decksIndex).receiveResult(toStudy,
				shadowOf(study3).getResultCode(), shadowOf(study3).getResultIntent());
		assertEquals("3 of 3", AppDriver.rowText(deckList, 0).replaceAll(".*?(\\d+ of \\d+).*", "$1"));

		// a deck gone from the content: the list closes and the home screen checks for new content
		GraspStudyActivity gone = org.robolectric.Robolectric.buildActivity(GraspStudyActivity.class,
				new Intent(toStudy).putExtra(UBActivity.IntentExtraField.deck_id.name(), 99)).setup().get();
		shadowOf(decksIndex).receiveResult(toStudy, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
		assertTrue(decksIndex.isFinishing());
		assertTrue(shadowOf(decksIndex).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.sync_check.name(), false));

		// the more decks page: a deck removed there is gone from the list once the home screen's check has
		// downloaded the new content
		AppDriver.tapRow(home, "Study Decks");
		IndexActivity moreIndex = AppDriver.follow(home, IndexActivity.class);
		// clickText reports whether the text was found and clicked.
		assertTrue(AppDriver.clickText(moreIndex.getWindow().getDecorView(), moreIndex.getString(R.string.grasp_more_decks)));
		WebActivity web = AppDriver.follow(moreIndex, WebActivity.class);
		// The page's link that removes the deck is followed, and the page is closed back to the
		// index.
		AppDriver.closePage(moreIndex, web, AppDriver.followLink(web, "Remove Lab ranges"));
		// syncCheck yields the home screen that exists after the check.
		MainActivity home2 = AppDriver.syncCheck(home, moreIndex);
		AppDriver.tapRow(home2, "Study Decks");
		IndexActivity after = AppDriver.follow(home2, IndexActivity.class);
		ListView left = AppDriver.find(AppDriver.find(after.getWindow().getDecorView(), GraspDecksView.class), ListView.class);
		// Of the two decks, only Drug classes is left.
		assertEquals(1, left.getAdapter().getCount());
		assertEquals("Drug classes", ((com.quanetix.android.itemizedcontent.Deck) left.getAdapter().getItem(0)).getTitle());
	}

	/**
	 * Choices are picked by view id: the test takes choice n to have id n+1, so choice 0 checks id
	 * 1.
	 */
	private static void answer(ExamActivity exam, int choice) {
		((RadioGroup) exam.findViewById(R.id.exam_choices_rg)).check(choice + 1);
		exam.findViewById(R.id.exam_answer_b).performClick();
	}
}
