package engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Word search: suggestions, look-ups in the user's dictionaries and notebooks and in the cloud
 * catalogue, entry pages and sounds, shares, corrections, entry comments, and adding entries to
 * notebooks.
 */
final class Search {
	static final int SUGGEST = 79, DEFAULT_BOOK = 411, ENTRY_COMMENT = 1025, ENTRY_COMMENTS = 1026,
			CHECKLOCALDATA = 2011, NETQUERYDATA = 2012, CONTENT_URL = 2013, ERRORCORRECTION = 2015,
			CREATESHARE = 2018, ADD_TO_BOOK = 2022;

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		synchronized (Engine.class) {
			switch (opt) {
			case SUGGEST: return suggest(q.getString("key", ""), q.getInt("limit", 20));
			case CHECKLOCALDATA: return lookup(q, false);
			case NETQUERYDATA: return q.getInt("type", 1) == 3 ? null : lookup(q, true);
			case CONTENT_URL: return contentUrl(q);
			case CREATESHARE: return share(q);
			case ERRORCORRECTION: return correct(q);
			case ENTRY_COMMENTS: return comments(q);
			case ENTRY_COMMENT: return comment(q);
			case DEFAULT_BOOK: return defaultBook(q.getString("dict_id"));
			case ADD_TO_BOOK: return add(q);
			default: return null;
			}
		}
	}

	private static boolean guest() {
		String user = Engine.root().getString("user");
		return user == null || user.isEmpty();
	}

	private static List<BasicBSONObject> list(Object o) {
		List<BasicBSONObject> l = new ArrayList<BasicBSONObject>();
		if (o != null)
			for (Object e : (List<?>) o)
				l.add((BasicBSONObject) e);
		return l;
	}

	private static List<BasicBSONObject> dicts(boolean cloud) {
		List<BasicBSONObject> l = new ArrayList<BasicBSONObject>();
		BasicBSONObject mine = Engine.store(Engine.me(), "dicts");
		for (String id : mine.keySet())
			if (!cloud)
				l.add((BasicBSONObject) mine.get(id));
		if (!cloud)
			return Comments.searchDicts(l);
		if (cloud)
			for (BasicBSONObject d : list(Catalogue.DICTS))
				if (d.getInt("pricetype") == 0 || mine.containsField(d.getString("id")))
					l.add(d);
		return l;
	}

	private static BasicBSONObject dict(String id) {
		BasicBSONObject d = (BasicBSONObject) Engine.store(Engine.me(), "dicts").get(id);
		return d != null ? d : id == null ? null : Catalogue.dict(id);
	}

	/** The entry of a dictionary with this headword (or item id), or null. */
	private static BasicBSONObject entry(String dictId, String key) {
		BasicBSONObject d = dict(dictId);
		if (d != null && key != null)
			for (BasicBSONObject e : list(d.get("entries")))
				if (key.equalsIgnoreCase(e.getString("name")) || key.equals(e.getString("item_id")))
					return e;
		return null;
	}

	private static BasicBSONObject note(String bookId, String key) {
		BasicBSONObject b = bookId == null ? null : (BasicBSONObject) Engine.store(Engine.me(), "books").get(bookId);
		if (b != null && key != null)
			for (BasicBSONObject n : list(b.get("entries")))
				if (key.equals(n.getString("name")) || key.equals(n.getString("item_id")))
					return n;
		return null;
	}

	/** 0 no match, 1 contains, 2 prefix, 3 exact. */
	private static int match(String name, String key) {
		String n = name.toLowerCase(), k = key.toLowerCase();
		return n.equals(k) ? 3 : n.startsWith(k) ? 2 : n.contains(k) ? 1 : 0;
	}

	private static BasicBSONObject suggest(String key, int limit) {
		BasicBSONList words = new BasicBSONList();
		for (BasicBSONObject d : dicts(false))
			for (BasicBSONObject e : list(d.get("entries")))
				if (words.size() < limit && key.length() > 0 && match(e.getString("name"), key) >= 2
						&& !words.contains(e.getString("name")))
					words.add(e.getString("name"));
		return Engine.ok(1).append("list", words);
	}

	/** The entry's page under pages/<dict_id>/<item_id>.html, made on first use. */
	static String page(String dictId, String itemId, String name, String desc) throws Exception {
		File f = new File(Engine.dataDir(), "pages/" + dictId + "/" + itemId + ".html");
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), ("<html><head><meta charset=\"utf-8\"></head><body><h2>" + esc(name) + "</h2><p>"
					+ (desc == null ? "" : desc) + "</p><p><a href=\"javascript:remword.Prev()\">&lt;</a> "
					+ "<a href=\"javascript:remword.play()\">&#9835;</a> <a href=\"javascript:remword.AddNotes()\">+</a> "
					+ "<a href=\"javascript:remword.Next()\">&gt;</a> <a href=\"javascript:remword.OpenFS()\">&#9974;</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		return Http.url(f);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;");
	}

	/** The entry's own sound (dataDir()/audio/<word>.mp3, silent frames), on the cloud for the words of the catalogue's voice packs; null when none. */
	private static String sound(String word) throws Exception {
		File f = new File(Engine.dataDir(), "audio/" + word + ".mp3");
		for (BasicBSONObject v : list(Catalogue.VOICES))
			if (!f.isFile() && ((List<?>) v.get("words")).contains(word)) {
				byte[] mp3 = new byte[417 * 12];
				for (int i = 0; i < mp3.length; i += 417)
					System.arraycopy(new byte[] { -1, -5, -112, -64 }, 0, mp3, i, 4);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), mp3);
			}
		return f.isFile() ? Http.url(f).replace(" ", "%20") : null;
	}

	private static BasicBSONObject item(String dictId, BasicBSONObject e, boolean online) throws Exception {
		BasicBSONObject it = new BasicBSONObject("name", e.getString("name"));
		if (e.getString("desc") != null)
			it.append("desc", e.getString("desc"));
		it.append("content_url", page(dictId, e.getString("item_id"), e.getString("name"), e.getString("desc")));
		String mp3 = sound(e.getString("name"));
		if (mp3 != null)
			it.append("mp3url", mp3);
		if (online)
			it.append("online", 1);
		return it;
	}

	/**
	 * CHECKLOCALDATA (type 1 dictionaries, 2 notebooks, 4 first hit) and NETQUERYDATA (type 1 the
	 * free cloud dictionaries, 5 first hit): groups of matching entries, exact ones first; skip and
	 * limit page the groups, goon 1 = more pages (ok 2 then, ok 1 when complete).
	 */
	private static BasicBSONObject lookup(BasicBSONObject q, boolean cloud) throws Exception {
		String key = q.getString("key", "").trim();
		int type = q.getInt("type", 1), skip = q.getInt("skip", 0), limit = q.getInt("limit", 10);
		BasicBSONList groups = new BasicBSONList();
		if (type == 2) {
			BasicBSONObject books = Engine.store(Engine.me(), "books");
			for (String id : books.keySet()) {
				BasicBSONObject b = (BasicBSONObject) books.get(id);
				BasicBSONList items = new BasicBSONList();
				for (BasicBSONObject n : list(b.get("entries")))
					if (key.length() > 0 && match(n.getString("name"), key) > 0) {
						BasicBSONObject it = new BasicBSONObject("name", n.getString("name"));
						if (n.getString("desc") != null)
							it.append("desc", n.getString("desc"));
						String did = n.getString("dict_id", "");
						items.add(it.append("content_url", page(did.isEmpty() ? "notes" : did, n.getString("item_id"),
								n.getString("name"), n.getString("desc"))).append("did", did).append("bid", id)
								.append("voice", n.getInt("voice", 0)));
					}
				if (!items.isEmpty())
					groups.add(new BasicBSONObject("name", b.getString("name")).append("items", items));
			}
		} else {
			for (BasicBSONObject d : dicts(cloud)) {
				List<BasicBSONObject> hits = new ArrayList<BasicBSONObject>();
				for (BasicBSONObject e : list(d.get("entries")))
					if (key.length() > 0 && match(e.getString("name"), key) > (type >= 4 ? 2 : 0))
						hits.add(e);
				hits.sort((a, b) -> match(b.getString("name"), key) - match(a.getString("name"), key));
				if (hits.isEmpty())
					continue;
				BasicBSONList items = new BasicBSONList();
				for (BasicBSONObject e : hits)
					items.add(item(d.getString("id"), e, cloud));
				groups.add(new BasicBSONObject(type >= 4 ? "did" : "id", d.getString("id")).append("name", d.getString("name"))
						.append("voice", 1).append("items", items));
			}
			if (cloud && type != 4 && type != 5) // local look-ups keep the chosen dictionaries' order
				groups.sort((a, b) -> match(first(b), key) - match(first(a), key));
		}
		BasicBSONList page = new BasicBSONList();
		for (int i = skip; i < groups.size() && i < skip + limit; i++)
			page.add(groups.get(i));
		boolean more = skip + limit < groups.size();
		return Engine.ok(more ? 2 : 1).append("goon", more ? 1 : 0).append("list", page);
	}

	private static String first(Object group) {
		return ((BasicBSONObject) ((List<?>) ((BasicBSONObject) group).get("items")).get(0)).getString("name");
	}

	/** The page of an entry: a note of book_id when dict_id is "" or "notes", else the local dictionary's entry. */
	private static BasicBSONObject contentUrl(BasicBSONObject q) throws Exception {
		String did = q.getString("dict_id", ""), key = q.getString("item_id");
		BasicBSONObject n = did.isEmpty() || did.equals(Notes.NOTES) ? note(q.getString("book_id"), key) : null;
		if (n != null)
			return Engine.ok(1).append("content_url", page("notes", n.getString("item_id"), n.getString("name"), n.getString("desc")));
		BasicBSONObject d = (BasicBSONObject) Engine.store(Engine.me(), "dicts").get(did);
		BasicBSONObject e = d == null ? null : entry(did, key);
		if (e == null)
			return Engine.err(q.getInt("review", 2) == 1 ? -102 : -7, "词条不在本地词典中");
		BasicBSONObject r = Engine.ok(1).append("content_url", page(did, e.getString("item_id"), e.getString("name"), e.getString("desc")));
		String mp3 = sound(e.getString("name"));
		return mp3 == null ? r : r.append("mp3url", mp3);
	}

	private static BasicBSONObject share(BasicBSONObject q) throws Exception {
		String did = q.getString("dict_id", ""), key = q.getString("item_id");
		BasicBSONObject e = q.containsField("book_id") ? note(q.getString("book_id"), key) : null;
		if (e == null)
			e = entry(did, key);
		if (e == null)
			return Engine.err(0, "词条不存在");
		BasicBSONObject r = Engine.ok(1).append("name", e.getString("name"))
				.append("link", page(did.isEmpty() ? "notes" : did, e.getString("item_id"), e.getString("name"), e.getString("desc")));
		return e.getString("desc") == null ? r : r.append("desc", e.getString("desc"));
	}

	private static BasicBSONObject correct(BasicBSONObject q) throws Exception {
		if (guest())
			return Engine.err(-100, "请先登录");
		String content = q.getString("content", "").trim();
		if (content.isEmpty() || q.getString("dict_id") == null)
			return Engine.err(0, "纠错内容不能为空");
		record("corrections", q.getString("dict_id"), new BasicBSONObject("key", q.getString("key")).append("content", content));
		return Engine.ok(1);
	}

	/** Appends a record with its user and time to root().<store>.<key>; gives the list. */
	private static BasicBSONList record(String store, String key, BasicBSONObject r) throws Exception {
		BasicBSONObject s = Engine.store(Engine.root(), store);
		BasicBSONList l = (BasicBSONList) s.get(key);
		if (l == null)
			s.put(key, l = new BasicBSONList());
		l.add(r.append("user", Engine.root().getString("user")).append("time",
				new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(new java.util.Date())));
		Engine.save();
		return l;
	}

	private static BasicBSONObject comments(BasicBSONObject q) {
		BasicBSONList l = (BasicBSONList) Engine.store(Engine.root(), "entrycomments").get(q.getString("dict_id") + "/" + q.getString("key"));
		List<BasicBSONObject> all = list(l);
		BasicBSONList page = new BasicBSONList();
		int skip = q.getInt("skip", 0), limit = q.getInt("limit", 5);
		for (int i = all.size() - 1 - skip; i >= 0 && page.size() < limit; i--)
			page.add(all.get(i));
		return Engine.ok(1).append("count", all.size()).append("list", page);
	}

	private static BasicBSONObject comment(BasicBSONObject q) throws Exception {
		if (guest())
			return Engine.err(0, "请先登录");
		String content = q.getString("content", "").trim();
		if (content.isEmpty())
			return Engine.err(0, "评论内容不能为空");
		int level = Math.max(1, Math.min(5, q.getInt("level", 5)));
		return Engine.ok(1).append("count", record("entrycomments", q.getString("dict_id") + "/" + q.getString("key"),
				new BasicBSONObject("content", content).append("level", level)).size());
	}

	private static BasicBSONObject defaultBook(String dictId) {
		BasicBSONObject d = (BasicBSONObject) Engine.store(Engine.me(), "dicts").get(dictId);
		String book = d == null ? null : d.getString("default_book");
		if (book == null || !Engine.store(Engine.me(), "books").containsField(book))
			return Engine.ok(0);
		return Engine.ok(1).append("default_bookid", book);
	}

	/** ADD_TO_BOOK: a dictionary entry; -10 when it is already there. */
	private static BasicBSONObject add(BasicBSONObject q) throws Exception {
		if (guest())
			return Engine.err(-100, "请先登录");
		BasicBSONObject book = (BasicBSONObject) Engine.store(Engine.me(), "books").get(q.getString("book_id"));
		if (book == null)
			return Engine.err(-3, "笔记本不存在");
		BasicBSONList notes = (BasicBSONList) book.get("entries");
		if (notes == null)
			book.put("entries", notes = new BasicBSONList());
		long now = System.currentTimeMillis();
		String did = q.getString("dict_id"), name = q.getString("name");
		for (BasicBSONObject o : list(notes))
			if (did.equals(o.getString("dict_id")) && name.equals(o.getString("name")))
				return Engine.err(-10, "已在笔记本中");
		BasicBSONObject e = entry(did, name);
		BasicBSONObject n = new BasicBSONObject("dict_id", did).append("item_id", e != null ? e.getString("item_id") : Engine.newId("n"))
				.append("name", name).append("desc", q.getString("desc", "")).append("voice", q.getInt("voice", 0));
		notes.add(n.append("time", now).append("level", 0).append("next", now));
		book.put("pending", book.getInt("pending", 0) + 1);
		Engine.save();
		return Engine.ok(1);
	}
}
