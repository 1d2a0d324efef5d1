package com.quanetix.android.utility;

import java.util.ArrayList;

/** String helpers. */
public class StringFilter {

	/**
	 * Splits s at every occurrence of the literal delimiter, keeping empty pieces (so "A||B" gives
	 * "A", "", "B").
	 */
	public static String[] getStringArray(String s, String delim) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0, pos;
		while ((pos = s.indexOf(delim, start)) >= 0) {
			parts.add(s.substring(start, pos));
			start = pos + delim.length();
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
