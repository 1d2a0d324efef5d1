/*
 * Drives the MEDLINE screens end to end through the AppDriver rule. The first test searches, opens
 * a citation and saves it, then saves the search, relaunches the app and reopens both from
 * Favorites. The second test shows that an inventory id of "medl" makes launch open the MEDLINE
 * screen. The third test shows that a PMID link in a record's web view starts the citation screen.
 * The helpers walk the view tree to find visible buttons by their label.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quanetix.android.utility.PropsLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MedlineTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void userSearchesOpensSavesAndFindsThemInFavoritesAfterARestart() throws Exception {
		MainActivity home = app.firstRun();
		AppDriver.tapRow(home, "MEDLINE Search");
		MedlineActivity form = AppDriver.follow(home, MedlineActivity.class);
		// an empty search starts nothing
		form.findViewById(R.id.medline_search_b).performClick();
		// Drains the looper before the null check, so a start that was posted would already be
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(form).getNextStartedActivity());
		((EditText) form.findViewById(R.id.medline_query_et)).setText("months");
		form.findViewById(R.id.medline_search_b).performClick();
		MedlineSearchResultsActivity results = AppDriver.follow(form, MedlineSearchResultsActivity.class);
		// Results arrive asynchronously, so the test polls the screen text with a limit of 10000
		// instead of reading it once.
		AppDriver.idleUntil(() -> AppDriver.screenText(results).contains("months: 2 citations"), 10000);
		assertTrue(AppDriver.screenText(results).contains("Metformin and HbA1c in type 2 diabetes"));
		AppDriver.tapRow(results, "Home blood pressure monitoring");
		// Tapping a row loads the citation's details, and the author text shows when they arrive.
		AppDriver.idleUntil(() -> AppDriver.screenText(results).contains("Hughes T"), 10000);
		assertTrue(AppDriver.screenText(results).contains("PMID 10000005"));
		button(results, "Save").performClick();
		// The results screen must consume Back and return true. After that, a Save Search button
		// has to be shown.
		assertTrue(results.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		button(results, "Save Search").performClick();

		MainActivity again = AppDriver.launch();
		// Advances the main looper by ten seconds so that delayed startup work finishes before the
		// home rows are tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		AppDriver.tapRow(again, "Favorites");
		FavoritesActivity favs = AppDriver.follow(again, FavoritesActivity.class);
		String text = AppDriver.screenText(favs);
		// Passing the whole screen text as the message shows what was listed if the check fails.
		assertTrue(text, text.contains("months") && text.contains("Home blood pressure monitoring in hypertension"));
		// the saved citation reopens through the MEDLINE screens
		AppDriver.tapRow(favs, "Home blood pressure monitoring");
		MedlineActivity form2 = AppDriver.follow(favs, MedlineActivity.class);
		// A saved citation opens through the form first, which then starts the results screen.
		MedlineSearchResultsActivity cit = AppDriver.follow(form2, MedlineSearchResultsActivity.class);
		AppDriver.idleUntil(() -> AppDriver.screenText(cit).contains("Hughes T"), 10000);
	}

	@Test
	public void aMedlineOnlyAppStartsInTheMedlineScreen() {
		PropsLoader props = PropsLoader.getProperties(RuntimeEnvironment.getApplication());
		props.setProperty(PropsLoader.Property.inventory_id, "medl");
		// The property is saved before launch so the new activity reads it at startup.
		props.save(RuntimeEnvironment.getApplication());
		MedlineActivity form = AppDriver.follow(AppDriver.launch(), MedlineActivity.class);
		assertTrue(AppDriver.screenText(form).contains("MEDLINE Search"));
	}

	@Test
	public void aCitationLinkInARecordOpensTheCitation() throws Exception {
		MainActivity home = app.firstRun();
		android.content.Intent i = new android.content.Intent(home, RecordActivity.class);
		i.putExtra(UBActivity.IntentExtraField.record.name(),
				com.quanetix.android.record.Record.createRecord(home, "1001", null, null));
		// The record with code 1001 is passed as an extra and set up directly, without going
		// through the home screen.
		RecordActivity rec = org.robolectric.Robolectric.buildActivity(RecordActivity.class, i).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		android.webkit.WebView wv = AppDriver.webView(rec);
		String link = AppDriver.href(AppDriver.html(wv), "PMID 10000001");
		// A true return means the web view client handles the PMID link itself instead of letting
		// the page load it.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
		// Polls with a peek so that the intent stays queued for getNextStartedActivity below.
		AppDriver.idleUntil(() -> shadowOf(rec).peekNextStartedActivity() != null, 10000);
		android.content.Intent next = shadowOf(rec).getNextStartedActivity();
		assertEquals(MedlineSearchResultsActivity.class.getName(), next.getComponent().getClassName());
		com.quanetix.android.medline.Citation cit = next.getParcelableExtra(UBActivity.IntentExtraField.medline_citation.name());
		assertEquals("10000001", cit.getPMID());
		assertEquals("Low-dose aspirin for the primary prevention of cardiovascular events", cit.getTitle());
	}

	/**
	 * Matches by label prefix and returns the first hit in depth-first tree order. For example,
	 * "Save" also matches a shown "Save Search" that comes earlier.
	 */
	private static Button button(Activity a, String text) {
		for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) {
			if (v instanceof Button && v.isShown() && ((Button) v).getText().toString().startsWith(text)) {
				return (Button) v;
			}
		}
		// Fails with the screen text so a missing button can be diagnosed.
		throw new AssertionError("no button " + text + " in\n" + AppDriver.screenText(a));
	}

	/**
	 * Collects in pre-order: the view itself, then each child subtree. It fills and returns the
	 * list it was given.
	 */
	private static List<View> views(View v, List<View> out) {
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			views(((ViewGroup) v).getChildAt(i), out);
		}
		return out;
	}
}
