/*
 * Drives the app on its launcher path through the AppDriver rule and checks the first-run sign-in
 * and download, later starts, and the keysum check that decides whether a sync opens. The tests
 * change what the rule's server gives back (a renamed category, a failing file, a stopped server,
 * a closed port, no network) and then read the sync screen's status text. They also read the
 * stored PropsLoader flags and keysum, and which files exist in the data and temp directories. The
 * helpers at the end blank the stored account details and assert that a failed sign-in left no
 * content behind.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.model.CategoryNonTabletListModel;
import com.quanetix.android.sync.SyncStatus;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

/** Issue 4: the first run's sign-in and download, its error paths, later starts and the keysum check. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void firstRunReachesHomeThenLaterStartsCheckTheKeysum() throws Exception {
		MainActivity home = app.firstRun();
		String screen = AppDriver.screenText(home);
		assertTrue(screen, screen.contains("Sample Drug Guide") && screen.contains("Sample Lab Tests"));
		PropsLoader props = PropsLoader.getProperties(home);
		// With a default of "", a property that was never written fails both of these equals
		// checks, as it should.
		assertEquals("true", props.getProperty(PropsLoader.Property.donesyncing, ""));
		assertEquals("false", props.getProperty(PropsLoader.Property.syncing, ""));
		assertEquals(AppDriver.SAMPLE_KEY, props.getCustomerKey());
		assertTrue(new File(UBActivity.getDataDir(home) + "cats.db").exists());
		// The temp directory holds a download in progress, so its absence shows that the download
		// was finished and moved out.
		assertFalse(new File(UBActivity.getDataTempDir(home)).exists());

		// a later start with the content present goes straight home; it asks the server for the account's details
		forgetAccountDetails(props, home);
		MainActivity again = AppDriver.launch();
		Intent next = shadowOf(again).getNextStartedActivity();
		// A null is allowed because the start may launch nothing at all; it only must not be the
		// sync screen.
		assertTrue(next == null || !SyncActivity.class.getName().equals(next.getComponent().getClassName()));
		// Idling ten seconds lets the splash's delayed work run before the drawer is read.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)); // the splash
		android.widget.ListView drawer = (android.widget.ListView) again.findViewById(R.id.left_drawer);
		// Row 0 is the banner, and the account details were blanked just before. So this text
		// matches only after they are fetched from the server and shown: the username, a newline,
		// then the email with a trailing space.
		AppDriver.idleUntil(() -> AppDriver.rowText(drawer, 0).equals("demo\ndemo@example.com "), 20000);
		// a tap on the drawer's banner asks again and redraws the banner
		forgetAccountDetails(props, home);
		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		AppDriver.idleUntil(() -> AppDriver.text(drawer.getChildAt(0)).equals("demo\ndemo@example.com "), 20000);

		// the keysum check: same keysum -> "up to date"
		again.callOpenSync();
		AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(home.getString(R.string.content_up_to_date), ShadowToast.getTextOfLatestToast());
		// An unchanged keysum gives only the toast and starts no activity.
		assertTrue(shadowOf(again).getNextStartedActivity() == null);

		// new content on the server: the check opens the sync, which runs by itself with the stored key
		app.server.renameCategory(AppDriver.SAMPLE_KEY, 103, "Sample Lab Tests Revised");
		again.callOpenSync();
		// Uses peek so the started intent stays queued for AppDriver.follow below.
		AppDriver.idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null, 20000);
		Intent toSync = shadowOf(again).peekNextStartedActivity();
		SyncActivity sync = AppDriver.follow(again, SyncActivity.class);
		AppDriver.idleUntil(sync::isFinishing, 60000);
		Intent result = shadowOf(sync).getResultIntent();
		assertNotNull(result.getStringExtra(IntentExtraField.reset_app.name()));
		assertEquals(app.server.getKeysum(AppDriver.SAMPLE_KEY),
				PropsLoader.getProperties(sync).getSyncKeysum().trim());
		// Passes the sync's result back into again's onActivityResult, as returning from the sync
		// would. Its reset_app extra leads to a new MainActivity, which follow picks up.
		shadowOf(again).receiveResult(toSync, shadowOf(sync).getResultCode(), result);
		MainActivity updated = AppDriver.follow(again, MainActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		assertTrue(AppDriver.screenText(updated).contains("Sample Lab Tests Revised"));
	}

	@Test
	public void aBrokenUpdateKeepsTheOldContent() throws Exception {
		MainActivity home = app.firstRun();
		String keysum = PropsLoader.getProperties(home).getSyncKeysum();
		app.server.renameCategory(AppDriver.SAMPLE_KEY, 103, "Sample Lab Tests Revised");
		// Only 103.db fails, so the update breaks partway after the keysum has changed.
		app.server.failDownloadOf("103.db");
		home.callOpenSync();
		AppDriver.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		SyncActivity sync = AppDriver.follow(home, SyncActivity.class);
		// The start button being enabled again marks the end of the failed run; the activity stays
		// open and does not finish.
		AppDriver.idleUntil(() -> sync.findViewById(R.id.sync_start_b).isEnabled(), 60000);
		assertFalse(sync.isFinishing());
		String status = ((TextView) sync.findViewById(R.id.sync_status_tv)).getText().toString();
		// Formatting the failed message with "" and trimming it leaves its fixed prefix, so the
		// detail that follows may be anything.
		assertTrue(status, status.startsWith(sync.getString(R.string.sync_screen_failed, "").trim()));
		PropsLoader props = PropsLoader.getProperties(sync);
		// The stored keysum is still the old one, so a later check will offer the update again.
		assertEquals(keysum, props.getSyncKeysum());
		assertEquals("false", props.getProperty(PropsLoader.Property.syncing, ""));
		assertFalse(new File(UBActivity.getDataTempDir(sync)).exists());
		assertTrue(new File(UBActivity.getDataDir(sync) + "103.db").exists());
		// Back returns to the old content
		sync.onBackPressed();
		// Back still reports reset_app here because the old content is present; in the sign-in
		// test, with no content, it reports exit_app.
		assertNotNull(shadowOf(sync).getResultIntent().getStringExtra(IntentExtraField.reset_app.name()));
		MainActivity again = AppDriver.launch();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		String screen = AppDriver.screenText(again);
		assertTrue(screen, screen.contains("Sample Lab Tests") && !screen.contains("Revised"));
	}

	@Test
	public void failedSignInsShowWhyAndLeaveNoContent() throws Exception {
		MainActivity main = AppDriver.launch();
		SyncActivity sync = AppDriver.follow(main, SyncActivity.class);

		// An empty key fails with the empty-field message.
		assertSignInFails(sync, "", sync.getString(R.string.sync_screen_empty_field));
		assertSignInFails(sync, "SAMPLE-KEY-0002", "This account is not active.");
		assertSignInFails(sync, "NO-SUCH-KEY-9999", "The customer key is not valid.");
		// the download cancelled: said once, as a cancel
		((EditText) sync.findViewById(R.id.sync_key_et)).setText(AppDriver.SAMPLE_KEY);
		sync.findViewById(R.id.sync_start_b).performClick();
		// Cancel is pressed at once, before any idling, so the download is stopped while it runs.
		sync.findViewById(R.id.sync_cancel_b).performClick();
		AppDriver.idleUntil(() -> sync.findViewById(R.id.sync_start_b).isEnabled(), 60000);
		// An exact match shows the cancel is reported once, and not also as a failure.
		assertEquals(sync.getString(R.string.sync_screen_cancelled),
				((TextView) sync.findViewById(R.id.sync_status_tv)).getText().toString());
		// the server is down / base_url points at a closed port
		int closedPort;
		// Port 0 asks the system for a free port; once the socket closes, nothing listens there
		// and connections are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		AppDriver.pointAt("http://127.0.0.1:" + closedPort + "/");
		assertSignInFails(sync, AppDriver.SAMPLE_KEY, sync.getString(R.string.sync_screen_server_unreachable));
		AppDriver.pointAt(app.baseUrl);
		// Points back at the real address and then stops the server, so the same message must come
		// from a server that is down.
		app.stop();
		assertSignInFails(sync, AppDriver.SAMPLE_KEY, sync.getString(R.string.sync_screen_server_unreachable));
		// no network at all
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection at all, which has its own message.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertSignInFails(sync, AppDriver.SAMPLE_KEY, sync.getString(R.string.no_connection_msg));

		// Back without content ends the app
		sync.onBackPressed();
		assertTrue(sync.isFinishing());
		assertNotNull(shadowOf(sync).getResultIntent().getStringExtra(IntentExtraField.exit_app.name()));
	}

	@Test
	public void downloadsSayWhetherTheyGotTheWholeFile() throws Exception {
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		try (FileOutputStream fos = new FileOutputStream(File.createTempFile("download", null))) {
			// the server down during a download: each try fails, and so does the download, saying why
			SyncStatus status = new SyncStatus();
			// HTTPS to the closed port fails on each try; the method returns false and records an
			// error in status.
			assertFalse(PalmHelper.readBinaryUrlToFile(fos, "https://127.0.0.1:" + closedPort + "/apis/content", status, "", true));
			assertNotNull(status.getError());
			// a bad address with no status to report to
			assertFalse(PalmHelper.readBinaryUrlToFile(fos, "", null, "", true));
			assertTrue(PalmHelper.downloadFile(fos, app.baseUrl + "apis/keysum?ck=" + AppDriver.SAMPLE_KEY));
		}
	}

	/**
	 * Blanks the email and username and saves them, so the next read of account details has to
	 * come from the server.
	 */
	private static void forgetAccountDetails(PropsLoader props, Context c) {
		props.setProperty(PropsLoader.Property.acct_info_email, "");
		props.setProperty(PropsLoader.Property.acct_info_username, "");
		props.save(c);
	}

	private static void assertSignInFails(SyncActivity sync, String key, String message) {
		AppDriver.signIn(sync, key);
		assertFalse(sync.isFinishing());
		String status = ((TextView) sync.findViewById(R.id.sync_status_tv)).getText().toString();
		assertTrue(key + ": " + status, status.contains(message));
		// no content: the home list is empty (the app itself makes an empty cats.db), nothing downloaded is left
		assertEquals(0, new CategoryNonTabletListModel(sync).getNumCats());
		assertFalse(new File(UBActivity.getDataDir(sync) + "resources.db").exists());
		assertFalse(new File(UBActivity.getDataDir(sync) + "101.db").exists());
		assertFalse(new File(UBActivity.getDataTempDir(sync)).exists());
		PropsLoader props = PropsLoader.getProperties(sync);
		// The default "false" lets a missing property pass; only a stored "true" fails.
		assertFalse("true".equals(props.getProperty(PropsLoader.Property.donesyncing, "false")));
		assertFalse("true".equals(props.getProperty(PropsLoader.Property.syncing, "false")));
	}
}
