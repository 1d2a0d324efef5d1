package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Rule
	public final AppDriver driver = new AppDriver();

	@Test
	public void phoneUserWalksTheIndexReadsAndFollowsLinks() {
		MainActivity home = driver.firstRun();
		RecordActivity rec = AppDriver.openRecord(home, "Sample Disease Guide", "Systems", "Cardiovascular", "Hypertension");
		readLinkAndImage(rec);
		assertTrue(history(rec).contains("2001") && history(rec).contains("3001"));
		back(rec);
		assertTrue(rec.isFinishing());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
	public void tabletUserBrowsesBesideTheIndex() {
		MainActivity home = driver.firstRun();
		AppDriver.touchTile(home, "Sample Disease Guide");
		IndexAndRecActivity iar = AppDriver.follow(home, IndexAndRecActivity.class);
		assertNotNull(AppDriver.find(iar.getWindow().getDecorView(), com.quanetix.android.view.IndexPanel.class));
		AppDriver.tapRow(iar, "Systems");
		AppDriver.tapRow(iar, "Cardiovascular");
		AppDriver.tapRow(iar, "Hypertension");
		// the panel now shows the record's sections index
		assertNotNull(AppDriver.find(iar.getWindow().getDecorView(), com.quanetix.android.view.SectionsIndexView.class));
		assertTrue(AppDriver.screenText(iar).contains("Follow-up"));
		readLinkAndImage(iar);
		assertTrue(history(iar).contains("3001"));
	}

	@Test
	public void recordLinksToARecordOfALegacyCategory() {
		RecordActivity rec = AppDriver.openRecord(driver.firstRun(), "Sample Disease Guide", "Systems", "Cardiovascular", "Atrial Fibrillation");
		tap(rec, AppDriver.html(AppDriver.webView(rec)), "Bleeding on warfarin");
		String html = AppDriver.html(AppDriver.webView(rec));
		assertTrue(html, html.contains("<h1>Bleeding on warfarin</h1>") && html.contains("His INR is 4.8."));
		assertTrue(AppDriver.screenText(rec), AppDriver.screenText(rec).contains("Casebook"));
		back(rec);
		assertTrue(AppDriver.html(AppDriver.webView(rec)).contains("<h1>Atrial Fibrillation</h1>"));
	}

	/** Taps the page's link with that text, as the WebView hands it to the app's client. */
	private static void tap(Activity a, String html, String linkText) {
		WebView wv = AppDriver.webView(a);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, AppDriver.href(html, linkText));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Reads Hypertension, follows its link to another record, comes back, opens its figure and comes back. */
	private static void readLinkAndImage(Activity a) {
		WebView wv = AppDriver.webView(a);
		String html = AppDriver.html(wv);
		assertTrue(html, html.contains("<h1>Hypertension</h1>"));
		// the WebView hands a tapped link to the app's client
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, AppDriver.href(html, "Basic Metabolic Panel"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppDriver.html(AppDriver.webView(a)).contains("<h1>Basic Metabolic Panel</h1>"));
		back(a);
		assertTrue(AppDriver.html(AppDriver.webView(a)).contains("<h1>Hypertension</h1>"));
		shadowOf(AppDriver.webView(a)).getWebViewClient().shouldOverrideUrlLoading(AppDriver.webView(a), AppDriver.href(html, "Figure 1"));
		ImageActivity image = AppDriver.follow(a, ImageActivity.class);
		String img = AppDriver.html(AppDriver.webView(image));
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("src=\"file://([^\"]+)\"").matcher(img);
		assertTrue(img, m.find());
		assertTrue(new java.io.File(m.group(1)).length() > 0);
		image.onBackPressed();
		assertTrue(image.isFinishing());
		assertTrue(AppDriver.html(AppDriver.webView(a)).contains("<h1>Hypertension</h1>"));
	}

	private static String history(Activity a) {
		return String.valueOf(new com.quanetix.android.record.HistoryDB(a).getAllRecords(a));
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
