package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quanetix.android.sync.LastFavoritesSyncTime;
import com.quanetix.android.view.FavsAndHistoryHeaderView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tablet home screen's favorites and history view, which syncs the favorites each time the home screen is built. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class SavablesTabletTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** The view's lists: favorites, notes, history. */
	private static final int FAVORITES = 0, HISTORY = 2;

	@Test
	public void homeScreenListsFavoritesAndHistoryAndSyncsAdditionsAndRemovals() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MainActivity home = app.firstRun();
		// favorites two records with their buttons; the home screen, started again, lists them newest first
		IndexAndRecActivity aspirin = AppDriver.openOnTablet(home, "Sample Drug Guide", "By Name", "Aspirin");
		aspirin.findViewById(R.id.favorite_b).performClick();
		AppDriver.openOnTablet(home, "Sample Drug Guide", "By Name", "Ibuprofen").findViewById(R.id.favorite_b).performClick();
		// and a MEDLINE citation with its Save button, a second later (the server keeps dates to the second)
		Thread.sleep(1000);
		MedlineSearchResultsActivity citation = saveCitation(home, "Home blood pressure monitoring in hypertension");
		home = restart(ctx);
		assertEquals(Arrays.asList("Home blood pressure monitoring in hypertension", "Ibuprofen", "Aspirin"), lists(home).get(FAVORITES));
		assertEquals(Arrays.asList("Ibuprofen", "Aspirin"), lists(home).get(HISTORY));
		// removes a record and the citation; the next start sends the removals
		aspirin.findViewById(R.id.favorite_b).performClick();
		assertTrue(AppDriver.clickText(citation.getWindow().getDecorView(), citation.getString(R.string.medline_unsave)));
		home = restart(ctx);
		assertEquals(Arrays.asList("Ibuprofen"), lists(home).get(FAVORITES));

		// a fresh install on the same account gets the favorite that is left (history stays on the device)
		MainActivity home2 = app.freshInstall("device-2");
		assertEquals(Arrays.asList("Ibuprofen"), lists(home2).get(FAVORITES));
		assertEquals(Arrays.asList(), lists(home2).get(HISTORY));
	}

	/** The header marks the tab shown with a bar at its foot, which slides to the tab tapped. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headerMarkerSlidesToTheTabTapped() throws Exception {
		MainActivity home = app.firstRun();
		View header = AppDriver.find(home.findViewById(R.id.favs_and_history_container_rl), FavsAndHistoryHeaderView.class);
		int favs = markerX(header);
		home.findViewById(R.id.history_header_ll).performClick();
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(favs + " to " + markerX(header), favs >= 0 && markerX(header) > favs);
	}

	/** The left edge of the marker's colour in the header's bottom row, or -1. */
	private static int markerX(View header) {
		Bitmap b = Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888);
		header.draw(new Canvas(b));
		for (int x = 0; x < b.getWidth(); x++)
			if (b.getPixel(x, b.getHeight() - 1) == 0xFF1E5AA8)
				return x;
		return -1;
	}

	/** Finds the citation through the MEDLINE screens and saves it; returns the screen that shows it. */
	private static MedlineSearchResultsActivity saveCitation(MainActivity home, String title) {
		AppDriver.touchTile(home, "MEDLINE Search");
		MedlineActivity form = AppDriver.follow(home, MedlineActivity.class);
		((EditText) form.findViewById(R.id.medline_query_et)).setText("months");
		form.findViewById(R.id.medline_search_b).performClick();
		MedlineSearchResultsActivity results = AppDriver.follow(form, MedlineSearchResultsActivity.class);
		AppDriver.idleUntil(() -> AppDriver.screenText(results).contains(title), 10000);
		AppDriver.tapRow(results, title);
		String save = results.getString(R.string.medline_save);
		AppDriver.idleUntil(() -> AppDriver.screenText(results).contains(save), 10000);
		assertTrue(AppDriver.clickText(results.getWindow().getDecorView(), save));
		return results;
	}

	/** The app started again from the launcher: its home screen, once the favorites sync it starts is done. */
	private static MainActivity restart(Context ctx) {
		long start = System.currentTimeMillis();
		MainActivity home = AppDriver.launch();
		// past the splash
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		AppDriver.idleUntil(() -> LastFavoritesSyncTime.getLastFavoritesSyncTime(ctx).getLastSync() >= start, 20000);
		return home;
	}

	/** The rows of the home screen's favorites and history view, list by list. */
	private static List<List<String>> lists(MainActivity home) {
		List<List<String>> out = new ArrayList<>();
		collect(home.findViewById(R.id.favs_and_history_container_rl), out);
		return out;
	}

	private static void collect(View v, List<List<String>> out) {
		if (v instanceof ListView && v.getId() == R.id.records_lv) {
			ListView lv = (ListView) v;
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				rows.add(AppDriver.text(lv.getAdapter().getView(i, null, lv)).trim());
			}
			out.add(rows);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
