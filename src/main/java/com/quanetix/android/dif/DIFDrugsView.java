/*
 * Builds the page from an inflated layout, puts the two drug fragments in a ViewPager, and wires
 * the tabs and the count banner to it. The drug lists and the tab title both read the shared
 * static selection in DIFSelectedDB, so a change made on one tab is only seen after a refresh.
 * Fragment references are filled in lazily by the pager, which is why every call into a fragment
 * first checks for null. Callers must call updateSelectedNumber and updateBanner themselves after
 * the selection changes, because nothing here watches it.
 */
package com.quanetix.android.dif;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.DrugInteractionsCategory;

/**
 * The drug selection page: two tabs (find drugs, selected drugs) over AllDrugsFragment and
 * SelectedDrugsFragment, the category banner and, on phones, a banner with the interaction count
 * that opens the interactions page.
 */
public class DIFDrugsView extends LinearLayout {
	/**
	 * Names used as keys in the Message bundle given to updateBanner; only SELECTED_SIZE and
	 * INTERACTIONS_SIZE are read here.
	 */
	public enum DrugKeys { SELECTED_SIZE, INTERACTIONS_SIZE, EFFECTS_SIZE, DUPES_SIZE }

	private DIFActivity activity;
	private DIFView difView;
	private FrameLayout catBannerFL;
	private TabLayout tabLayout;
	private View loading;
	private TextView bannerTV;
	/**
	 * Both stay null until the pager instantiates their page.
	 */
	private AllDrugsFragment allDrugsFragment;
	private SelectedDrugsFragment selectedDrugsFragment;

	public DIFDrugsView(DIFActivity activity, DrugInteractionsCategory category, DIFView difView) {
		super(activity);
		this.activity = activity;
		this.difView = difView;

		LinearLayout ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.dif_drugs_view_ll, null);
		catBannerFL = (FrameLayout) ll.findViewById(R.id.dif_drugs_cat_banner_fl);
		tabLayout = (TabLayout) ll.findViewById(R.id.dif_drugs_tabs);
		loading = ll.findViewById(R.id.dif_drugs_loading_pb);
		bannerTV = (TextView) ll.findViewById(R.id.dif_drugs_banner_tv);

		ViewPager vp = (ViewPager) ll.findViewById(R.id.dif_drugs_vp);
		// getItem runs only when the fragment manager has no fragment for a position, so restored
		// fragments would bypass it. Capturing them in instantiateItem covers both new and reused
		// ones.
		vp.setAdapter(new FragmentPagerAdapter(activity.getFragmentManager()) {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Fragment getItem(int position) {
				// Two fixed pages: position 0 finds drugs, position 1 lists the selection.
				return position == 0 ? new AllDrugsFragment() : new SelectedDrugsFragment();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				Object f = super.instantiateItem(container, position);
				if (f instanceof AllDrugsFragment)
					allDrugsFragment = (AllDrugsFragment) f;
				else if (f instanceof SelectedDrugsFragment)
					selectedDrugsFragment = (SelectedDrugsFragment) f;
				return f;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return tabTitle(position);
			}
		});
		// Tab titles come from getPageTitle when the tabs are built, so the count in tab 1 goes
		// stale until updateSelectedNumber rewrites it.
		tabLayout.setupWithViewPager(vp);
		// each tab shows the selection as it is now, whatever the other tab changed
		vp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				refreshBothDrugLists();
			}
		});

		bannerTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DIFDrugsView.this.activity.googleAnalytics("druginteractions_view", "", DIFDrugsView.class.getSimpleName(), "");
				// The child is switched before updateActionBar so that the action bar matches the
				// view that is now shown.
				DIFDrugsView.this.difView.setDisplayedChild(DIFView.INTERACTIONS_VIEW_DISPLAY);
				DIFDrugsView.this.activity.updateActionBar(DIFView.INTERACTIONS_VIEW_DISPLAY);
			}
		});

		setBanner(category);
		addView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private String tabTitle(int position) {
		if (position == 0)
			return activity.getString(R.string.dif_tab_find_drugs);
		// For example, with three drugs selected this gives the dif_tab_selected text followed by
		// " (3)".
		return activity.getString(R.string.dif_tab_selected) + " (" + DIFSelectedDB.getInstance(activity).size() + ")";
	}

	public void updateBanner(DrugInteractionsCategory category, Message msg) {
		// A key missing from the bundle reads as 0, which hides the banner.
		Bundle b = msg.getData();
		showBanner(b.getInt(DrugKeys.SELECTED_SIZE.name()), b.getInt(DrugKeys.INTERACTIONS_SIZE.name()));
	}

	public void updateBanner(DrugInteractionsCategory category, int numInteractions, DIFActivity activity) {
		// A negative interaction count is treated as "no selection", so the banner hides. For
		// example, -1 hides it, while 2 interactions with 3 drugs selected shows "2" plus the
		// plural text.
		showBanner(numInteractions < 0 ? 0 : DIFSelectedDB.getInstance(activity).size(), numInteractions);
	}

	private void showBanner(int numSelected, int numInteractions) {
		// With nothing selected the banner hides whatever the interaction count is.
		if (numSelected == 0) {
			bannerTV.setVisibility(View.GONE);
			return;
		}
		// The singular string is used only when the count is exactly 1; a count of 0 takes the
		// plural.
		bannerTV.setText(numInteractions + " " + activity.getString(numInteractions == 1 ? R.string.dif_interaction_found : R.string.dif_interactions_found));
		bannerTV.setVisibility(View.VISIBLE);
	}

	/** The category banner (phone only; on tablets the index panel shows it). */
	public void setBanner(DrugInteractionsCategory category) {
		// On tablets (getTabMode true) nothing is set here.
		if (category != null && !DIFActivity.getTabMode())
			category.setBanner(activity, catBannerFL);
	}

	public void updateSelectedNumber() {
		TabLayout.Tab tab = tabLayout.getTabAt(1);
		// The tab can be missing before setupWithViewPager has built the tabs.
		if (tab != null)
			tab.setText(tabTitle(1));
	}

	public void refreshBothDrugLists() {
		// Only fragments whose view exists are refreshed; the others are skipped, not queued.
		if (allDrugsFragment != null && allDrugsFragment.getView() != null)
			allDrugsFragment.refresh();
		if (selectedDrugsFragment != null && selectedDrugsFragment.getView() != null)
			selectedDrugsFragment.refresh();
	}

	public void clearAndResetFindDrugsList() {
		if (allDrugsFragment != null && allDrugsFragment.getView() != null)
			allDrugsFragment.clearAndResetFindDrugsList();
	}

	public void showLoading() {
		loading.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		loading.setVisibility(View.GONE);
	}
}
