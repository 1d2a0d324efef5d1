// Server stand-in: a small HTTPS replacement for the app's account and content server, serving the calls the
// app makes from its own sample data (stubs/server/sample). It makes no licence key and ships no DRM resource.
package com.quanetix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

/**
 * Use: {@code StubServer s = new StubServer(); String baseUrl = s.start(0); ... s.stop();}
 * The base URL (https) ends with '/', as the app's base_url setting does. Routes: see handle() and README.
 */
public class StubServer {

	static class Account {
		String key, username, password, email, contentSet, status;
		/** Favorites and notes by id, and the change log the clients catch up from. */
		final Map<String, JSONObject> favorites = new LinkedHashMap<String, JSONObject>(), notes = new LinkedHashMap<String, JSONObject>();
		final List<Object[]> changes = new ArrayList<Object[]>();   // {seq, kind "fav"/"unfav"/"note"/"unnote", JSONObject, id}
		final Map<String, Integer> clientSeq = new HashMap<String, Integer>();
		final Map<String, Integer> reads = new HashMap<String, Integer>();   // records read per category name (apis/stats)
		int seq = 0;
	}

	private final File sampleDir = new File("stubs/server/sample");
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Each account's own copy of its content set, by customer key: the journals and decks pages change it. */
	private final Map<String, ContentBuilder> contentSets = new HashMap<String, ContentBuilder>();
	private final Map<Integer, String[]> citations = new LinkedHashMap<Integer, String[]>();
	private final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private final java.util.Set<String> nonces = java.util.concurrent.ConcurrentHashMap.newKeySet();
	private volatile boolean noPreviewPage;
	private HttpServer server;
	private ExecutorService executor;
	private File buildDir;

	/**
	 * Builds each account's copy of its sample content and listens on 127.0.0.1:port (0 = any free port); returns the
	 * base URL, to which the content's links to the server (BASE_URL/) then point.
	 */
	public synchronized String start(int port) throws IOException {
		loadAccounts();
		loadCitations();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);   // bound first: the content names its base URL
		try {
			// the default context holds the key that javax.net.ssl.keyStore names (the pom sets it)
			https.setHttpsConfigurator(new HttpsConfigurator(javax.net.ssl.SSLContext.getDefault()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		server = https;
		buildDir = Files.createTempDirectory("stubserver").toFile();
		try {
			for (Account a : accounts.values()) {
				contentSets.put(a.key, new ContentBuilder(new File(sampleDir, "content/" + a.contentSet), new File(buildDir, a.key),
						getBaseUrl()));
			}
		} catch (java.sql.SQLException e) {
			throw new IOException("building the sample content: " + e, e);
		}
		server.createContext("/", this::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return getBaseUrl();
	}

	public String getBaseUrl() {
		return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			deleteTree(buildDir);
		}
	}

	/** From now on the download of this content file fails (404), as a broken connection would. */
	public void failDownloadOf(String fileName) {
		failing.add(fileName);
	}

	/** From now on the in-app actions name no preview page (empty preview_url). */
	public void offerNoPreviewPage() {
		noPreviewPage = true;
	}

	/** The keysum of the account's content. */
	public String getKeysum(String customerKey) {
		return contentSets.get(customerKey).getKeysum();
	}

	/** The records read per category name that the account's app has sent (apis/stats). */
	public Map<String, Integer> getReadCounts(String customerKey) {
		Account a = accounts.get(customerKey);
		synchronized (a) {
			return new HashMap<String, Integer>(a.reads);
		}
	}

	/** Whether this server handed out the purchase nonce. */
	public boolean handedOutNonce(String nonce) {
		return nonces.contains(nonce);
	}

	/** Puts new content on the server for the account with this key: a category gets a new name. */
	public void renameCategory(String customerKey, int catcode, String name) throws IOException {
		try {
			contentSets.get(customerKey).renameCategory(catcode, name);
		} catch (java.sql.SQLException e) {
			throw new IOException(e);
		}
	}

	/** Puts new content on the server for the account with this key: a category gets a new record. */
	public void addRecord(String customerKey, int catcode, int id, String title) throws IOException {
		try {
			contentSets.get(customerKey).addRecord(catcode, id, title);
		} catch (java.sql.SQLException e) {
			throw new IOException(e);
		}
	}

	// ---------------------------------------------------------------- data

	private List<String> lines(String name) throws IOException {
		List<String> out = new ArrayList<String>();
		for (String l : Files.readAllLines(new File(sampleDir, name).toPath(), StandardCharsets.UTF_8)) {
			if (l.trim().length() > 0 && !l.startsWith("#")) {
				out.add(l);
			}
		}
		return out;
	}

	private void loadAccounts() throws IOException {
		for (String l : lines("accounts.txt")) {
			String[] f = l.split("\\|", -1);
			Account a = new Account();
			a.key = f[0];
			a.username = f[1];
			a.password = f[2];
			a.email = f[3];
			a.contentSet = f[4];
			a.status = f[5];
			accounts.put(a.key, a);
		}
	}

	private void loadCitations() throws IOException {
		for (String l : lines("citations.txt")) {
			String[] f = l.split("\\|", -1);
			citations.put(Integer.parseInt(f[0]), f);
		}
	}

	private Account find(Map<String, String> p) {
		String ck = p.get("ck");
		if (ck != null) {
			return accounts.get(ck.trim());
		}
		for (Account a : accounts.values()) {
			if (p.containsKey("un") && a.username.equalsIgnoreCase(p.get("un")) && a.password.equals(p.get("pw"))) {
				return a;
			}
			if (!p.containsKey("un") && p.containsKey("em") && a.email.equalsIgnoreCase(p.get("em").trim())) {
				return a;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/apis/medline/") || path.startsWith("/medline/")) {
				medline(ex, path.substring(path.indexOf("medline/") + "medline/".length()), p);
				return;
			}
			if (path.startsWith("/media/")) {
				media(ex, path.substring("/media/".length()));
				return;
			}
			switch (path) {
				case "/apis/keysum": keysum(ex, p); break;
				case "/apis/appinit": appinit(ex, p); break;
				case "/apis/content": content(ex, p); break;
				case "/apis/accountinfo": accountinfo(ex, p); break;
				case "/apis/stats": stats(ex, p); break;
				case "/apis": case "/apis/": apis(ex, p); break;
				case "/apis/in_app_action": send(ex, 200, "application/json", String.join("\n", lines("in_app_actions.txt"))
						.replace("BASE_URL/apis/preview?from=app", noPreviewPage ? "" : "BASE_URL/apis/preview?from=app").replace("BASE_URL/", getBaseUrl())); break;
				case "/apis/preview": page(ex, "Preview", "<p>A sample of the library served by the test server.</p><p><a href=\"iap://buy\">Buy</a></p>"); break;
				case "/apis/catalog": page(ex, "Catalog", "<p><a href=\"" + getBaseUrl() + "apis/preview\">Sample library</a></p>"); break;
				case "/apis/jop": json(ex, new JSONObject().put("status", "0").put("message", "This server hands out no preview keys.")); break;
				case "/apis/google_in_app_purchase_service":
					if ("true".equals(p.get("gn"))) { // a fresh nonce, which the app puts in the purchase's payload
						String nonce = java.util.UUID.randomUUID().toString();
						nonces.add(nonce);
						send(ex, 200, "text/plain", nonce);
						break;
					}
					json(ex, new JSONObject().put("status", 0).put("message", "This server handles no purchases.")); break;
				case "/apis/mobile": mobile(ex, p); break;
				case "/apis/journals": case "/apis/decks": journalsOrDecks(ex, p, path.endsWith("decks")); break;
				case "/messages/transmissions": messages(ex, p); break;
				case "/support/android": case "/apis/app_feedback": case "/apis/about_unbound":
					page(ex, path.substring(path.lastIndexOf('/') + 1).replace('_', ' '),
							"<p>This page is served by the test server. App: " + esc(p.getOrDefault("appIdStr", "")) + "</p>");
					break;
				default: send(ex, 404, "text/plain", "not found: " + path);
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void parse(String s, Map<String, String> p) {
		if (s == null || s.length() == 0) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			p.put(decode(k), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n = is.read(buf); n > 0; n = is.read(buf)) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, Object o) throws IOException, JSONException {
		send(ex, 200, "application/json", o.toString());
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html", "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) +
				"</h1>" + body + "</body></html>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- account and content

	/** keysum?ck=&pl= : the checksum of the account's content, as plain text; 404 for an unknown key. */
	private void keysum(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		if (a == null) {
			send(ex, 404, "text/plain", "unknown customer key");
		} else {
			send(ex, 200, "text/plain", contentSets.get(a.key).getKeysum());
		}
	}

	/**
	 * appinit (POST or GET): ck, or un+pw, or em (registration). Answers {status:1, customer_key, email,
	 * username, keysum, files:[{name,title}]} or {status:0, message}.
	 */
	private void appinit(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		JSONObject o = new JSONObject();
		if (a == null) {
			o.put("status", 0).put("message", p.containsKey("un") ? "The user name or password is not correct." :
					p.containsKey("ck") ? "The customer key is not valid." :
					p.containsKey("em") ? "No account is registered for this e-mail address." : "No account was given.");
		} else if (!"active".equals(a.status)) {
			o.put("status", 0).put("message", "This account is not active.");
		} else {
			if (p.containsKey("em") && p.containsKey("ck") && p.get("em").length() > 0) {
				a.email = p.get("em").trim();
			}
			ContentBuilder cb = contentSets.get(a.key);
			JSONArray files = new JSONArray();
			for (String name : cb.getFiles().keySet()) {
				files.put(new JSONObject().put("name", name).put("title", cb.getTitle(name)));
			}
			o.put("status", 1).put("customer_key", a.key).put("email", a.email).put("username", a.username)
					.put("keysum", cb.getKeysum()).put("files", files);
		}
		json(ex, o);
	}

	/** content?ck=&f= : one of the account's files, as "<length>|" followed by the bytes. */
	private void content(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		File f = a == null || !"active".equals(a.status) || failing.contains(p.get("f")) ? null : contentSets.get(a.key).getFiles().get(p.get("f"));
		if (f == null) {
			send(ex, 404, "text/plain", "no such file");
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		byte[] head = (data.length + "|").getBytes(StandardCharsets.US_ASCII);
		byte[] body = new byte[head.length + data.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(data, 0, body, head.length, data.length);
		send(ex, 200, "application/octet-stream", body);
	}

	private void accountinfo(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		json(ex, a == null ? new JSONObject().put("status", 0) : new JSONObject().put("status", 1)
				.put("account_info", new JSONObject().put("email", a.email).put("username", a.username)));
	}

	/** POST stats: ck, cid, pl, nao, tab, counts = JSON {category name: records read}, added to the account's counts. */
	private void stats(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		if (a == null) {
			json(ex, new JSONObject().put("status", 0).put("message", "unknown customer key"));
			return;
		}
		JSONObject counts = new JSONObject(p.getOrDefault("counts", "{}"));
		synchronized (a) {
			for (java.util.Iterator<String> it = counts.keys(); it.hasNext(); ) {
				String cat = it.next();
				a.reads.merge(cat, counts.getInt(cat), Integer::sum);
			}
		}
		json(ex, new JSONObject().put("status", 1));
	}

	private void mobile(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		if (a == null) {
			page(ex, "Account", "<p>Unknown customer key.</p>");
			return;
		}
		StringBuilder sb = new StringBuilder("<p>" + esc(a.username) + " &lt;" + esc(a.email) + "&gt;, " + esc(a.status) + "</p><ul>");
		ContentBuilder cb = contentSets.get(a.key);
		for (String name : cb.getFiles().keySet()) {
			sb.append("<li>").append(esc(cb.getTitle(name))).append("</li>");
		}
		page(ex, "Account", sb.append("</ul>").toString());
	}

	/**
	 * apis/journals?cat=&ck= (the journals of the journal category cat) and apis/decks?ck= : the page that adds or
	 * removes the account's journals or decks. A link's add= or remove= changes the account's content, and so its
	 * keysum, which the app's sync check then downloads; Done (ubapp:close) ends the page in the app.
	 */
	private void journalsOrDecks(HttpExchange ex, Map<String, String> p, boolean decks) throws IOException, JSONException {
		Account a = find(p);
		String title = decks ? "Decks" : "Journals", cat = p.getOrDefault("cat", ""), id = p.getOrDefault("add", p.get("remove"));
		try {
			ContentBuilder cb = a == null ? null : contentSets.get(a.key);
			Map<Integer, String> all = cb == null ? null : decks ? cb.getDecks() : cb.getJournals(cat);
			if (all == null) {
				page(ex, title, "<p>Unknown customer key or category.</p>");
				return;
			}
			if (id != null && decks) {
				cb.setDeck(Integer.parseInt(id), p.containsKey("add"));
			} else if (id != null) {
				cb.setJournal(cat, Integer.parseInt(id), p.containsKey("add"));
			}
			String self = getBaseUrl() + "apis/" + (decks ? "decks?" : "journals?cat=" + URLEncoder.encode(cat, "UTF-8") + "&")
					+ "ck=" + URLEncoder.encode(a.key, "UTF-8");
			StringBuilder sb = new StringBuilder("<ul>");
			for (Map.Entry<Integer, String> e : all.entrySet()) {
				boolean has = cb.has(decks, e.getKey());
				sb.append("<li><a href=\"").append(self).append(has ? "&remove=" : "&add=").append(e.getKey()).append("\">")
						.append(has ? "Remove " : "Add ").append(esc(e.getValue())).append("</a></li>");
			}
			page(ex, title, sb.append("</ul><p><a href=\"ubapp:close\">Done</a></p>").toString());
		} catch (java.sql.SQLException e) {
			throw new IOException(e);
		}
	}

	/** messages/transmissions?id=<ck>&cid=&pl=&lg= : the account's messages as a page. */
	private void messages(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		StringBuilder sb = new StringBuilder("<ul>");
		for (String l : lines("messages.txt")) {
			String[] f = l.split("\\|", 3);
			if (f[0].equals("*") || f[0].equals(p.get("id"))) {
				sb.append("<li><b>").append(esc(f[1])).append("</b> ").append(esc(f[2])).append("</li>");
			}
		}
		page(ex, "Messages", sb.append("</ul>").toString());
	}

	/** media/<name> : a media file that records link to, from sample/media (small placeholders). */
	private void media(HttpExchange ex, String name) throws IOException {
		File f = new File(sampleDir, "media/" + name);
		if (name.contains("/") || !f.isFile()) {
			send(ex, 404, "text/plain", "no such media");
		} else {
			send(ex, 200, name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4", Files.readAllBytes(f.toPath()));
		}
	}

	// ---------------------------------------------------------------- favorites and notes

	/** POST apis: cmd=favapi | notesapi (ck, clid, subcmd=sync, [initial=true], changes); keepapi is taken, not kept. */
	private void apis(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		Account a = find(p);
		if (a == null) {
			json(ex, new JSONObject().put("status", 0).put("message", "unknown customer key"));
			return;
		}
		String cmd = p.getOrDefault("cmd", "");
		JSONObject out = new JSONObject().put("status", 1);
		synchronized (a) {
			if (cmd.equals("favapi") || cmd.equals("notesapi")) {
				boolean fav = cmd.equals("favapi");
				String add = fav ? "fav" : "note", item = fav ? "favorite" : "note";
				Map<String, JSONObject> all = fav ? a.favorites : a.notes;
				for (String kind : new String[]{"un" + add, add}) {
					for (String v : values(p, kind)) {
						JSONObject o = fav ? parseTumbler(v, a) : parseNote(v);
						String k = fav ? o.getString("type") + "-" + o.getInt("code") : noteKey(o);
						if (kind.equals(add)) {
							all.put(k, o);
						} else {
							all.remove(k);
						}
						a.changes.add(new Object[]{++a.seq, kind, o, k});
					}
				}
				JSONArray[] ch = catchUp(a, p, add, "un" + add, all);
				out.put(item + "s_sync", new JSONObject()
						.put("un" + item + "s", new JSONObject().put(item, ch[1]))
						.put(item + "s", new JSONObject().put(item, ch[0])));
			}
		}
		json(ex, out);
	}

	/** The values of a kind of change: the form carries one field for each, named kind, kind0, kind1, ... */
	private static List<String> values(Map<String, String> p, String kind) {
		List<String> out = new ArrayList<String>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (e.getKey().matches(kind + "\\d*")) {
				out.add(e.getValue());
			}
		}
		return out;
	}

	/** What the client (clid) has not seen: everything on an initial sync, else the changes since its last one. */
	private static JSONArray[] catchUp(Account a, Map<String, String> p, String add, String remove, Map<String, JSONObject> all) throws JSONException {
		String clid = add + p.getOrDefault("clid", "");   // a client catches up on favorites and notes apart
		int since = "true".equals(p.get("initial")) ? -1 : a.clientSeq.getOrDefault(clid, 0);
		JSONArray added = new JSONArray(), removed = new JSONArray();
		if (since < 0) {
			for (JSONObject o : all.values()) {
				added.put(o);
			}
		} else {
			// the net result of the changes since: an item changed since then is added if it is there now, else removed
			Map<String, JSONObject> changed = new LinkedHashMap<String, JSONObject>();
			for (Object[] c : a.changes) {
				if ((Integer) c[0] > since && (c[1].equals(add) || c[1].equals(remove))) {
					changed.put((String) c[3], (JSONObject) c[2]);
				}
			}
			for (Map.Entry<String, JSONObject> e : changed.entrySet()) {
				if (all.containsKey(e.getKey())) {
					added.put(all.get(e.getKey()));
				} else {
					removed.put(e.getValue());
				}
			}
		}
		a.clientSeq.put(clid, a.seq);
		return new JSONArray[]{added, removed};
	}

	/** "FTD-<catcode>-<code>-0-all|<date>|<title>", "MLU-364-<pmid>|<date>" (the date and title are optional). */
	private JSONObject parseTumbler(String t, Account a) throws JSONException {
		String[] parts = t.split("\\|", 3);
		String[] f = parts[0].split("-");
		JSONObject o = new JSONObject().put("type", f[0]);
		int code = Integer.parseInt(f[0].equals("FTD") ? f[2] : f[f.length - 1]);
		o.put("code", code).put("date", parts.length > 1 ? parts[1] : now());
		if (f[0].equals("FTD")) {
			String catName = "";
			try {
				catName = contentSets.get(a.key).getCategoryNames().getOrDefault(Integer.parseInt(f[1]), "");
			} catch (java.sql.SQLException e) {
			}
			o.put("catname", catName);
		}
		String[] cit = citations.get(code);
		o.put("title", parts.length > 2 ? parts[2] : cit != null && f[0].equals("MLU") ? cit[1] : "");
		return o;
	}

	/** "TYPE^catcode^code^startLocation^length^color^text|date". */
	private static JSONObject parseNote(String id) throws JSONException {
		int bar = id.lastIndexOf('|');
		String date = bar < 0 ? now() : id.substring(bar + 1);
		String[] f = (bar < 0 ? id : id.substring(0, bar)).split("\\^", 7);
		return new JSONObject().put("type", f[0]).put("catcode", Integer.parseInt(f[1])).put("code", Integer.parseInt(f[2]))
				.put("startLocation", f[3]).put("length", Integer.parseInt(f[4])).put("highlightColor", f[5])
				.put("note", f.length > 6 ? f[6] : "").put("date", date);
	}

	private static String noteKey(JSONObject n) throws JSONException {
		return n.get("type") + "^" + n.get("catcode") + "^" + n.get("code") + "^" + n.get("startLocation");
	}

	private static String now() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	// ---------------------------------------------------------------- MEDLINE

	/**
	 * medline/appcitation/<pmid>, medline/ebm/record/<pmid>/full_citation (HTML), medline/citation/<pmid> (JSON),
	 * medline/search?q=&st= (JSON {status, count, results:[{pmid,title,source}]}, matching every word of q).
	 */
	private void medline(HttpExchange ex, String rest, Map<String, String> p) throws IOException, JSONException {
		if (rest.equals("search")) {
			String[] words = p.getOrDefault("q", "").toLowerCase(Locale.US).trim().split("\\s+");
			JSONArray arr = new JSONArray();
			for (String[] c : citations.values()) {
				String all = String.join(" ", c).toLowerCase(Locale.US);
				boolean ok = words.length > 0 && words[0].length() > 0;
				for (String w : words) {
					ok &= all.contains(w);
				}
				if (ok) {
					arr.put(citationJson(c));
				}
			}
			json(ex, new JSONObject().put("status", 1).put("count", arr.length()).put("results", arr));
			return;
		}
		String[] seg = rest.split("/");
		String[] c = null;
		try {
			c = citations.get(Integer.parseInt(seg[0].equals("ebm") && seg.length > 2 ? seg[2] : seg.length > 1 ? seg[1] : ""));
		} catch (NumberFormatException e) {
		}
		if (c == null) {
			send(ex, 404, "text/plain", "no such citation");
		} else if (seg[0].equals("citation")) {
			json(ex, citationJson(c));
		} else {
			page(ex, c[1], "<p>" + esc(c[2]) + ". <i>" + esc(c[3]) + "</i> " + esc(c[4]) + ". PMID: " + c[0] + "</p>" +
					(rest.endsWith("full_citation") ? "<p>" + esc(c[5]) + "</p>" : ""));
		}
	}

	private static JSONObject citationJson(String[] c) throws JSONException {
		return new JSONObject().put("status", 1).put("pmid", Integer.parseInt(c[0])).put("title", c[1])
				.put("authors", c[2]).put("source", c[3] + ", " + c[4]).put("abstract", c[5]);
	}

	private static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		f.delete();
	}
}
