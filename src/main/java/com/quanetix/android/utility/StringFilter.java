package com.quanetix.android.utility;

import java.util.regex.Pattern;

/** String helpers. */
public class StringFilter {

	/**
	 * Splits s at every occurrence of the literal delimiter, keeping empty pieces (so "A||B" gives
	 * "A", "", "B").
	 */
	public static String[] getStringArray(String s, String delim) {
		return s.split(Pattern.quote(delim), -1);
	}
}
