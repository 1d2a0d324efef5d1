package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.analytics.Tracker;
import com.quanetix.android.search.SearchResult;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Issue 13: super-user settings, delete all content, rating prompt, analytics, preview apps. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	@Rule
	public final AppDriver driver = new AppDriver();

	private static PropsLoader props() {
		return PropsLoader.getProperties(RuntimeEnvironment.getApplication());
	}

	/** Types the trigger into the home search of a debuggable build, saves new settings, then wipes all content from the drawer. */
	@Test
	public void superUserSettingsAndDeleteAllContent() throws Exception {
		MainActivity home = driver.firstRun();

		home.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
		SearchActivity searchAct = AppDriver.follow(home, SearchActivity.class);
		EditText et = (EditText) searchAct.findViewById(R.id.search_et);
		et.setText("sudo bash");
		assertEquals("false", props().getSuperUser());	// a release build grants nothing
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		et.setText("sudo bash");
		assertEquals("true", props().getSuperUser());
		searchAct.finish();

		home.onOptionsItemSelected(new RoboMenuItem(UBActivity.MenuType.superuser_settings.ordinal()));
		Dialog settings = ShadowDialog.getLatestDialog();
		assertTrue(settings.isShowing());
		String newUrl = driver.baseUrl + "other/";
		((EditText) settings.findViewById(R.id.base_url_et)).setText(newUrl);
		((CheckBox) settings.findViewById(R.id.force_phone_mode_cb)).setChecked(true);
		((Button) settings.findViewById(R.id.save_keep_data_b)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PropsLoader reread = PropsLoader.getProperties(home);
		assertEquals(newUrl, reread.getBaseUrl(home));
		assertTrue(UBActivity.getForcePhoneMode(home));
		AppDriver.pointAt(driver.baseUrl);

		// five taps on the drawer's top banner ask to delete all content
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		for (int i = 0; i < 5; i++) {
			drawer.performItemClick(drawer.getChildAt(0), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(UBActivity.getDataDir(home)).exists());
		assertTrue(home.isFinishing());
		MainActivity again = AppDriver.follow(home, MainActivity.class);
		Intent next = shadowOf(again).getNextStartedActivity();
		assertEquals(SyncActivity.class.getName(), next.getComponent().getClassName());
	}

	/** Home, a search and the record it opens reach the analytics tracker with the screen and the values the code sends. */
	@Test
	public void analyticsGetsTheScreensAndEventsTheAppReports() throws Exception {
		Tracker.SCREEN_NAMES.clear();
		Tracker.SENT_HITS.clear();
		MainActivity home = driver.firstRun();
		assertTrue(Tracker.SENT_HITS.toString(), Tracker.SENT_HITS.contains(hit("home_view", "displayed", null, "MainActivity")));
		shadowOf(home).clickMenuItem(R.id.action_search);
		SearchActivity search = AppDriver.follow(home, SearchActivity.class);
		assertTrue(Tracker.SENT_HITS.toString(), Tracker.SENT_HITS.contains(hit("search_index", "displayed", null, "SearchActivity")));
		((EditText) search.findViewById(R.id.search_et)).setText("warfarin");
		search.findViewById(R.id.fulltextTab).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(Tracker.SENT_HITS.toString(), Tracker.SENT_HITS.contains(hit("search_fulltext", "warfarin", null, "SearchActivity")));
		ListView lv = (ListView) search.findViewById(R.id.search_lv);
		AppDriver.idleUntil(() -> lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) instanceof SearchResult, 20000);
		lv.performItemClick(null, 0, 0);
		AppDriver.follow(search, RecordActivity.class);
		AppDriver.idleUntil(() -> Tracker.SENT_HITS.contains(hit("topic_view", "Sample Drug Guide", "Warfarin", "RecordActivity")), 20000);
		assertTrue(Tracker.SCREEN_NAMES.containsAll(Arrays.asList("MainActivity", "SearchActivity", "RecordActivity")));
	}

	/** An event hit as the tracker gets it: category, action, label (if any), preview-or-full dimension and the screen. */
	private static Map<String, String> hit(String category, String action, String label, String screen) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("&t", "event");
		m.put("&ec", category);
		m.put("&ea", action);
		if (label != null) {
			m.put("&el", label);
		}
		m.put("&cd1", "PREVIEW"); // preview status 0, as a fresh install stores it, reports PREVIEW
		m.put("&cd", screen);
		return m;
	}

	/** The tenth start asks for a rating; each of the three answers is kept and reported. */
	@Test
	public void ratingPromptOnTheTenthStart() throws Exception {
		driver.firstRun();
		int[] answers = {R.id.remind_me_later_b, R.id.no_thanks_b, R.id.rate_now_b};
		String[] events = {"ask_me_later", "no_im_not", "yes_im_satisfied"};
		for (int a = 0; a < answers.length; a++) {
			PropsLoader p = props();
			p.setProperty(PropsLoader.Property.rating_open_ctr, "9");
			p.setProperty(PropsLoader.Property.rating_done, "false");
			p.save(RuntimeEnvironment.getApplication());
			MainActivity ninth = AppDriver.launch();
			assertEquals("10", props().getProperty(PropsLoader.Property.rating_open_ctr, ""));
			ninth.finish();
			Tracker.SENT_HITS.clear();
			MainActivity tenth = AppDriver.launch();
			Dialog d = ShadowDialog.getLatestDialog();
			assertTrue(d.isShowing());
			d.findViewById(answers[a]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(d.isShowing());
			assertEquals("1", props().getProperty(PropsLoader.Property.rating_open_ctr, ""));
			assertEquals(a == 0 ? "false" : "true", props().getProperty(PropsLoader.Property.rating_done, "false"));
			assertTrue(Tracker.SENT_HITS.toString(), Tracker.SENT_HITS.toString().contains(events[a]));
			tenth.finish();
		}
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(market);
	}

	/** A preview app on a fresh install: billing answers unpaid, so the preview page with the product for sale shows. */
	@Test
	public void previewAppShowsItsPreviewPathWhenUnpaid() throws Exception {
		MainActivity main = launchPreviewApp();
		assertFalse(AppDriver.screenText(main), AppDriver.screenText(main).contains(main.getString(R.string.no_actions_message_google)));
		// the server's preview_url opens the preview page in a web view; no key is asked for or made
		main.findViewById(R.id.preview_b).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.view.ViewGroup content = (android.view.ViewGroup) main.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof android.webkit.WebView);
		assertTrue(shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl().startsWith(driver.baseUrl + "apis/preview?from=app"));
		assertFalse(props().containsCustomerKey());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	/** The user taps the buy button: the purchase goes to the store stand-in, which cancels it; no key is made. */
	@Test
	public void buyingFromThePreviewPageComesBackUnpaid() throws Exception {
		driver.server.offerNoPreviewPage();
		MainActivity main = launchPreviewApp();
		android.view.ViewGroup actions = (android.view.ViewGroup) main.findViewById(R.id.in_app_actions_ll);
		Button buy = (Button) actions.getChildAt(0).findViewById(R.id.preview_b);
		assertEquals(main.getString(R.string.buy_for) + " $4.99", buy.getText().toString());
		buy.performClick();
		AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
		CharSequence said = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
		assertEquals(main.getString(R.string.store_launch_fail) + " " + main.getString(R.string.store_launch_fail_reason_1), said.toString());
		// the buy request's payload starts with the nonce that the server handed out
		assertTrue(driver.server.handedOutNonce(IInAppBillingService.Stub.lastDeveloperPayload.split(":")[0]));
		assertFalse(props().containsCustomerKey());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		assertNotNull(main.findViewById(R.id.in_app_actions_ll)); // the preview path is still shown
		// with no preview page the Preview button asks the server for a preview key; the stand-in hands out none
		View previewB = main.findViewById(R.id.preview_b);
		previewB.performClick();
		AppDriver.idleUntil(previewB::isEnabled, 20000);
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("Error"));
		assertFalse(props().containsCustomerKey());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		// sign in instead
		main.findViewById(R.id.login_b).performClick();
		assertEquals(SyncActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Paid at the store's purchase screen: the purchase goes to the server's purchase check, which refuses it, so the
	 * preview page shows again with the server's answer; no key is recorded and no key activation is asked for.
	 */
	@Test
	public void paidBuyFromThePreviewPageIsStillCheckedByTheServer() throws Exception {
		MainActivity main = launchPreviewApp();
		IInAppBillingService.Stub.testBuyIntent = PendingIntent.getActivity(main, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		try {
			((android.view.ViewGroup) main.findViewById(R.id.in_app_actions_ll)).getChildAt(0).findViewById(R.id.preview_b).performClick();
			AppDriver.idleUntil(() -> shadowOf(main).getLastIntentSenderRequest() != null, 20000);
			Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sample.library.full\",\"purchaseToken\":\"t\"}")
					.putExtra("INAPP_DATA_SIGNATURE", "not-a-signature");
			shadowOf(main).callOnActivityResult(shadowOf(main).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
			AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
			CharSequence said = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
			assertTrue(said.toString(), said.toString().contains("handles no purchases"));
			assertNotNull(main.findViewById(R.id.in_app_actions_ll));
			assertFalse(props().containsCustomerKey());
			assertEquals(0, props().getPreviewStatus());
			assertFalse(props().containsKey(PropsLoader.Property.PRE_KEY_ACTIVATE_URL));
		} finally {
			IInAppBillingService.Stub.testBuyIntent = null;
		}
	}

	/** Starts the app as a preview app and waits for its preview page with the server's in-app actions. */
	private MainActivity launchPreviewApp() {
		PropsLoader p = props();
		p.setProperty(PropsLoader.Property.login_method, "pre");
		p.save(RuntimeEnvironment.getApplication());
		MainActivity main = AppDriver.launch();
		assertTrue(UBActivity.appIsPreviewable(main));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // the app waits a second before asking Billing
		AppDriver.idleUntil(() -> main.findViewById(R.id.preview_b) != null
				&& main.findViewById(R.id.progress_wheel_rl).getVisibility() == View.GONE, 20000);
		assertEquals(AppDriver.screenText(main), 2, ((android.view.ViewGroup) main.findViewById(R.id.in_app_actions_ll)).getChildCount());
		return main;
	}

	/** The catalog action replaces the home screen with the catalog page, and Back walks the page's history first. */
	@Test
	public void catalogPageBackWalksItsHistoryBeforeLeaving() throws Exception {
		MainActivity main = launchPreviewApp();
		Button catalog = (Button) ((android.view.ViewGroup) main.findViewById(R.id.in_app_actions_ll)).getChildAt(1).findViewById(R.id.preview_b);
		assertEquals("Browse the catalog", catalog.getText().toString());
		catalog.performClick();
		android.webkit.WebView wv = (android.webkit.WebView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith(driver.baseUrl + "apis/catalog?from=app"));
		// the user follows the catalog's link (Robolectric's web view keeps no history of its own)
		shadowOf(wv).pushEntryToHistory(shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).pushEntryToHistory(driver.baseUrl + "apis/preview?from=app");
		main.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(main.isFinishing());
		main.onBackPressed(); // at the start of the page's history the home screen starts again
		assertTrue(main.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Paid at the store stand-in: the purchase still goes through the server's purchase check, which grants no key. */
	@Test
	public void storePurchaseIsStillCheckedByTheServer() throws Exception {
		PropsLoader p = props();
		p.setProperty(PropsLoader.Property.login_method, "pre");
		p.save(RuntimeEnvironment.getApplication());
		com.android.vending.billing.IInAppBillingService.Stub.testPurchaseData = new java.util.ArrayList<String>(
				java.util.Collections.singletonList("{\"productId\":\"preview.full\",\"purchaseToken\":\"t\"}"));
		com.android.vending.billing.IInAppBillingService.Stub.testSignatures = new java.util.ArrayList<String>(
				java.util.Collections.singletonList("not-a-signature"));
		try {
			MainActivity main = AppDriver.launch();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
			AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
			CharSequence said = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText();
			assertTrue(said.toString(), said.toString().contains("handles no purchases"));
			assertFalse(props().containsCustomerKey());
			assertEquals(null, main.findViewById(R.id.in_app_actions_ll));
		} finally {
			com.android.vending.billing.IInAppBillingService.Stub.testPurchaseData = null;
			com.android.vending.billing.IInAppBillingService.Stub.testSignatures = null;
		}
	}
}
