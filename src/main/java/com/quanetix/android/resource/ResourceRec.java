package com.quanetix.android.resource;

import java.nio.charset.StandardCharsets;

/**
 * One row of the resource store (DATA/resources.db, table resources: id, type, extra, blob).
 */
public class ResourceRec {

	private final int id;
	private final String extra;
	private final byte[] blob;

	public ResourceRec(int id, String extra, byte[] blob) {
		this.id = id;
		this.extra = extra;
		this.blob = blob;
	}

	public int getIDasInt() {
		return id;
	}

	public String getExtra() {
		return extra;
	}

	public byte[] getBlob() {
		return blob;
	}

	public int getBlobSize() {
		return blob == null ? 0 : blob.length;
	}

	public String getBlobAsString() {
		return blob == null ? null : new String(blob, StandardCharsets.UTF_8);
	}

	/**
	 * The blob holds a number as text, e.g. the id of a resource bundle. Throws NumberFormatException
	 * otherwise.
	 */
	public int getBlobAsInt() {
		return Integer.parseInt(getBlobAsString().trim());
	}
}
