package com.quanetix.android.drawer;

/**
 * One row of the side drawer: a title, the string resource of its icon glyph (-1 for none) and
 * the row's type.
 */
public class NavDrawerItem {

	public enum DrawerType {
		TOP_BANNER, HEADER, UPDATE_CONTENT, MANAGE_CONTENT, GET_SUPPORT, GIVE_FEEDBACK,
		RATE_THIS_APP, ABOUT_US, UNBOUND_APPS, APP_VERSION
	}

	private String name;
	private int icon;
	private DrawerType drawerType;

	public NavDrawerItem(String name, int icon, DrawerType drawerType) {
		this.name = name;
		this.icon = icon;
		this.drawerType = drawerType;
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	public DrawerType getDrawerType() {
		return drawerType;
	}
}
