package com.quanetix.android.utility;

/**
 * One record of a legacy DatabaseFile: its attributes, unique id and (uncompressed) bytes. The
 * record bytes begin with the record id as a big-endian int.
 */
public class DatabaseRec {

	private final int attributes;
	private final int uniqueId;
	private final byte[] bytes;

	public DatabaseRec(int attributes, int uniqueId, byte[] bytes) {
		this.attributes = attributes;
		this.uniqueId = uniqueId;
		this.bytes = bytes;
	}

	public int getAttributes() {
		return attributes;
	}

	public int getUniqueId() {
		return uniqueId;
	}

	public byte[] getRecordBytes() {
		return bytes;
	}
}
