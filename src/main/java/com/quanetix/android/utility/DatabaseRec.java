package com.quanetix.android.utility;

/**
 * One record of a legacy DatabaseFile: its (uncompressed) bytes. The record bytes begin with the
 * record id as a big-endian int.
 */
public class DatabaseRec {

	private final byte[] bytes;

	public DatabaseRec(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getRecordBytes() {
		return bytes;
	}
}
