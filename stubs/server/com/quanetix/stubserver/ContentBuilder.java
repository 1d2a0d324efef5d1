// Server stand-in: builds the content files the app downloads (cats.db, resources.db, <catcode>.db) from the
// sample content kept as SQL text in stubs/server/sample/content/<set>/; "BASE_URL/" in it is the server's base URL.
package com.quanetix.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One content set: every <name>.sql becomes <name>.db. resources.sql is built first (bundle_files rows are
 * zipped into their BND resource; resource id 2 is never kept); each category DB then gets its ct.data deflated
 * and XOR'ed with the mask resource named by pt rid/len, jheads/heading deflated, and docs (if the table
 * exists) filled with the records' plain text; a z_<name>.sql becomes a legacy file and its code index (writeLegacyFile).
 */
public class ContentBuilder {

	/** File name -> file, in download order (cats.db, resources.db, then the categories). */
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private final Map<String, String> titles = new LinkedHashMap<String, String>();
	private volatile String keysum;
	private final File sqlDir;
	/** The journals and decks taken off this content (by the account's journals and decks pages), by id. */
	private final Set<Integer> journalsOff = new TreeSet<Integer>(), decksOff = new TreeSet<Integer>();
	/** Every deck of the FCD resource, as built. */
	private String allDecks;

	static {
		try {
			// registers the driver for this class loader: each Robolectric sandbox has its own
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public ContentBuilder(File sqlDir, File outDir, String baseUrl) throws IOException, SQLException {
		this.sqlDir = sqlDir;
		outDir.mkdirs();
		File[] sqls = sqlDir.listFiles((d, n) -> n.endsWith(".sql"));
		if (sqls == null || sqls.length == 0) {
			throw new IOException("no sample content in " + sqlDir);
		}
		Arrays.sort(sqls, (a, b) -> order(a.getName()) - order(b.getName()) != 0 ?
				order(a.getName()) - order(b.getName()) : a.getName().compareTo(b.getName()));
		File resources = new File(outDir, "resources.db");
		for (File sql : sqls) {
			String name = sql.getName().replace(".sql", ".db");
			String index = "i_" + name.substring(2).replace(".db", "");   // a legacy file's code index
			File db = new File(outDir, name);
			Files.deleteIfExists(db.toPath());
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
				runScript(c, new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8).replace("BASE_URL/", baseUrl));
				if (name.equals("resources.db")) {
					packBundles(c);
				} else if (name.startsWith("z_")) {
					name = name.replace(".db", "_" + CREATOR_ID);
					writeLegacyFile(c, new File(outDir, name), new File(outDir, index));
				} else if (!name.startsWith("journal_") && !name.equals("cats.db")) {
					encodeCategory(c, resources);
				}
			}
			if (name.startsWith("z_")) {
				Files.delete(db.toPath());
				db = new File(outDir, name);
				files.put(index, new File(outDir, index));
				titles.put(index, index);
			}
			files.put(name, db);
			titles.put(name, name.equals("cats.db") ? "Categories" : name.equals("resources.db") ? "Resources" : name);
		}
		for (Map.Entry<Integer, String> e : getCategoryNames().entrySet()) {
			titles.replace(e.getKey() + ".db", e.getValue());
		}
		keysum = checksum();
	}

	/** The app's creator id (its R.string.creator_id): legacy files are named z_<category name>_<creator id>. */
	static final String CREATOR_ID = "qnxl";

	/**
	 * A z_<name>.sql holds a legacy category (journals, or records): its table recs(id, title, jcode, issue, message,
	 * html) becomes the DatabaseFile z_<name>_<creator id> (78-byte header, creator id at 64, record count at 76,
	 * 8-byte entries of offset + attributes + unique id), each record zlib-deflated: the id as a big-endian int,
	 * 4 zero bytes, then title, jcode, issue and message zero-terminated, then the html; and its code index
	 * i_<name> (CodeIndex): the records' ids as big-endian ints, in the same order.
	 */
	private static void writeLegacyFile(Connection c, File out, File index) throws SQLException, IOException {
		List<byte[]> recs = new ArrayList<byte[]>();
		ByteArrayOutputStream ids = new ByteArrayOutputStream();
		try (ResultSet rs = c.createStatement().executeQuery("SELECT id, title, jcode, issue, message, html FROM recs ORDER BY rowid")) {
			while (rs.next()) {
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				int id = rs.getInt(1);
				r.write(new byte[]{(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id, 0, 0, 0, 0});
				ids.write(new byte[]{(byte) (id >> 24), (byte) (id >> 16), (byte) (id >> 8), (byte) id});
				for (int i = 2; i <= 5; i++) {
					r.write((rs.getString(i) == null ? "" : rs.getString(i)).getBytes(StandardCharsets.ISO_8859_1));
					r.write(0);
				}
				r.write((rs.getString(6) == null ? "" : rs.getString(6)).getBytes(StandardCharsets.UTF_8));
				recs.add(deflate(r.toByteArray()));
			}
		}
		byte[] header = new byte[78];
		byte[] n = out.getName().getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(n, 0, header, 0, Math.min(31, n.length));
		System.arraycopy("DATA".getBytes(StandardCharsets.ISO_8859_1), 0, header, 60, 4);
		System.arraycopy(CREATOR_ID.getBytes(StandardCharsets.ISO_8859_1), 0, header, 64, 4);
		header[76] = (byte) (recs.size() >> 8);
		header[77] = (byte) recs.size();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(header);
		int offset = 78 + 8 * recs.size();
		for (int i = 0; i < recs.size(); i++) {
			bos.write(new byte[]{(byte) (offset >> 24), (byte) (offset >> 16), (byte) (offset >> 8), (byte) offset,
					0, 0, 0, (byte) (i + 1)});
			offset += recs.get(i).length;
		}
		for (byte[] r : recs) {
			bos.write(r);
		}
		Files.write(out.toPath(), bos.toByteArray());
		Files.write(index.toPath(), ids.toByteArray());
	}

	private static int order(String n) {
		return n.equals("cats.sql") ? 0 : n.equals("resources.sql") ? 1 : 2;
	}

	public Map<String, File> getFiles() {
		return files;
	}

	public String getTitle(String fileName) {
		return titles.get(fileName);
	}

	public String getKeysum() {
		return keysum;
	}

	/** New content on the server: renames a category in cats.db; the keysum changes with it. */
	public synchronized void renameCategory(int catcode, String name) throws IOException, SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + files.get("cats.db").getPath());
				PreparedStatement ps = c.prepareStatement("UPDATE cats SET name = ? WHERE catcode = ?")) {
			ps.setString(1, name);
			ps.setInt(2, catcode);
			ps.executeUpdate();
		}
		titles.put(catcode + ".db", name);
		keysum = checksum();
	}

	/** The journals (id -> title) that the source of the journal category z_<category>.sql holds; null if none. */
	public synchronized Map<Integer, String> getJournals(String category) throws IOException, SQLException {
		if (!files.containsKey("z_" + category + "_" + CREATOR_ID)) {
			return null;
		}
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		try (Connection c = journalSource(category); ResultSet rs = c.createStatement().executeQuery("SELECT id, title FROM recs ORDER BY rowid")) {
			while (rs.next()) {
				m.put(rs.getInt(1), rs.getString(2));
			}
		}
		return m;
	}

	/** The decks (id -> title) of the FCD resource as built. */
	public synchronized Map<Integer, String> getDecks() throws SQLException, JSONException {
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		JSONArray all = new JSONArray(allDecks());
		for (int i = 0; i < all.length(); i++) {
			m.put(all.getJSONObject(i).getInt("id"), all.getJSONObject(i).getString("title"));
		}
		return m;
	}

	/** Whether this content has the journal (or the deck) with this id. */
	public synchronized boolean has(boolean deck, int id) {
		return !(deck ? decksOff : journalsOff).contains(id);
	}

	/** Puts the journal back into z_<category>_<creator id>, or takes it off; the keysum changes with it. */
	public synchronized void setJournal(String category, int id, boolean on) throws IOException, SQLException {
		if (on ? journalsOff.remove(id) : journalsOff.add(id)) {
			try (Connection c = journalSource(category); PreparedStatement ps = c.prepareStatement("DELETE FROM recs WHERE id = ?")) {
				for (int off : journalsOff) {
					ps.setInt(1, off);
					ps.executeUpdate();
				}
				writeLegacyFile(c, files.get("z_" + category + "_" + CREATOR_ID), files.get("i_" + category));
			}
			keysum = checksum();
		}
	}

	/** Puts the deck back into the FCD resource, or takes it off; the keysum changes with it. */
	public synchronized void setDeck(int id, boolean on) throws IOException, SQLException, JSONException {
		JSONArray all = new JSONArray(allDecks()), kept = new JSONArray();
		if (on ? decksOff.remove(id) : decksOff.add(id)) {
			for (int i = 0; i < all.length(); i++) {
				if (!decksOff.contains(all.getJSONObject(i).getInt("id"))) {
					kept.put(all.getJSONObject(i));
				}
			}
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + files.get("resources.db").getPath());
					PreparedStatement ps = c.prepareStatement("UPDATE resources SET blob = ? WHERE type = 'FCD'")) {
				ps.setString(1, kept.toString());
				ps.executeUpdate();
			}
			keysum = checksum();
		}
	}

	/** The records of z_<category>.sql, in a database in memory. */
	private Connection journalSource(String category) throws IOException, SQLException {
		Connection c = DriverManager.getConnection("jdbc:sqlite::memory:");
		runScript(c, new String(Files.readAllBytes(new File(sqlDir, "z_" + category + ".sql").toPath()), StandardCharsets.UTF_8));
		return c;
	}

	private String allDecks() throws SQLException {
		if (allDecks == null) {
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + files.get("resources.db").getPath());
					ResultSet rs = c.createStatement().executeQuery("SELECT blob FROM resources WHERE type = 'FCD'")) {
				allDecks = rs.next() ? rs.getString(1) : "[]";
			}
		}
		return allDecks;
	}

	/** New content on the server: the category's DB gets a record (id, title) with the text of its first record. */
	public synchronized void addRecord(int catcode, int id, String title) throws IOException, SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + files.get(catcode + ".db").getPath());
				PreparedStatement ps = c.prepareStatement("INSERT INTO ct SELECT ?, ?, data, type, jheads, heading FROM ct LIMIT 1")) {
			ps.setString(1, "" + id);
			ps.setString(2, title);
			ps.executeUpdate();
		}
		keysum = checksum();
	}

	/** The category names by catcode, from cats.db. */
	public Map<Integer, String> getCategoryNames() throws SQLException {
		Map<Integer, String> m = new LinkedHashMap<Integer, String>();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + files.get("cats.db").getPath());
				ResultSet rs = c.createStatement().executeQuery("SELECT name, catcode FROM cats")) {
			while (rs.next()) {
				m.put(rs.getInt(2), rs.getString(1));
			}
		}
		return m;
	}

	/** Runs each ';'-terminated statement; quotes are respected, "--" comment lines are skipped. */
	static void runScript(Connection c, String script) throws SQLException {
		StringBuilder stmt = new StringBuilder();
		boolean quoted = false;
		for (String line : script.split("\n", -1)) {
			if (!quoted && line.trim().startsWith("--")) {
				continue;
			}
			for (char ch : (line + "\n").toCharArray()) {
				if (ch == '\'') {
					quoted = !quoted;
				}
				if (ch == ';' && !quoted) {
					try (Statement s = c.createStatement()) {
						s.executeUpdate(stmt.toString());
					}
					stmt.setLength(0);
				} else {
					stmt.append(ch);
				}
			}
		}
		if (stmt.toString().trim().length() > 0) {
			throw new SQLException("unterminated statement: " + stmt);
		}
	}

	private static void packBundles(Connection c) throws SQLException, IOException {
		try (Statement s = c.createStatement()) {
			s.executeUpdate("DELETE FROM resources WHERE id = 2");
		}
		List<Integer> ids = new ArrayList<Integer>();
		try (ResultSet rs = c.createStatement().executeQuery("SELECT DISTINCT bundle_id FROM bundle_files")) {
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		}
		for (int id : ids) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (ZipOutputStream zos = new ZipOutputStream(bos);
					PreparedStatement ps = c.prepareStatement("SELECT name, data FROM bundle_files WHERE bundle_id = ?")) {
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					zos.putNextEntry(new ZipEntry(rs.getString(1)));
					zos.write(rs.getBytes(2));
					zos.closeEntry();
				}
			}
			try (PreparedStatement ps = c.prepareStatement("UPDATE resources SET blob = ? WHERE id = ?")) {
				ps.setBytes(1, bos.toByteArray());
				ps.setInt(2, id);
				ps.executeUpdate();
			}
		}
		try (Statement s = c.createStatement()) {
			s.executeUpdate("DROP TABLE bundle_files");
			s.executeUpdate("VACUUM");
		}
	}

	private static String pt(Connection c, String name) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT value FROM pt WHERE name = ?")) {
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private static void encodeCategory(Connection c, File resources) throws SQLException {
		byte[] mask = new byte[Integer.parseInt(pt(c, "len"))];
		try (Connection r = DriverManager.getConnection("jdbc:sqlite:" + resources.getPath());
				PreparedStatement ps = r.prepareStatement("SELECT blob FROM resources WHERE id = ?")) {
			ps.setInt(1, Integer.parseInt(pt(c, "rid")));
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				throw new SQLException("mask resource " + pt(c, "rid") + " missing");
			}
			byte[] b = rs.getBytes(1);
			System.arraycopy(b, 0, mask, 0, Math.min(b.length, mask.length));
		}
		boolean hasDocs;
		try (ResultSet rs = c.createStatement().executeQuery(
				"SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'docs'")) {
			hasDocs = rs.next();
		}
		c.setAutoCommit(false);
		try (ResultSet rs = c.createStatement().executeQuery("SELECT rowid, name, title, data, jheads, heading FROM ct");
				PreparedStatement upd = c.prepareStatement("UPDATE ct SET data = ?, jheads = ?, heading = ? WHERE rowid = ?");
				PreparedStatement doc = c.prepareStatement(hasDocs ? "INSERT INTO docs (docid, content, title, wordcount) VALUES (?, ?, ?, ?)"
						: "SELECT 1")) {
			while (rs.next()) {
				String html = rs.getString(4);
				byte[] data = deflate(html);
				for (int i = 0; i < Math.min(mask.length, data.length); i++) {
					data[i] ^= mask[i];
				}
				upd.setBytes(1, data);
				upd.setBytes(2, rs.getString(5) == null ? null : deflate(rs.getString(5)));
				upd.setBytes(3, rs.getString(6) == null ? null : deflate(rs.getString(6)));
				upd.setLong(4, rs.getLong(1));
				upd.executeUpdate();
				if (hasDocs) {
					String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
					doc.setInt(1, Integer.parseInt(rs.getString(2)));
					doc.setString(2, text);
					doc.setString(3, rs.getString(3));
					doc.setString(4, "" + text.split(" ").length);
					doc.executeUpdate();
				}
			}
		}
		c.commit();
		c.setAutoCommit(true);
	}

	static byte[] deflate(String s) {
		return deflate(s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] deflate(byte[] in) {
		Deflater d = new Deflater();
		d.setInput(in);
		d.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			bos.write(buf, 0, d.deflate(buf));
		}
		d.end();
		return bos.toByteArray();
	}

	/** SHA-1 (hex) over the content: each file's name and its rows' text, so it is stable across rebuilds. */
	private String checksum() throws IOException, SQLException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			for (Map.Entry<String, File> e : files.entrySet()) {
				md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
				if (!e.getKey().endsWith(".db")) {
					md.update(Files.readAllBytes(e.getValue().toPath()));
					continue;
				}
				try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + e.getValue().getPath());
						ResultSet t = c.createStatement().executeQuery(
								"SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'docs%' ORDER BY name")) {
					List<String> tables = new ArrayList<String>();
					while (t.next()) {
						tables.add(t.getString(1));
					}
					for (String table : tables) {
						try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM \"" + table + "\" ORDER BY rowid")) {
							int n = rs.getMetaData().getColumnCount();
							while (rs.next()) {
								for (int i = 1; i <= n; i++) {
									byte[] b = rs.getBytes(i);
									md.update(b == null ? new byte[]{0} : b);
								}
							}
						}
					}
				}
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
