package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A legacy record database file (Palm database layout) in the data dir: a 78-byte header (name,
 * attributes, version, dates, type, creator id at 64, record count at 76), then one 8-byte entry per
 * record (offset, attributes, 3-byte unique id); each record runs to the next offset or the end of the
 * file. Compressed files hold each record zlib-deflated.
 */
public class DatabaseFile {

	private static final int HEADER_SIZE = 78, ENTRY_SIZE = 8;
	private final String dataDir;
	private RandomAccessFile file = null;
	private int[] offsets = new int[0];
	private long fileLength;
	private boolean compressed;
	private final DeCompressor decompressor = new DeCompressor();

	public DatabaseFile(String dataDir, String crId) {
		this.dataDir = dataDir;
	}

	/**
	 * Opens DATA/name; with checkCreator the file's creator id must equal crId. Returns isOK().
	 */
	public boolean open(String name, String crId, boolean checkCreator, boolean compressed) {
		this.compressed = compressed;
		File f = new File(dataDir + name);
		if (!f.exists()) {
			return false;
		}
		try {
			file = new RandomAccessFile(f, "r");
			fileLength = file.length();
			byte[] header = new byte[HEADER_SIZE];
			file.readFully(header);
			if (checkCreator && !PalmHelper.getString(header, 64, 4).equals(crId)) {
				Log.e("ub", "DatabaseFile: creator id mismatch in " + name);
				close();
				return false;
			}
			int n = PalmHelper.getShort(header[76], header[77]);
			byte[] entries = new byte[n * ENTRY_SIZE];
			file.readFully(entries);
			offsets = new int[n];
			for (int i = 0; i < n; i++) {
				offsets[i] = PalmHelper.syncHHToHostDWord(entries, i * ENTRY_SIZE);
			}
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.open " + name + ": " + e);
			close();
		}
		return isOK();
	}

	public boolean isOK() {
		return file != null;
	}

	public int getNumberOfRecords() {
		return offsets.length;
	}

	public DatabaseRec get(int i) {
		return readNthItem(i);
	}

	/**
	 * The record at position pos, or null when pos is out of range or the record cannot be read.
	 */
	public synchronized DatabaseRec readNthItem(int pos) {
		if (!isOK() || pos < 0 || pos >= offsets.length) {
			return null;
		}
		try {
			long end = pos + 1 < offsets.length ? offsets[pos + 1] : fileLength;
			byte[] b = new byte[(int) (end - offsets[pos])];
			file.seek(offsets[pos]);
			file.readFully(b);
			if (compressed) {
				b = decompressor.decompress(b, 0, b.length);
			}
			return b == null ? null : new DatabaseRec(b);
		} catch (IOException e) {
			Log.e("ub", "DatabaseFile.readNthItem " + pos + ": " + e);
			return null;
		}
	}

	public void close() {
		try {
			if (file != null) {
				file.close();
			}
		} catch (IOException e) {
		}
		file = null;
	}
}
