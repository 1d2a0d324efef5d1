package com.quanetix.android.search;

/**
 * One line of the full-text suggestion list; getWord() is the whole text to put in the search box.
 */
public class SuggestedWord {
	private String word;
	private boolean clickable = true;

	public SuggestedWord(String word) {
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	@Override
	public String toString() {
		return word;
	}
}
