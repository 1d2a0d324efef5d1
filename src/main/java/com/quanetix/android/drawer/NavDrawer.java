/*
 * Builds the navigation drawer's item list, binds it to a list adapter and wires the drawer toggle
 * into the drawer layout. init clears the list, fills it with the default rows in display order,
 * then creates the adapter and toggle, so the getters return null until init has run. The toggle
 * is kept in a static field, so every instance shares the one made by the latest init.
 * addDrawerItem and removeItem change the same list the adapter was built over.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.drawer.NavDrawerItem.DrawerType;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class NavDrawer extends UBActivity {
	
	/**
	 * Context from the constructor, used for resources, properties and the adapter; init's
	 * activity supplies the app name, the toggle and the analytics call.
	 */
	private Context context;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	
	private NavDrawerListAdapter adapter;
	
	public static ActionBarDrawerToggle mDrawerToggle;
	
	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<NavDrawerItem>();
	
	public NavDrawer(Context c) {
		this.context = c;
	}
	
	public void init(final UBActivity activity, DrawerLayout drawerLayout,
			ListView drawerList) {
		mDrawerLayout = drawerLayout;
		mDrawerList = drawerList;
		
		// Clearing first keeps a repeated init from duplicating rows.
		clearDrawerList();
		initDefaultItems(activity);
		
		adapter = new NavDrawerListAdapter(context, navDrawerItems);
		mDrawerList.setAdapter(adapter);
		
		mDrawerToggle = new MyActionBarDrawerToggle(activity,
												mDrawerLayout,
												R.drawable.ic_drawer,
												R.string.drawer_open,
												R.string.drawer_close)
		{
			private static final long serialVersionUID = 1L;
			
			// Called when a drawer has settled in a completely closed state.
            public void onDrawerClosed(View view) {
            }

            // Called when a drawer has settled in a completely open state.
            public void onDrawerOpened(View drawerView) {
            	// Each time the drawer settles open, an analytics event in the settings category
            	// is sent through the activity.
            	activity.googleAnalytics(
                		"settings", "", this.getClass().getSimpleName(), "");
            }			
		};
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}
	
	private void initDefaultItems(Activity activity) {
		String appName = activity.getResources().getString(R.string.app_name);
		
		Resources r = context.getResources();
		PropsLoader.getProperties(context);
		// The creator id picks the optional rows, matched ignoring case: medl hides the
		// update-content row, and ubub adds the manage-content row.
		String cid = PropsLoader.getCreatorId(context);
		
		// topmost row
		addDrawerItem(null,-1,NavDrawerItem.DrawerType.TOP_BANNER);
		
		addDrawerItem(
				appName,
				R.string.settings_icon_ubandroid,
				DrawerType.HEADER);
		
		if (!cid.equalsIgnoreCase("medl"))
			addDrawerItem(
				r.getString(R.string.settings_title_update),
				R.string.settings_icon_update,
				DrawerType.UPDATE_CONTENT);
		
		if (cid.equalsIgnoreCase( "ubub"))
			addDrawerItem(
				r.getString(R.string.settings_title_manage_content),
				R.string.settings_icon_manage_content,
				DrawerType.MANAGE_CONTENT);
		
		addDrawerItem(
				r.getString(R.string.settings_title_getsupport),
				R.string.settings_icon_getsupport,
				DrawerType.GET_SUPPORT);
		
		addDrawerItem(
				r.getString(R.string.settings_title_givefeedback),
				R.string.settings_icon_givefeedback,
				DrawerType.GIVE_FEEDBACK);
		
		addDrawerItem(
				r.getString(R.string.settings_title_rateapp),
				R.string.settings_icon_rateapp,
				DrawerType.RATE_THIS_APP);
		
		// A second header with its own title starts the lower group of rows.
		addDrawerItem(
				r.getString(R.string.settings_title_unbound_medicine),
				R.string.settings_icon_unbound_medicine,
				DrawerType.HEADER);
		
		addDrawerItem(
				r.getString(R.string.settings_title_aboutus),
				R.string.settings_icon_aboutus,
				DrawerType.ABOUT_US);
		
		addDrawerItem(
				r.getString(R.string.settings_title_unboundapps),
				R.string.settings_icon_unboundapps,
				DrawerType.UNBOUND_APPS);		
	
		// The version row comes last, with an empty name.
		addDrawerItem(
				"",
				R.string.settings_icon_ubandroid,
				DrawerType.APP_VERSION);
	}
	
	/**
	 * Appends to the end, so rows appear in the order of the calls.
	 */
	public void addDrawerItem(String name,int icon,NavDrawerItem.DrawerType dt) {
		navDrawerItems.add(new NavDrawerItem(name,icon,dt));
	}
	
	public ActionBarDrawerToggle getToggle() {
		return mDrawerToggle;
	}
	
	public NavDrawerListAdapter getAdapter() {
		return adapter;
	}
	
	public DrawerLayout getDrawerLayout() {
		return mDrawerLayout;
	}
	
	public ListView getDrawerList() {
		return mDrawerList;
	}
	
	public void clearDrawerList() {
		navDrawerItems.clear();
	}
	
	/**
	 * Removes every row of the given type. For example, for [HEADER, ABOUT_US, HEADER], removing
	 * HEADER drops index 2, keeps 1 and drops 0, leaving [ABOUT_US].
	 */
	public void removeItem(DrawerType dt) {
		// walk backwards so removals don't shift unvisited items
		for (int i = navDrawerItems.size() - 1; i >= 0; --i) {
			NavDrawerItem current = navDrawerItems.get(i);
			if (current.getDrawerType() == dt)
				navDrawerItems.remove(i);
		}
	}
}
