package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quanetix.android.category.Category;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.GraspDecksView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 12: an exam taken from the index keeps its progress; a flashcard deck studied to its end. */
@RunWith(RobolectricTestRunner.class)
public class JournalsExamsDecksTest {

	@Test
	public void examProgressKeptAndDeckStudiedToItsEnd() throws Exception {
		AppDriver app = new AppDriver();
		try {
			MainActivity home = app.firstRun();
			CatsView cats = JournalsTest.find(home.getWindow().getDecorView(), CatsView.class);

			// the exam, from the category index
			click(cats, category(cats.getAdapter(), "Sample Self-Assessment"));
			IndexActivity index = AppDriver.follow(home, IndexActivity.class);
			ListView nodes = (ListView) index.findViewById(R.id.index_node_lv);
			click(nodes, row(nodes, "Exams"));
			ListView entries = JournalsTest.find(index.findViewById(R.id.index_list_fl), ListView.class);
			entries.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
			click(entries, row(entries, "Pharmacology basics"));
			ExamActivity exam = AppDriver.follow(index, ExamActivity.class);
			assertTrue(((Button) exam.findViewById(R.id.exam_study_b)).getText().toString().contains("0"));
			exam.findViewById(R.id.exam_study_b).performClick();
			answer(exam, 1); // INR
			assertTrue(AppDriver.screenText(exam).contains("Correct") || AppDriver.screenText(exam).contains("correct"));
			exam.findViewById(R.id.exam_next_b).performClick();
			answer(exam, 0); // a wrong one
			exam.onBackPressed();
			exam.onBackPressed();
			assertTrue(exam.isFinishing());

			// come back through the exam link of a record: two of three answered
			entries.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
			click(entries, row(entries, "About these exams"));
			RecordActivity about = AppDriver.follow(index, RecordActivity.class);
			android.webkit.WebView wv = JournalsTest.field(JournalsTest.field(about, RecordActivity.class, "recordView"),
					com.quanetix.android.view.RecordView.class, "wv");
			AppDriver.idleUntil(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null, 10000);
			assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("4001"));
			shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "batman:4001");
			ExamActivity again = AppDriver.follow(about, ExamActivity.class);
			String study = ((Button) again.findViewById(R.id.exam_study_b)).getText().toString();
			assertTrue(study, study.contains("66"));
			again.findViewById(R.id.exam_study_b).performClick();
			assertTrue(AppDriver.screenText(again), AppDriver.screenText(again).contains("Low-dose aspirin"));

			// the decks: study the three cards of the first deck
			click(cats, category(cats.getAdapter(), "Study Decks"));
			IndexActivity decksIndex = AppDriver.follow(home, IndexActivity.class);
			GraspDecksView decks = JournalsTest.find(decksIndex.getWindow().getDecorView(), GraspDecksView.class);
			ListView deckList = JournalsTest.find(decks, ListView.class);
			assertEquals("0 of 3", text(deckList, 0).replaceAll(".*?(\\d+ of \\d+).*", "$1"));
			click(deckList, 0);
			Intent toStudy = shadowOf(decksIndex).peekNextStartedActivity();
			GraspStudyActivity study3 = AppDriver.follow(decksIndex, GraspStudyActivity.class);
			for (String front : new String[] { "Warfarin", "Ibuprofen", "Amoxicillin" }) {
				assertEquals(front, ((TextView) study3.findViewById(R.id.grasp_front_tv)).getText().toString());
				study3.findViewById(R.id.grasp_show_b).performClick();
				study3.findViewById(R.id.grasp_known_b).performClick();
			}
			assertEquals(View.VISIBLE, study3.findViewById(R.id.grasp_reset_b).getVisibility());
			study3.finish();
			shadowOf(decksIndex).receiveResult(toStudy,
					shadowOf(study3).getResultCode(), shadowOf(study3).getResultIntent());
			assertEquals("3 of 3", text(deckList, 0).replaceAll(".*?(\\d+ of \\d+).*", "$1"));

			// a deck gone from the content: the list closes and the home screen checks for new content
			GraspStudyActivity gone = org.robolectric.Robolectric.buildActivity(GraspStudyActivity.class,
					new Intent(toStudy).putExtra(UBActivity.IntentExtraField.deck_id.name(), 99)).setup().get();
			shadowOf(decksIndex).receiveResult(toStudy, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
			assertTrue(decksIndex.isFinishing());
			assertTrue(shadowOf(decksIndex).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.sync_check.name(), false));
		} finally {
			app.stop();
		}
	}

	private static void answer(ExamActivity exam, int choice) {
		((RadioGroup) exam.findViewById(R.id.exam_choices_rg)).check(choice + 1);
		exam.findViewById(R.id.exam_answer_b).performClick();
	}

	private static int category(ListAdapter a, String name) {
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof Category && name.equals(((Category) o).getName())) {
				return i;
			}
		}
		throw new AssertionError("no category " + name);
	}

	private static String text(ListView lv, int pos) {
		StringBuilder sb = new StringBuilder();
		texts(lv.getAdapter().getView(pos, null, lv), sb);
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append(' ');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private static int row(ListView lv, String s) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text(lv, i).contains(s)) {
				return i;
			}
		}
		throw new AssertionError("no row " + s);
	}

	private static void click(ListView lv, int pos) {
		assertNotNull(lv);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		AppDriver.idleUntil(() -> true, 0);
	}
}
