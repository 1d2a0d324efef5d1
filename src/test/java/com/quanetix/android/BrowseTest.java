package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Rule
	public final AppDriver driver = new AppDriver();

	@Test
	public void phoneUserWalksTheIndexReadsAndFollowsLinks() throws Exception {
		MainActivity home = driver.firstRun();
		RecordActivity rec = AppDriver.openRecord(home, "Sample Disease Guide", "Systems", "Cardiovascular", "Hypertension");
		readLinkAndImage(rec);
		assertTrue(history(rec).contains("2001") && history(rec).contains("3001"));
		back(rec);
		assertTrue(rec.isFinishing());
		// the records read, counted per category, go to the server before the next keysum check; the app then clears them
		int toasts = ShadowToast.shownToastCount();
		home.callOpenSync();
		AppDriver.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 20000); // "up to date"
		assertEquals("{Sample Disease Guide=2, Sample Lab Tests=1}",
				new java.util.TreeMap<>(driver.server.getReadCounts(AppDriver.SAMPLE_KEY)).toString());
		String left = new String(java.nio.file.Files.readAllBytes(new java.io.File(UBActivity.getAppDir(home) + "stats.properties").toPath()));
		assertFalse(left, left.contains("="));
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
	public void tabletUserBrowsesBesideTheIndex() throws Exception {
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

	/** Reads Hypertension, follows its link to another record, comes back, opens its figure and comes back. */
	private static void readLinkAndImage(Activity a) throws java.io.IOException {
		WebView wv = AppDriver.webView(a);
		String html = AppDriver.html(wv);
		assertTrue(html, html.contains("<h1>Hypertension</h1>"));
		// the page loads jQuery from the app's assets (the build packs the registry's copy)
		assertTrue(html.contains("file:///android_asset/jquery-1.11.0.min.js"));
		assertTrue(a.getAssets().open("jquery-1.11.0.min.js").available() > 90000);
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
