package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.stubserver.StubServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app in Robolectric the way a user does: it follows the activities the app starts. A test class holds it
 * as a {@code @Rule}, which runs the server stand-in around each test.
 */
final class AppDriver extends ExternalResource {

	static final String SAMPLE_KEY = "SAMPLE-KEY-0001";

	final StubServer server = new StubServer();
	String baseUrl;

	/** Starts the server stand-in and points the app's base_url setting at it. */
	@Override
	protected void before() throws IOException {
		baseUrl = server.start(0);
		pointAt(baseUrl);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		// a device has an id; Robolectric's has none
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				"device-1");
	}

	static void pointAt(String url) {
		Application app = RuntimeEnvironment.getApplication();
		PropsLoader props = PropsLoader.getProperties(app);
		props.setProperty(PropsLoader.Property.base_url, url);
		props.save(app);
	}

	@Override
	protected void after() {
		stop();
	}

	void stop() {
		server.stop();
	}

	/** Runs the main looper until the condition holds, letting the app's threads work meanwhile. */
	static void idleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for the app", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the activity that `from` started last, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	static MainActivity launch() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
				RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		MainActivity main = c.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Types the key on the sync screen, presses start and waits until the screen is done or shows a message. */
	static void signIn(SyncActivity sync, String key) {
		((EditText) sync.findViewById(R.id.sync_key_et)).setText(key);
		Button start = (Button) sync.findViewById(R.id.sync_start_b);
		start.performClick();
		idleUntil(() -> sync.isFinishing() || start.isEnabled(), 60000);
	}

	/** First run: launcher, sync screen, sign-in and download, then the app's restart onto its content. */
	MainActivity firstRun() {
		return firstRun(SAMPLE_KEY);
	}

	/** The first run with the account of that customer key. */
	MainActivity firstRun(String key) {
		MainActivity main = launch();
		Intent toSync = shadowOf(main).peekNextStartedActivity();
		SyncActivity sync = follow(main, SyncActivity.class);
		signIn(sync, key);
		assertTrue("sync screen still open: " + screenText(sync), sync.isFinishing());
		shadowOf(main).receiveResult(toSync, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
		MainActivity home = follow(main, MainActivity.class);
		// the splash, then the home screen
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		idleUntil(() -> true, 0);
		return home;
	}

	/** From the home screen: the category's row, then the index rows down to a record, as a phone user taps them. */
	static RecordActivity openRecord(MainActivity home, String category, String... rows) {
		tapRow(home, category);
		IndexActivity index = follow(home, IndexActivity.class);
		for (String row : rows) {
			tapRow(index, row);
		}
		return follow(index, RecordActivity.class);
	}

	/** From the tablet home screen: the category's tile, then the index rows, beside which a record shows. */
	static IndexAndRecActivity openOnTablet(MainActivity home, String category, String... rows) {
		touchTile(home, category);
		IndexAndRecActivity iar = follow(home, IndexAndRecActivity.class);
		for (String row : rows) {
			tapRow(iar, row);
		}
		return iar;
	}

	/**
	 * A fresh install on another device, signed in to the same account: removes what the install kept (databases,
	 * settings, files, downloaded content; the sync clients as a new process would), then runs it for the first time.
	 */
	MainActivity freshInstall(String deviceId) throws ReflectiveOperationException {
		Application app = RuntimeEnvironment.getApplication();
		for (String db : app.databaseList()) {
			app.deleteDatabase(db);
		}
		delete(new File(UBActivity.getDataDir(app)));
		delete(app.getFilesDir());
		app.getSharedPreferences("last_favorites_sync_time", 0).edit().clear().commit();
		app.getSharedPreferences("last_notes_sync_time", 0).edit().clear().commit();
		java.lang.reflect.Field favs = com.quanetix.android.sync.SyncFavorites.class.getDeclaredField("instance");
		favs.setAccessible(true);
		favs.set(null, null);
		com.quanetix.android.sync.SyncNotes.resetInstance();
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
				deviceId);
		pointAt(baseUrl);
		return firstRun();
	}

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null) {
			for (File c : in) {
				delete(c);
			}
		}
		f.delete();
	}

	/** The texts that the activity's window shows, one a line. */
	static String screenText(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	static void screenshot(Activity a, File file) throws IOException {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The first shown view of that class under v, or null. */
	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v) && v.isShown()) {
			return c.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The texts under v, shown or not, each followed by a space. */
	static String text(View v) {
		StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + " " : "");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(text(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Clicks the first view under v whose text is s; false if there is none. */
	static boolean clickText(View v, String s) {
		if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), s)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Taps the row of a shown list whose adapter item's text or row's text has the given text. */
	static void tapRow(Activity a, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		for (ListView lv : lists(a.getWindow().getDecorView(), new ArrayList<>())) {
			ListAdapter ad = lv.getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				if (String.valueOf(ad.getItem(i)).contains(text) || text(ad.getView(i, null, lv)).contains(text)) {
					long t = SystemClock.uptimeMillis();
					lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
					lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 1, 1, 0));
					lv.performItemClick(null, i, ad.getItemId(i));
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		throw new AssertionError("no row " + text + " in\n" + screenText(a));
	}

	private static List<ListView> lists(View v, List<ListView> out) {
		if (v instanceof ListView && v.isShown()) {
			out.add((ListView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				lists(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Touches the home screen tile (tablet) that shows the text. */
	static void touchTile(Activity home, String text) {
		ViewGroup main = (ViewGroup) home.findViewById(R.id.main_ll);
		for (int i = 0; i < main.getChildCount(); i++) {
			View tile = main.getChildAt(i);
			if (text(tile).contains(text)) {
				long t = SystemClock.uptimeMillis();
				tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
				tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no tile " + text + " in\n" + screenText(home));
	}

	/** Clicks the list's row at pos. */
	static void click(ListView lv, int pos) {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		idleUntil(() -> true, 0);
	}

	/** The texts of the list's row at pos. */
	static String rowText(ListView lv, int pos) {
		return text(lv.getAdapter().getView(pos, null, lv));
	}

	/** The position of the list's first row that shows s. */
	static int rowOf(ListView lv, String s) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (rowText(lv, i).contains(s)) {
				return i;
			}
		}
		throw new AssertionError("no row " + s);
	}

	/** The HTML the web view was last given. */
	static String html(WebView wv) {
		org.robolectric.shadows.ShadowWebView s = shadowOf(wv);
		if (s.getLastLoadDataWithBaseURL() != null) {
			return s.getLastLoadDataWithBaseURL().data;
		}
		return s.getLastLoadData() == null ? null : s.getLastLoadData().data;
	}

	/** The href of the link with that text in the record's HTML. */
	static String href(String html, String linkText) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<a href=\"([^\"]*)\">" + linkText).matcher(html);
		assertTrue("no link " + linkText, m.find());
		return m.group(1);
	}

	/** Follows the link with that text on the page that the web activity shows, as its web view does; returns the new page. */
	static String followLink(WebActivity web, String linkText) {
		WebView wv = webView(web);
		String link = href(PalmHelper.readUrl(null, shadowOf(wv).getLastLoadedUrl()), linkText);
		assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
		wv.loadUrl(link);
		return PalmHelper.readUrl(null, link);
	}

	/** Taps the page's Done link; the activity that opened the page gets the web activity's result. */
	static void closePage(Activity opener, WebActivity web, String html) {
		WebView wv = webView(web);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, href(html, "Done")));
		assertTrue(web.isFinishing());
		shadowOf(opener).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
	}

	/**
	 * `from`, started from home, closes asking for a content check: home checks the keysum, its sync screen downloads
	 * the new content, and the app starts again onto it; returns that home screen.
	 */
	static MainActivity syncCheck(MainActivity home, Activity from) {
		assertTrue(from.isFinishing());
		assertTrue(shadowOf(from).getResultIntent().getBooleanExtra(UBActivity.IntentExtraField.sync_check.name(), false));
		shadowOf(home).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		Intent toSync = shadowOf(home).peekNextStartedActivity();
		SyncActivity sync = follow(home, SyncActivity.class);
		idleUntil(sync::isFinishing, 60000);
		shadowOf(home).receiveResult(toSync, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
		MainActivity again = follow(home, MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		return again;
	}

	/** The activity's shown web view. */
	static WebView webView(Activity a) {
		return find(a.getWindow().getDecorView(), WebView.class);
	}

	/** The value of a private field of o, declared in class c. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object o, Class<?> c, String name) throws Exception {
		java.lang.reflect.Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
