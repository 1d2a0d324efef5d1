package com.quanetix.android.index;

/**
 * A fast-scroll section of an alphabetical index: its label and the zero-based position of its
 * first entry.
 */
public class IndexSection {
	public String name;
	public int position;

	public IndexSection(String name, int position) {
		this.name = name;
		this.position = position;
	}

	@Override
	public String toString() {
		return name;
	}
}
