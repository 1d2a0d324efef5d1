/*
 * Adapts a list of NavDrawerItem rows to a ListView, building a fresh view for each row from its
 * DrawerType instead of reusing convertView. Header and version rows are disabled. The banner and
 * version line read their text from UBActivity each time they are bound, and action rows pair an
 * icon glyph string with the title. Sizes are given in dp and sp, and dp is converted with the
 * display density.
 */
package com.quanetix.android.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;

import java.util.ArrayList;

/**
 * The side drawer's rows: the account banner on top, section headers, the version line at the
 * bottom, and between them the actions, each an icon glyph and a title.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		// The list is stored as passed, not copied, so the caller's later changes to it show once
		// the adapter is notified.
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		DrawerType dt = navDrawerItems.get(position).getDrawerType();
		// HEADER and APP_VERSION rows return false, so taps on them are not delivered as clicks.
		// Every other type, TOP_BANNER included, is clickable.
		return dt != DrawerType.HEADER && dt != DrawerType.APP_VERSION;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavDrawerItem item = navDrawerItems.get(position);
		int pad = dp(12);
		switch (item.getDrawerType()) {
			case TOP_BANNER: {
				// read each time: the account details change after a sync or account refresh
				String user = UBActivity.getUsername(context);
				String account = UBActivity.getAccountInfo(context);
				// With an empty username only the account line is shown; otherwise the username
				// sits on a line above it.
				TextView tv = text(user.length() > 0 ? user + "\n" + account : account, 16);
				tv.setPadding(pad, dp(24), pad, pad);
				return tv;
			}
			case HEADER: {
				TextView tv = text(item.getName(), 14);
				tv.setTypeface(Typeface.DEFAULT_BOLD);
				tv.setPadding(pad, pad, pad, dp(4));
				return tv;
			}
			case APP_VERSION: {
				TextView tv = text(UBActivity.getBuildString(context), 12);
				tv.setPadding(pad, pad, pad, pad);
				return tv;
			}
			default: {
				LinearLayout row = new LinearLayout(context);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(pad, pad, pad, pad);
				// The test is > 0, so the -1 "none" value (and 0) gives an empty glyph cell that
				// still takes its 32 dp width, keeping the titles aligned.
				TextView icon = text(item.getIcon() > 0 ? context.getString(item.getIcon()) : "", 18);
				icon.setGravity(Gravity.CENTER);
				row.addView(icon, new LinearLayout.LayoutParams(dp(32), ViewGroup.LayoutParams.WRAP_CONTENT));
				TextView title = text(item.getName(), 16);
				title.setPadding(pad, 0, 0, 0);
				row.addView(title);
				return row;
			}
		}
	}

	private TextView text(String s, int sp) {
		TextView tv = new TextView(context);
		tv.setText(s);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		return tv;
	}

	private int dp(int dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, dp(12) is
		// 18.0 + 0.5, giving 18, and dp(3) is 4.5 + 0.5, giving 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
