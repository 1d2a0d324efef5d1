package com.quanetix.android.utility;

import android.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Colours of one level (0-3) of a record's sections index, read from the category's "css"
 * property: the rule ".sectionlevel<N> { background-color: ...; color: ... }". Levels the css does
 * not style keep a transparent background and black text.
 */
public class SectionLevelStyle {
	private int backgroundColor = Color.TRANSPARENT;
	private int fontColor = Color.BLACK;

	public void setBackgroundColorForLevel(String css, int level) {
		Integer c = getColor(css, level, "background-color");
		if (c != null)
			backgroundColor = c;
	}

	public void setFontColorForLevel(String css, int level) {
		Integer c = getColor(css, level, "color");
		if (c != null)
			fontColor = c;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	private static Integer getColor(String css, int level, String property) {
		Matcher rule = Pattern.compile("\\.sectionlevel" + level + "\\s*\\{([^}]*)\\}").matcher(css);
		if (!rule.find())
			return null;
		Matcher m = Pattern.compile("(?:^|;|\\s)" + property + "\\s*:\\s*([^;\\s]+)").matcher(rule.group(1));
		if (!m.find())
			return null;
		try {
			return Color.parseColor(m.group(1));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
