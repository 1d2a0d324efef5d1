package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.record.Record;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.search.SuggestedWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void userSearchesAWordInTwoCategoriesOpensOneAndGetsRankedFullTextAndSuggestions() throws Exception {
		AppDriver d = new AppDriver();
		try {
			MainActivity home = d.firstRun();
			shadowOf(home).clickMenuItem(R.id.action_search);
			SearchActivity search = AppDriver.follow(home, SearchActivity.class);
			EditText et = (EditText) search.findViewById(R.id.search_et);
			ListView lv = (ListView) search.findViewById(R.id.search_lv);

			// index search: the word is in the Drug Guide (101) and the Lab Tests (103) indexes
			et.setText("warfarin");
			AppDriver.idleUntil(() -> lv.getAdapter().getCount() >= 2, 20000);
			Set<Integer> cats = new HashSet<>();
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				cats.add(((IndexEntry) lv.getAdapter().getItem(i)).getCatCode());
			assertTrue("categories " + cats, cats.contains(101) && cats.contains(103));

			// tapping the first result opens its record
			IndexEntry first = (IndexEntry) lv.getAdapter().getItem(0);
			lv.performItemClick(null, 0, 0);
			RecordActivity record = AppDriver.follow(search, RecordActivity.class);
			Record rec = (Record) record.getIntent().getParcelableExtra(UBActivity.IntentExtraField.record.name());
			assertEquals(first.getUrl(), rec.getUrl());
			String title = first.getCatCode() == 103 ? "Prothrombin Time / INR" : "Warfarin";
			assertTrue(AppDriver.screenText(record), AppDriver.screenText(record).contains(title));

			// full-text search: ranked results with snippets
			search.findViewById(R.id.search_btn).performClick();
			AppDriver.idleUntil(() -> lv.getAdapter().getItem(0) instanceof SearchResult, 20000);
			ListAdapter a = lv.getAdapter();
			assertTrue(a.getCount() >= 3);
			for (int i = 1; i < a.getCount(); i++)
				assertTrue(((SearchResult) a.getItem(i - 1)).getRank() >= ((SearchResult) a.getItem(i)).getRank());
			assertEquals("Warfarin", ((SearchResult) a.getItem(0)).getTitle());
			assertTrue(((SearchResult) a.getItem(0)).getSnippet().toLowerCase().contains("warfarin"));

			// suggestions while typing (full-text tab)
			et.setText("warf");
			AppDriver.idleUntil(() -> lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) instanceof SuggestedWord, 20000);
			assertEquals("warfarin", ((SuggestedWord) lv.getAdapter().getItem(0)).getWord());

			// back on the index tab: a query with no match, then an empty query
			TextView msg = (TextView) search.findViewById(R.id.search_message_tv);
			search.findViewById(R.id.indexTab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			AppDriver.idleUntil(() -> lv.getAdapter().getItem(0) instanceof IndexEntry, 20000);
			et.setText("zzqx");
			AppDriver.idleUntil(() -> msg.getVisibility() == View.VISIBLE, 20000);
			assertEquals("No results for \"zzqx\". Try full text search.", msg.getText().toString());
			et.setText("");
			AppDriver.idleUntil(() -> msg.getVisibility() == View.GONE, 20000);
			assertEquals(0, lv.getAdapter().getCount());

			// voice search on the home screen: the recognised phrase is searched
			Intent voice = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
					new ArrayList<>(Arrays.asList("aspirin", "aspiring")));
			home.onActivityResult(15589, Activity.RESULT_OK, voice);
			Dialog dialog = ShadowDialog.getLatestDialog();
			ListView dlv = (ListView) dialog.findViewById(R.id.search_lv);
			AppDriver.idleUntil(() -> dlv.getAdapter().getCount() > 0, 20000);
			assertEquals("aspirin", ((EditText) dialog.findViewById(R.id.search_et)).getText().toString());
			assertEquals("Aspirin", ((IndexEntry) dlv.getAdapter().getItem(0)).getName());
		} finally {
			d.stop();
		}
	}
}
