package com.quanetix.android.dif;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

/**
 * The two interaction tabs: by significance, then by name. The fragments are kept so the whole
 * set can be refreshed; a fragment whose view is not made yet loads itself when it is created.
 */
public class InteractionsFragmentPagerAdapter extends FragmentPagerAdapter {
	private DIFActivity activity;
	private InteractionSignificanceFragment significanceFragment;
	private InteractionNameFragment nameFragment;

	public InteractionsFragmentPagerAdapter(FragmentManager fm, DIFActivity activity) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new InteractionSignificanceFragment() : new InteractionNameFragment();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object f = super.instantiateItem(container, position);
		if (f instanceof InteractionSignificanceFragment)
			significanceFragment = (InteractionSignificanceFragment) f;
		else if (f instanceof InteractionNameFragment)
			nameFragment = (InteractionNameFragment) f;
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return activity.getString(position == 0 ? com.quanetix.android.R.string.dif_tab_significance : com.quanetix.android.R.string.dif_tab_name);
	}

	private static boolean ready(Fragment f) {
		return f != null && f.getView() != null;
	}

	public void refreshAll() {
		if (ready(significanceFragment))
			significanceFragment.refresh();
		if (ready(nameFragment))
			nameFragment.refresh();
	}

	/** The page switch waits for the significance list; without it, the switch happens at once. */
	public void refreshWithSingle(Drug d, Handler refreshInteractionBanner, Handler postShowSingleHandler) {
		if (ready(significanceFragment))
			significanceFragment.refreshWithSingle(d, refreshInteractionBanner, postShowSingleHandler);
		else
			postShowSingleHandler.sendEmptyMessage(0);
		if (ready(nameFragment))
			nameFragment.refreshWithSingle(d, refreshInteractionBanner, new Handler());
	}

	public void scrollToTop() {
		if (ready(significanceFragment))
			significanceFragment.scrollToTop();
		if (ready(nameFragment))
			nameFragment.scrollToTop();
	}
}
