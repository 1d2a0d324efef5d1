/*
 * Three rules that browsing depends on are checked here without any screen. RecordUrl must split
 * record links into code, table of contents, section and anchor. SQLiteIndex must build tabs and
 * nested indexes from a catind table. SQLStyleRecord must turn a masked, deflated ct blob back
 * into HTML and headings. The index and record tests write a throwaway SQLite file in the app's
 * cache directory and read it back through those classes, so the table layouts created here must
 * match what the classes query.
 */
package com.quanetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.WebCategory;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.index.SQLiteIndex;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.SQLStyleRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Vector;
import java.util.zip.Deflater;

/** The rules browsing rests on: record URL forms, index ordering, record blob decoding. */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

	@Test
	public void recordUrlForms() {
		// The part before the colon is dropped and the rest splits on dashes into code, table of
		// contents and section; the section comes back as a String.
		RecordUrl full = new RecordUrl("ap:1001-2-3");
		assertEquals(1001, full.getCode());
		assertEquals(2, full.getToc());
		assertEquals("3", full.getSection());
		// a bare code, as record links hold it (after the batman: prefix is dropped)
		RecordUrl bare = new RecordUrl("3001");
		assertEquals(3001, bare.getCode());
		assertEquals("0", bare.getSection());
		// #page<n> names the section, any other fragment an anchor
		assertEquals("2", new RecordUrl("2001#page2").getSection());
		RecordUrl anchored = new RecordUrl("ap:1001-0-0#antiplatelet");
		assertEquals(1001, anchored.getCode());
		assertEquals("antiplatelet", anchored.getAnchor());
		// A link with no numeric body, such as an image reference, yields code 0.
		assertEquals(0, new RecordUrl("img:fig1").getCode());
		// A non-empty name replaces any fragment already there ("#x" becomes "#dosage"). An empty
		// name falls back to "#page" plus the number, so "1001" with 2 gives "1001#page2".
		assertEquals("1001#dosage", RecordUrl.appendSectionHash("1001#x", "dosage", 2));
		assertEquals("1001#page2", RecordUrl.appendSectionHash("1001", "", 2));
		// an index entry's URL parses back to its record and anchor
		IndexEntry ie = new IndexEntry("Aspirin", 1001, 0, 101, false, false, "", null, "antiplatelet", 1);
		RecordUrl back = new RecordUrl(ie.getUrl());
		assertEquals(1001, back.getCode());
		assertEquals("antiplatelet", back.getAnchor());
	}

	@Test
	public void indexFollowsSortIndexNotStorageOrder() {
		Context ctx = RuntimeEnvironment.getApplication();
		File f = new File(ctx.getCacheDir(), "idx.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// A parent_id of -1 marks a top-level row, and each such row becomes a tab.
		db.execSQL("CREATE TABLE catind (rowid INTEGER PRIMARY KEY, parent_id INTEGER, text TEXT, code INTEGER, page INTEGER, sort_index INTEGER, order_alpha INTEGER, image TEXT, a TEXT, type INTEGER)");
		// At every level the stored order is the reverse of sort_index (Systems before A-Z,
		// Respiratory before Cardiovascular, Atrial Fibrillation before Hypertension), so reading
		// rows in rowid order would fail each assertion below.
		Object[][] rows = {
				{1, -1, "Systems", 0, 2}, {2, -1, "A-Z", 0, 1},
				{3, 1, "Respiratory", 0, 2}, {4, 1, "Cardiovascular", 0, 1},
				{5, 4, "Atrial Fibrillation", 2004, 2}, {6, 4, "Hypertension", 2001, 1}};
		for (Object[] r : rows) {
			// The bound values fill rowid, parent_id, text, code and sort_index; page and
			// order_alpha are 0, image and a are empty, and type is 1.
			db.execSQL("INSERT INTO catind VALUES (?, ?, ?, ?, 0, ?, 0, '', '', 1)", r);
		}
		// The database is closed so that getTabs, which opens the file by its path, sees the rows.
		db.close();
		Vector<IndexNode> tabs = new Vector<>();
		Vector<Index> indexes = new Vector<>();
		// getTabs returns the number of tabs and fills both vectors at matching positions; 102 is
		// passed as is.
		assertEquals(2, SQLiteIndex.getTabs(f.getPath(), 102, tabs, indexes));
		// Tab order is not asserted, so the Systems index is picked by its tab's name.
		SQLiteIndex systems = (SQLiteIndex) indexes.get(tabs.get(0).getName().equals("Systems") ? 0 : 1);
		// The size counts only the direct children of Systems, not the rows beneath them.
		assertEquals(2, systems.getSize());
		IndexEntry first = systems.getItem(ctx, null, 0);
		assertEquals("Cardiovascular", first.getName());
		assertTrue(first.isSubindex());
		assertEquals("Respiratory", systems.getItem(ctx, null, 1).getName());
		// getSubIndex opens the rows whose parent is this entry, ordered by sort_index as well.
		Index cardio = systems.getSubIndex(first, 0);
		IndexEntry hyp = cardio.getItem(ctx, null, 0);
		assertEquals("Hypertension", hyp.getName());
		assertFalse(hyp.isSubindex());
		assertEquals(2001, new RecordUrl(hyp.getUrl()).getCode());
		assertEquals("Atrial Fibrillation", cardio.getItem(ctx, null, 1).getName());
	}

	@Test
	public void recordBlobIsUnmaskedAndInflated() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		final File f = new File(ctx.getCacheDir(), "rec.db");
		// Only the first mask.length bytes of the compressed blob are XORed with this mask.
		// SQLStyleRecord must undo that before it inflates.
		byte[] mask = {0x5a, (byte) 0xc3, 0x11};
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("CREATE TABLE ct (name TEXT, title TEXT, data BLOB, type INTEGER, jheads BLOB, heading BLOB)");
		ContentValues v = new ContentValues();
		// The record's code is stored as text in the name column.
		v.put("name", "7001");
		v.put("title", "Gout");
		// The bare code in the href must come back as "batman:7002" (asserted below).
		byte[] data = deflate("<body><h1>Gout</h1><p>See <a href=\"7002\">Uric acid</a>.</p></body>");
		for (int i = 0; i < mask.length; i++) {
			data[i] ^= mask[i];
		}
		v.put("data", data);
		v.put("type", 1);
		// no JSON headings: the '|' list of the heading column is used, empty entries skipped
		v.put("heading", deflate("Overview||Treatment"));
		db.insert("ct", null, v);
		db.close();
		// The override points the category at the test file, so SQLStyleRecord reads the ct table
		// written above.
		ContentCategory cat = new ContentCategory("Rules", 1, 700, 0) {
			@Override
			public String getSQLStyleDBPath(Context context) {
				return f.getPath();
			}
		};
		SQLStyleRecord rec = new SQLStyleRecord(ctx, 7001, cat, "", mask, null, false);
		String html = rec.getHTML();
		assertTrue(html, html.contains("<h1>Gout</h1>"));
		assertTrue(html, html.contains("href=\"batman:7002\""));
		IndexRecordSection heads = rec.getHeadings();
		assertEquals(2, heads.getNumSections());
		assertEquals("Treatment", heads.flatten().get(1).getTitle());
		assertEquals("2", heads.flatten().get(1).getId());
		// a record that is not there, and a missing mask, load nothing
		assertEquals(null, new SQLStyleRecord(ctx, 7009, cat, "", mask, null, false).getHTML());
		assertEquals(null, new SQLStyleRecord(ctx, 7001, cat, "", new byte[0], null, false).getHTML());
		// content made before ct had a type column: its records load as plain (type 1) records
		final File old = new File(ctx.getCacheDir(), "old.db");
		db = SQLiteDatabase.openOrCreateDatabase(old, null);
		db.execSQL("CREATE TABLE ct (name TEXT, title TEXT, data BLOB, jheads BLOB, heading BLOB)");
		// Dropping type lets the insert fit the older table; the masked data and heading blobs are
		// reused unchanged.
		v.remove("type");
		db.insert("ct", null, v);
		db.close();
		SQLStyleRecord plain = new SQLStyleRecord(ctx, 7001, new ContentCategory("Old", 1, 701, 0) {
			@Override
			public String getSQLStyleDBPath(Context context) {
				return old.getPath();
			}
		}, "", mask, null, false);
		assertTrue(plain.getHTML(), plain.getHTML().contains("<h1>Gout</h1>"));
		assertEquals(1, plain.getType());
	}

	@Test
	public void categoriesAndRecordsLeaveInIntentsWithoutFileDescriptors() {
		// the system refuses to start an activity whose Intent says it carries file descriptors
		for (int i = 0; i < 20; i++) {
			assertFalse(new Intent().putExtra("c", new ContentCategory("Rules", 1, 700, 0)).putExtra("w", new WebCategory("Web"))
					.putExtra("r", new IndexRecord(new RecordUrl("7001"), null)).hasFileDescriptors());
		}
	}

	/**
	 * Produces a zlib stream (Deflater's default format, with header), as stored in the data and
	 * heading columns.
	 */
	private static byte[] deflate(String s) throws Exception {
		Deflater d = new Deflater();
		d.setInput(s.getBytes("UTF-8"));
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		// Each deflate call writes at most 1024 bytes and returns the count, so the loop continues
		// until the stream is finished.
		while (!d.finished()) {
			out.write(buf, 0, d.deflate(buf));
		}
		return out.toByteArray();
	}
}
