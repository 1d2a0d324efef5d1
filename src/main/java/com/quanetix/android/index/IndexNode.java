package com.quanetix.android.index;

/**
 * A top-level tab of a category's index. A positive code makes the tab open that record directly.
 */
public class IndexNode {
	private String name;
	private int code = 0;

	public IndexNode(String name) {
		this.name = name;
	}

	public IndexNode(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	public boolean isRecord() {
		return code > 0;
	}
}
