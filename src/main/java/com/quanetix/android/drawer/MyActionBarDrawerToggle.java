/*
 * Thin subclass of the support ActionBarDrawerToggle that passes its five arguments straight to
 * the superclass. It adds no behaviour of its own and declares itself Serializable with a fixed
 * serialVersionUID.
 */
package com.quanetix.android.drawer;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * The drawer toggle NavDrawer subclasses to hear the drawer open and close.
 */
@SuppressWarnings("deprecation")
public class MyActionBarDrawerToggle extends ActionBarDrawerToggle implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	public MyActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
			int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
	}
}
