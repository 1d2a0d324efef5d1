/*
 * Drives the app end to end under Robolectric through the AppDriver rule. Each test starts with
 * firstRun, which yields the home MainActivity, then taps category rows, drawer items and tablet
 * tiles, and checks the intents that the activities queue on their shadows. Some of those intents
 * are followed into activities that Robolectric builds, and child results are handed back with
 * receiveResult. Background work is advanced by idling the main looper, either once, for a set
 * duration, or until a condition holds within a timeout. The private helpers find a drawer item by
 * type, a tablet tile's badge, and the first visible bitmap image in a view tree.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.UBActivity.IntentExtraField;
import com.quanetix.android.category.Category;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 5: the home screen on a phone and a tablet, the drawer, the keysum check, the splash, single channel. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The rule gives each test its driver, with the server whose content the tests change through
	 * app.server and whose address is app.baseUrl.
	 */
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void phoneHomeListsCategoriesDrawerAndRefresh() throws Exception {
		MainActivity home = app.firstRun();
		String screen = AppDriver.screenText(home);
		// The whole screen text is the failure message, so a failed order check shows what was on
		// screen. The order rests on indexOf positions: each guide must appear before the next
		// one.
		assertTrue(screen, screen.indexOf("Sample Drug Guide") < screen.indexOf("Sample Disease Guide")
				&& screen.indexOf("Sample Disease Guide") < screen.indexOf("Sample Lab Tests")
				&& screen.contains("Drug Interactions") && screen.contains("Sample Society"));

		// a content category opens its index, the web category its page (through IndexActivity), favorites its list
		ListView cats = (ListView) ((ViewGroup) home.findViewById(R.id.cats_rl)).getChildAt(0);
		// below the cats.db rows (scrolled off a phone screen): MEDLINE (an MLC resource) and the study decks (FCD)
		assertEquals(11, cats.getCount());
		// With 11 rows indexed 0 to 10, rows 9 and 10 are the last two. They are checked by simple
		// class name, since neither class is imported here.
		assertEquals("MedlineCategory", cats.getAdapter().getItem(9).getClass().getSimpleName());
		assertEquals("GraspCategory", cats.getAdapter().getItem(10).getClass().getSimpleName());
		// tapRow fails with the row text as its message when the tap starts no activity.
		assertEquals(IndexActivity.class.getName(), tapRow(home, "Sample Drug Guide").getComponent().getClassName());
		Intent web = tapRow(home, "Sample Society");
		assertEquals("Sample Society", ((Category) web.getParcelableExtra(IntentExtraField.category.name())).getName());
		// The web category's intent is replayed into a real IndexActivity. Idling the main looper
		// lets it start the page, whose address is accepted either as the intent's data or as its
		// url extra.
		IndexActivity webIndex = Robolectric.buildActivity(IndexActivity.class, web).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent page = shadowOf(webIndex).getNextStartedActivity();
		assertTrue(String.valueOf(page), "https://www.example.org/".equals(page.getDataString())
				|| "https://www.example.org/".equals(page.getStringExtra(IntentExtraField.url.name())));
		Intent favs = tapRow(home, "Favorites");
		assertEquals(FavoritesActivity.class.getName(), favs.getComponent().getClassName());

		// the drawer: about opens the server's page in WebActivity on a phone; support goes to the browser
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		// On a phone, about starts WebActivity; the tablet test below shows it as a dialog
		// instead.
		Intent about = tapDrawer(home, drawer, DrawerType.ABOUT_US);
		assertEquals(WebActivity.class.getName(), about.getComponent().getClassName());
		assertTrue(about.getStringExtra(IntentExtraField.url.name()).startsWith(app.baseUrl + "apis/about_unbound?"));
		Intent support = tapDrawer(home, drawer, DrawerType.GET_SUPPORT);
		assertEquals(Intent.ACTION_VIEW, support.getAction());
		assertEquals(app.baseUrl + "support/android", support.getDataString());

		// update content: the keysum matches -> "up to date"
		tapDrawer(home, drawer, DrawerType.UPDATE_CONTENT);
		// The keysum check runs in the background, so the test polls until a toast exists before
		// reading its text.
		AppDriver.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(home.getString(R.string.content_up_to_date), ShadowToast.getTextOfLatestToast());

		// pull to refresh with new content on the server: the update dialog, then the sync screen
		app.server.renameCategory(AppDriver.SAMPLE_KEY, 103, "Sample Lab Tests Revised");
		// onRefresh is called directly, the same entry point a pull gesture reaches.
		home.onRefresh();
		AppDriver.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.update_available), shadowOf(update).getMessage().toString());
		// The positive button accepts the update. The test peeks until SyncActivity's intent is
		// queued, then takes it with getNextStartedActivity.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		assertEquals(SyncActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theContentsSplashShowsAtStart() throws Exception {
		app.firstRun();
		// A second launch after the first run is the start that shows the contents' splash.
		MainActivity again = AppDriver.launch();
		ImageView splash = findImage(again.getWindow().getDecorView());
		assertNotNull(splash);
		assertTrue(splash.getDrawable() instanceof BitmapDrawable);
		// A width of 24 pins the splash to the content's own bitmap, not to any other
		// BitmapDrawable on screen.
		assertEquals(24, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
		// Three seconds of looper time let the splash give way to the category list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(AppDriver.screenText(again).contains("Sample Drug Guide"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletHomeShowsCategoriesBesideFavoritesAndHistory() throws Exception {
		MainActivity home = app.firstRun();
		// Tab mode is a static flag, set from the xlarge-land qualifiers on this test.
		assertTrue(UBActivity.getTabMode());
		String screen = AppDriver.screenText(home);
		assertTrue(screen, screen.contains("Sample Drug Guide") && screen.contains("Sample Lab Tests"));
		assertTrue(((ViewGroup) home.findViewById(R.id.favs_and_history_container_rl)).getChildCount() > 0);

		// the sync that brings a category new records: its tile counts them until it is touched
		app.server.addRecord(AppDriver.SAMPLE_KEY, 101, 1005, "Metoprolol");
		app.server.addRecord(AppDriver.SAMPLE_KEY, 101, 1006, "Lisinopril");
		home.callOpenSync();
		AppDriver.idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 20000);
		// The intent is peeked, not taken, so it can be passed back as the request when the sync's
		// result is delivered.
		Intent toSync = shadowOf(home).peekNextStartedActivity();
		SyncActivity sync = AppDriver.follow(home, SyncActivity.class);
		AppDriver.idleUntil(sync::isFinishing, 60000);
		// The sync's result code and intent go back to home as the platform would deliver them,
		// and home then starts a new MainActivity, which is followed.
		shadowOf(home).receiveResult(toSync, shadowOf(sync).getResultCode(), shadowOf(sync).getResultIntent());
		MainActivity updated = AppDriver.follow(home, MainActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TextView drugs = badge(updated, "Sample Drug Guide");
		// The two records added above give the badge the text "2". The disease guide gained
		// nothing, so its badge stays hidden.
		assertTrue(drugs.isShown() && drugs.getText().toString().equals("2"));
		assertFalse(badge(updated, "Sample Disease Guide").isShown());
		// On a tablet the touched tile opens IndexAndRecActivity, where a phone row opens
		// IndexActivity.
		AppDriver.touchTile(updated, "Sample Drug Guide");
		assertFalse(drugs.isShown());
		Intent index = shadowOf(updated).getNextStartedActivity();
		assertEquals(IndexAndRecActivity.class.getName(), index.getComponent().getClassName());

		// about: the server's page in a dialog over the home screen
		tapDrawer(updated, (ListView) updated.findViewById(R.id.left_drawer), DrawerType.ABOUT_US);
		// On a tablet, about shows as a dialog over home rather than as a started activity.
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about != null && about.isShowing());
	}

	@Test
	public void singleCategoryAccountStartsInItsIndex() throws Exception {
		// This account key has a single category, so home goes straight on to that category's
		// index.
		MainActivity home = app.firstRun("SAMPLE-KEY-0003");
		IndexActivity index = AppDriver.follow(home, IndexActivity.class);
		assertEquals("Sample Lab Tests", ((Category) index.getIntent().getParcelableExtra(IntentExtraField.category.name())).getName());
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each tap sees only the activity it
	 * started itself.
	 */
	private static Intent tapRow(Activity home, String text) {
		AppDriver.tapRow(home, text);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertNotNull(text, next);
		return next;
	}

	/**
	 * Scans the drawer adapter for the first item of the given type, builds that row's view and
	 * clicks it with its position as the id. The looper is idled so that posted work runs. The
	 * returned intent can be null when the item starts no activity, as with the update check or
	 * the tablet's about dialog. A type missing from the drawer fails the test.
	 */
	private static Intent tapDrawer(Activity home, ListView drawer, DrawerType type) {
		for (int i = 0; i < drawer.getCount(); i++) {
			if (((NavDrawerItem) drawer.getAdapter().getItem(i)).getDrawerType() == type) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(home).getNextStartedActivity();
			}
		}
		throw new AssertionError("no drawer item " + type);
	}

	/** The badge of the tablet home's tile that shows the text. */
	private static TextView badge(Activity home, String text) {
		// Only the direct children of main_ll are searched, and the match is by substring, so the
		// first tile whose text contains the string wins.
		ViewGroup main = (ViewGroup) home.findViewById(R.id.main_ll);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (AppDriver.text(main.getChildAt(i)).contains(text)) {
				return (TextView) main.getChildAt(i).findViewById(R.id.badge);
			}
		}
		throw new AssertionError("no tile " + text);
	}

	/**
	 * A depth-first, pre-order search that returns the first visible ImageView holding a
	 * BitmapDrawable. Only the view's own visibility is checked, not its parents', and null is
	 * returned when nothing matches.
	 */
	private static ImageView findImage(View v) {
		if (v instanceof ImageView && v.getVisibility() == View.VISIBLE && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			return (ImageView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ImageView iv = findImage(((ViewGroup) v).getChildAt(i));
				if (iv != null) {
					return iv;
				}
			}
		}
		return null;
	}
}
