package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.glimpse.Stemmer;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.SQLiteIndex;
import com.quanetix.android.record.Record;
import com.quanetix.android.search.BMSearchRanker;
import com.quanetix.android.search.FTSearch;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.search.SuggestedWord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Search from the launcher, and the rules it rests on: BM25 order, the three match groups of the index search, stemming for glimpse. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void userSearchesAWordInTwoCategoriesOpensOneAndGetsRankedFullTextAndSuggestions() throws Exception {
		MainActivity home = app.firstRun();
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
		TextView snippet = (TextView) a.getView(0, null, lv).findViewById(R.id.parent_name_tv);
		assertEquals(((SearchResult) a.getItem(0)).getSnippet(), snippet.getText().toString());
		lv.performItemClick(null, 0, 0);
		RecordActivity ftRecord = AppDriver.follow(search, RecordActivity.class);
		assertTrue(AppDriver.screenText(ftRecord), AppDriver.screenText(ftRecord).contains("Warfarin"));

		// glimpse of a word selected in the record: its entry in the indexes, which opens in place
		android.webkit.WebView wv = AppDriver.find(ftRecord.getWindow().getDecorView(), android.webkit.WebView.class);
		shadowOf(wv).getWebChromeClient().onJsAlert(wv, "", "ubglimpse:{\"text\":\"Aspirin\",\"length\":7}",
				new android.webkit.JsResult(r -> { }));
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
		String glimpse = AppDriver.screenText(ftRecord) + AppDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(glimpse, glimpse.contains("Aspirin (Sample Drug Guide)"));
		assertTrue(!AppDriver.screenText(ftRecord).contains("Aspirin"));
		Dialog gd = ShadowDialog.getLatestDialog();
		AppDriver.clickText(gd.getWindow().getDecorView(), "Aspirin (Sample Drug Guide)");
		AppDriver.idleUntil(() -> !gd.isShowing(), 20000);
		AppDriver.idleUntil(() -> AppDriver.screenText(ftRecord).contains("Aspirin"), 20000);

		// suggestions while typing (full-text tab)
		et.setText("warf");
		AppDriver.idleUntil(() -> lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) instanceof SuggestedWord, 20000);
		assertEquals("warfarin", ((SuggestedWord) lv.getAdapter().getItem(0)).getWord());
		// tapping a suggestion runs the full-text search for it
		lv.performItemClick(null, 0, 0);
		AppDriver.idleUntil(() -> lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) instanceof SearchResult, 20000);
		assertEquals("warfarin", et.getText().toString());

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

		// a category whose limitedfts setting is "TRUE" shows its titles in place of snippets
		SQLiteDatabase db = SQLiteDatabase.openDatabase(CategoriesDB.getCategoriesDB(home).getCategory(101).getSQLStyleDBPath(home), null, 0);
		db.execSQL("INSERT INTO pt VALUES ('limitedfts', 'TRUE')");
		db.close();
		for (SearchResult r : new FTSearch().multiSearch(home, CategoriesDB.getCategoriesDB(home).getFTSCategories(home), "warfarin"))
			if (r.getCatCode() == 101)
				assertEquals(r.getTitle(), r.getSnippet());
	}

	/** A voice search from the widget opens the first entry found, once. */
	@Test
	public void widgetVoiceSearchOpensTheFirstEntryOnce() throws Exception {
		app.firstRun();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
				new Intent().putExtra(UBActivity.IntentExtraField.widget_search.name(), true)).setup().get();
		search.onActivityResult(15589, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("aspirin"))));
		AppDriver.idleUntil(() -> shadowOf(search).peekNextStartedActivity() != null, 20000);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		Record rec = (Record) shadowOf(search).getNextStartedActivity().getParcelableExtra(UBActivity.IntentExtraField.record.name());
		assertEquals("Aspirin", rec.getTitle(search));
		assertNull(shadowOf(search).getNextStartedActivity());
	}


	/** matchinfo("pcx") of one phrase over one column: p, c, then hits in this row, hits in all rows, rows with a hit. */
	private static SearchResult hit(int docid, int tf, int df, int words) {
		return new SearchResult(101, docid, new int[]{1, 1, tf, tf * df, df}, "", "doc" + docid, words);
	}

	@Test
	public void bm25RanksMoreHitsShorterTextsAndRarerTermsFirst() {
		ArrayList<SearchResult> results = new ArrayList<>();
		results.add(hit(1, 1, 2, 100));	// one hit in an average text
		results.add(hit(2, 3, 2, 100));	// more hits
		results.add(hit(3, 1, 2, 20));	// one hit in a short text
		new BMSearchRanker(100, 10).rankList(results);
		Collections.sort(results);
		assertEquals(2, results.get(0).getDocid());
		assertEquals(3, results.get(1).getDocid());
		assertEquals(1, results.get(2).getDocid());

		// a term found in fewer documents weighs more; a term found in every document still counts
		ArrayList<SearchResult> idf = new ArrayList<>();
		idf.add(hit(4, 1, 10, 100));
		idf.add(hit(5, 1, 1, 100));
		new BMSearchRanker(100, 10).rankList(idf);
		assertTrue(idf.get(1).getRank() > idf.get(0).getRank());
		assertTrue(idf.get(0).getRank() > 0);
	}

	private static String indexDb() {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules.db");
		f.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER)");
		String[] names = {"Antiwarfarin Agents", "Oral Warfarin", "Warfarin", "Aspirin"};
		db.execSQL("INSERT INTO catind VALUES (1, -1, 'All', 0, 0, 1, 1, '', '', 1)");
		for (int i = 0; i < names.length; i++) {
			db.execSQL("INSERT INTO catind VALUES (?, 1, ?, ?, 0, ?, 0, '', '', 1)",
					new Object[]{i + 2, names[i], 5001 + i, i + 1});
		}
		db.close();
		return f.getPath();
	}

	private static String names(ArrayList<IndexEntry> set) {
		StringBuilder sb = new StringBuilder();
		for (IndexEntry ie : set) {
			sb.append(sb.length() > 0 ? "|" : "").append(ie.getName());
		}
		return sb.toString();
	}

	@Test
	public void indexSearchGroupsExactExtendedAndNormalMatches() {
		SQLiteIndex index = new SQLiteIndex(indexDb(), 199);
		ArrayList<ArrayList<IndexEntry>> groups = new ArrayList<>();
		assertEquals(3, index.findEntries(RuntimeEnvironment.getApplication(), groups, "warfarin", 50, false));
		assertEquals(3, groups.size());
		assertEquals("Warfarin", names(groups.get(0)));	// starts with the text
		assertEquals("Oral Warfarin", names(groups.get(1)));	// a later word starts with it
		assertEquals("Antiwarfarin Agents", names(groups.get(2)));	// anywhere in the text
		assertEquals(199, groups.get(0).get(0).getCatCode());

		// the limit counts across the groups
		groups.clear();
		assertEquals(2, index.findEntries(RuntimeEnvironment.getApplication(), groups, "warfarin", 2, false));
		assertEquals(0, groups.get(2).size());

		// an empty query finds nothing and adds no groups
		groups.clear();
		assertEquals(0, index.findEntries(RuntimeEnvironment.getApplication(), groups, "", 50, false));
		assertEquals(0, groups.size());

		// a one-shot search stops at an exact title
		groups.clear();
		assertEquals(-1, index.findEntries(RuntimeEnvironment.getApplication(), groups, "Aspirin", 50, true));
		assertEquals("Aspirin", names(groups.get(0)));

		// a NULL anchor reads as none
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(indexDb(), null);
		db.execSQL("UPDATE catind SET a = NULL");
		db.close();
		groups.clear();
		assertEquals(3, index.findEntries(RuntimeEnvironment.getApplication(), groups, "warfarin", 50, false));
		assertTrue(!groups.get(0).get(0).getUrl().contains("#"));
	}

	@Test
	public void glimpseStemsAWordItDoesNotFind() {
		assertEquals("interact", new Stemmer("Interactions").toString());
		assertEquals("bleed", new Stemmer("bleeding").toString());
		assertEquals("caress", new Stemmer("caresses").toString());
		assertEquals("poni", new Stemmer("ponies").toString());
		assertEquals("relat", new Stemmer("relational").toString());
		assertEquals("is", new Stemmer("is").toString());

		SQLiteIndex tab = new SQLiteIndex(indexDb(), 1, 199, "All", true, "", null);
		assertEquals("Warfarin", tab.glimpse("warfarin,").getName());	// trailing punctuation dropped
		assertEquals("Aspirin", tab.glimpse("aspirins").getName());	// found by its stem
		assertNull(tab.glimpse("heparin"));
	}
}
