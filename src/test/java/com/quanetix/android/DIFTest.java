/*
 * The drug-interaction finder is driven through its screens. The path runs from the home screen
 * into an index and then into DIFActivity. A drug is picked by typing in the search bar and
 * clicking the row of the full list that carries its name. Results are read back as screen text:
 * selected count, interactions, effects and duplicates. ListView builds child rows only after
 * measure and layout, so every list is laid out by hand at a fixed size before getChildAt is used.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import org.robolectric.annotation.Config;

import com.quanetix.android.dif.DIFActivity;
import com.quanetix.android.dif.Drug;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The drug-interaction finder (issue 9), from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class DIFTest {

	@Rule
	public final AppDriver app = new AppDriver();

	/** The selection lives as long as the process, and the tests share one. */
	@org.junit.Before
	public void noDrugsSelected() {
		// Each test starts with no drugs selected, so counts such as "Selected (3)" begin from
		// zero.
		com.quanetix.android.dif.DIFSelectedDB.getInstance(null).removeAllDrugs();
	}

	@Test
	public void pickDrugsSeeInteractionsAndDuplicatesThenRemoveOne() throws Exception {
		MainActivity home = app.firstRun();
		// On a phone the finder is reached through a row of the home list; on a tablet (see below)
		// it is reached through a tile, and the index is an IndexAndRecActivity.
		AppDriver.tapRow(home, "Drug Interactions");
		IndexActivity index = AppDriver.follow(home, IndexActivity.class);
		DIFActivity dif = AppDriver.follow(index, DIFActivity.class);
		// Advil and Motrin both contain ibuprofen, which gives the duplicate; ibuprofen with
		// warfarin gives the one interaction.
		pick(dif, "adv", "Advil");
		pick(dif, "motr", "Motrin");
		pick(dif, "warf", "Warfarin");
		String drugs = AppDriver.screenText(dif);
		assertTrue(drugs, drugs.contains("Selected (3)") && drugs.contains("1 interaction found"));
		// Clicking the banner switches the screen from the drug lists to the interactions view.
		dif.findViewById(R.id.dif_drugs_banner_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String s = AppDriver.screenText(dif);
		assertTrue(s, s.contains("Major: avoid the combination or monitor closely.\nIbuprofen (NSAIDs) + \nWarfarin (Anticoagulants)"));
		assertTrue(s, s.contains("1 effect / 1 duplicate found"));
		// on a phone the interactions list reaches down to the bottom of the screen
		View lv = dif.findViewById(R.id.interactions_lv);
		int[] at = new int[2];
		lv.getLocationInWindow(at);
		// The list's top in the window plus its height equals the decor height, so its bottom edge
		// is the bottom of the screen.
		assertEquals(dif.getWindow().getDecorView().getHeight(), at[1] + lv.getHeight());
		dif.findViewById(R.id.effects_banner_ll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		s = AppDriver.screenText(dif);
		assertTrue(s, s.contains("Warfarin + Ibuprofen\nAdditive risk of bleeding.\nDuplicate Therapy\nAll contain Ibuprofen\nAdvil\nMotrin"));
		// Back leaves the effects view and returns to the interactions list.
		dif.onBackPressed();
		// the interaction opens its monograph
		ListView significance = (ListView) dif.findViewById(R.id.interactions_lv);
		// Clicking position 1 with a null view opens the interaction's record.
		significance.performItemClick(null, 1, 1);
		RecordActivity rec = AppDriver.follow(dif, RecordActivity.class);
		// The record loads asynchronously, so the test waits up to 10 seconds for the monograph's
		// title.
		AppDriver.idleUntil(() -> AppDriver.screenText(rec).contains("Ibuprofen - Warfarin"), 10000);
		dif.onBackPressed();
		// Picking a drug that is already selected removes it: three become two, and the
		// interaction disappears.
		pick(dif, "warf", "Warfarin");
		s = AppDriver.screenText(dif);
		assertTrue(s, s.contains("Selected (2)") && s.contains("0 interactions found"));
		// on the selected tab a row's check icon takes its drug off at the first tap
		ListView selected = selectedTab(dif, 800);
		// rowOf gives the child index of the Motrin row; the tap lands on its check icon, not on
		// the row itself.
		selected.getChildAt(AppDriver.rowOf(selected, "Motrin")).findViewById(R.id.selected_iv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppDriver.screenText(dif).contains("Selected (1)"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletShowsTheInteractionsBesideTheDrugs() throws Exception {
		MainActivity home = app.firstRun();
		AppDriver.touchTile(home, "Drug Interactions");
		IndexAndRecActivity index = AppDriver.follow(home, IndexAndRecActivity.class);
		DIFActivity dif = AppDriver.follow(index, DIFActivity.class);
		pick(dif, "adv", "Advil");
		pick(dif, "motr", "Motrin");
		pick(dif, "warf", "Warfarin");
		String s = AppDriver.screenText(dif);
		assertTrue(s, s.contains("1 interaction found\n1 effect / 1 duplicate found"));
		assertTrue(s, s.contains("Major: avoid the combination or monitor closely.\nIbuprofen (NSAIDs) + \nWarfarin (Anticoagulants)"));
		ListView significance = (ListView) dif.findViewById(R.id.interactions_lv);
		significance.performItemClick(null, 1, 1);
		AppDriver.follow(dif, IndexAndRecActivity.class);
		pick(dif, "warf", "Warfarin");
		s = AppDriver.screenText(dif);
		assertTrue(s, s.contains("Selected (2)") && !s.contains("Warfarin (Anticoagulants)"));
		// in a list one row high, scrolled down and back up, the drug shown last is highlighted
		ListView selected = selectedTab(dif, 10);
		selected.setSelection(1);
		// The list is laid out again after each setSelection, so child 0 is the row for the new
		// position.
		laidOut(selected, 10).getChildAt(0).findViewById(R.id.cat_iv).performClick();
		selected.setSelection(0);
		laidOut(selected, 10).getChildAt(0).findViewById(R.id.cat_iv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View first = laidOut(selected, 10).getChildAt(0).findViewById(R.id.drug_ll);
		// After Motrin's icon and then Advil's are tapped, the row shown last carries the
		// single-selection colour.
		assertEquals(dif.getColor(R.color.dif_single_selection), ((android.graphics.drawable.ColorDrawable) first.getBackground()).getColor());
	}

	/** The selected drugs' tab, its list laid out that high. */
	private static ListView selectedTab(DIFActivity dif, int height) {
		((android.support.v4.view.ViewPager) dif.findViewById(R.id.dif_drugs_vp)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		return laidOut((ListView) dif.findViewById(R.id.selected_drugs_lv), height);
	}

	private static ListView laidOut(ListView lv, int height) {
		// The width is fixed at 480 and the height is the caller's, both EXACTLY, so the number of
		// rows built depends only on height.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, height);
		return lv;
	}

	private static void pick(DIFActivity dif, String typed, String name) {
		((EditText) dif.findViewById(R.id.drug_search_bar_et)).setText(typed);
		// Idling runs the filtering that was posted when the text changed.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = laidOut((ListView) dif.findViewById(R.id.all_drugs_lv), 800);
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (name.equals(((Drug) a.getItem(i)).getName())) {
				// The child index equals the adapter position only while the list sits at its top,
				// so the match must fall within the 800-pixel window.
				lv.performItemClick(lv.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// No drug of that name is listed for the typed text; the adapter's count is reported.
		throw new AssertionError(name + " not listed for '" + typed + "': " + a.getCount());
	}
}
