package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.quanetix.android.record.Record;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
		IndexAndRecActivity iar = AppDriver.openOnTablet(home, "Sample Disease Guide");
		assertNotNull(AppDriver.find(iar.getWindow().getDecorView(), com.quanetix.android.view.IndexPanel.class));
		AppDriver.tapRow(iar, "Systems");
		AppDriver.tapRow(iar, "Cardiovascular");
		AppDriver.tapRow(iar, "Hypertension");
		// the panel now shows the record's sections index
		assertNotNull(AppDriver.find(iar.getWindow().getDecorView(), com.quanetix.android.view.SectionsIndexView.class));
		assertTrue(AppDriver.screenText(iar).contains("Follow-up"));
		readLinkAndImage(iar);
		assertTrue(history(iar).contains("3001"));
		missingPdf(iar);
		// a record opened by itself (from the history, the about screen, a search) shows its sections beside it
		IndexAndRecActivity alone = org.robolectric.Robolectric.buildActivity(IndexAndRecActivity.class, new Intent(home, IndexAndRecActivity.class)
				.putExtra(UBActivity.IntentExtraField.record.name(), Record.createRecord(home, "2001", null, null))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(AppDriver.find(alone.getWindow().getDecorView(), com.quanetix.android.view.SectionsIndexView.class));
	}

	@Test
	public void phoneRecordShowsItsFigureInlineAndFullScreen() {
		RecordActivity rec = AppDriver.openRecord(driver.firstRun(), "Sample Disease Guide", "Systems", "Cardiovascular", "Heart Murmurs");
		String html = AppDriver.html(AppDriver.webView(rec));
		File figure = shown(html, "img");
		tap(rec, html, "<img");
		ImageActivity image = AppDriver.follow(rec, ImageActivity.class);
		assertEquals(figure, shown(AppDriver.html(AppDriver.webView(image)), "img"));
		missingPdf(rec);
	}

	/** A mail link without a body mails its address; the CME questions of the record's category open in a dialog. */
	@Test
	public void phoneRecordMailLinkAndCmeQuestions() {
		RecordActivity rec = AppDriver.openRecord(driver.firstRun(), "Sample Disease Guide", "Systems", "Cardiovascular", "Hypertension");
		open(rec, "mailto:editors@example.org?subject=Hypertension");
		Intent mail = shadowOf(rec).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("editors@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Hypertension", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNull(mail.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(rec).clickMenuItem(UBActivity.MenuType.survey.ordinal());
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("CME: Sample Disease Guide", shadowOf(d).getTitle().toString());
		assertTrue(AppDriver.html(AppDriver.find(d.getWindow().getDecorView(), WebView.class)).contains("Did this topic answer your question?"));
	}

	/** A PDF link that the record's bundle lacks: the reason is shown, and nothing opens. */
	private static void missingPdf(Activity a) {
		open(a, "img:leaflet,30,leaflet.pdf");
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("leaflet.pdf"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void phoneRecordPlaysItsAudioAndVideo() throws Exception {
		RecordActivity rec = AppDriver.openRecord(driver.firstRun(), "Sample Disease Guide", "Systems", "Cardiovascular", "Heart Murmurs");
		String html = AppDriver.html(AppDriver.webView(rec));
		shown(html, "video");
		// the audio plays in a dialog; the video full screen, which closes when it ends
		plays(rec, html, "Listen: a systolic murmur");
		tap(rec, html, "Watch: an echocardiogram");
		VideoActivity video = AppDriver.follow(rec, VideoActivity.class);
		VideoView vv = AppDriver.find(video.getWindow().getDecorView(), VideoView.class);
		assertTrue(AppDriver.href(html, "Watch: an echocardiogram").endsWith(served(vv)));
		assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
		shadowOf(vv).getOnCompletionListener().onCompletion(new MediaPlayer());
		assertTrue(video.isFinishing());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
	public void tabletRecordPlaysItsAudioAndVideo() throws Exception {
		IndexAndRecActivity iar = AppDriver.openOnTablet(driver.firstRun(), "Sample Disease Guide", "Systems", "Cardiovascular", "Heart Murmurs");
		String html = AppDriver.html(AppDriver.webView(iar));
		shown(html, "video");
		plays(iar, html, "Listen: a systolic murmur");
		plays(iar, html, "Watch: an echocardiogram");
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

	/** The file that the first <tag src="file://..."> of the HTML shows, which must hold something. */
	private static File shown(String html, String tag) {
		Matcher m = Pattern.compile("<" + tag + " src=\"file://([^\"]+)\"").matcher(html);
		assertTrue(html, m.find());
		File f = new File(m.group(1));
		assertTrue(f + " is empty", f.length() > 0);
		return f;
	}

	/** Taps the page's link with that text, as the WebView hands it to the app's client. */
	private static void tap(Activity a, String html, String linkText) {
		open(a, AppDriver.href(html, linkText));
	}

	/** Opens the URL as the WebView hands a tapped link to the app's client. */
	private static void open(Activity a, String url) {
		WebView wv = AppDriver.webView(a);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a media link: a dialog's player gets the served file, starts once prepared and stops with the dialog. */
	private static void plays(Activity a, String html, String linkText) throws Exception {
		tap(a, html, linkText);
		Dialog d = ShadowDialog.getLatestDialog();
		VideoView vv = AppDriver.find(d.getWindow().getDecorView(), VideoView.class);
		assertTrue(AppDriver.href(html, linkText).endsWith(served(vv)));
		// Robolectric's VideoView opens no MediaPlayer: attach its controls as it would once the player exists
		((MediaController) AppDriver.field(vv, VideoView.class, "mMediaController")).setMediaPlayer(vv);
		shadowOf(vv).getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
		d.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ShadowVideoView.STOP, shadowOf(vv).getCurrentVideoState());
	}

	/** The player's URL, which the server stand-in must serve. */
	private static String served(VideoView vv) throws Exception {
		String url = shadowOf(vv).getVideoURIString();
		try (java.io.InputStream in = new java.net.URL(url).openStream()) {
			assertTrue(url, in.readAllBytes().length > 0);
		}
		return url;
	}

	/** Reads Hypertension, follows its link to another record, comes back, opens its figure and comes back. */
	private static void readLinkAndImage(Activity a) throws java.io.IOException {
		WebView wv = AppDriver.webView(a);
		String html = AppDriver.html(wv);
		assertTrue(html, html.contains("<h1>Hypertension</h1>"));
		// the page loads jQuery from the app's assets (the build packs the registry's copy)
		assertTrue(html.contains("file:///android_asset/jquery-1.11.0.min.js"));
		assertTrue(a.getAssets().open("jquery-1.11.0.min.js").available() > 90000);
		tap(a, html, "Basic Metabolic Panel");
		assertTrue(AppDriver.html(AppDriver.webView(a)).contains("<h1>Basic Metabolic Panel</h1>"));
		back(a);
		assertTrue(AppDriver.html(AppDriver.webView(a)).contains("<h1>Hypertension</h1>"));
		tap(a, html, "Figure 1");
		ImageActivity image = AppDriver.follow(a, ImageActivity.class);
		shown(AppDriver.html(AppDriver.webView(image)), "img");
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
