/*
 * Answers the notebook opts against the book documents in the current user's "books" store and
 * saves each change through Engine.save. SYNC, REPAIR and INTERRUPT are dispatched before the
 * Engine.class lock is taken, so an INTERRUPT can arrive while a stream is running; the shared
 * running and stop sets pass that request between threads. Every other opt runs under the
 * Engine.class lock and looks the book up by book_id first, so a missing book reaches each handler
 * as null. Edits add to the book's pending count, which sync reports as its step 1 and then resets
 * to 0. In this stub, sync contacts no server: it only sends progress frames, with a 40 ms sleep
 * between them.
 */
package engine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Notebooks: the list, new notebooks, entries (free notes, entries of dictionaries, delete and
 * forget), pages and filter, settings, rename, review switch, and the sync and repair streams.
 */
final class Notes {
	static final int DICTITEMOPT = 308, PENDING = 321, DOWNLOAD = 2014, CREATEBOOK = 2019, GETBOOKLIST = 2020,
			ADDCUSTOMZINE = 2021, LIST = 2023, FILTER = 2024, GET_SETTING = 2025,
			SET_SETTING = 2026, BOOK_INFO = 2027, RENAME = 2028, OPEN = 2029, SYNC = 2030, INTERRUPT = 2031,
			REPAIR = 2032;
	/** A free user (no vip_expire) syncs notebooks of at most this many entries. */
	static final int QUOTA = 50;
	/** The dictionary id of free notes: the app opens a bookmark only with a non-empty one. */
	static final String NOTES = "notes";
	private static final Object[] DEFAULTS = { "note_sort", 1, "remember_type", 0, "defaultview", 0, "reviewplay", 1,
			"listreviewcount", 20, "play_count", 1, "play_delay", 1000, "select_menu", 0, "intervals", "1,2,4,7,15,30" };
	/** Book ids whose sync stream runs, and those asked to stop. */
	private static final Set<String> running = ConcurrentHashMap.newKeySet(), stop = ConcurrentHashMap.newKeySet();

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		case SYNC: return sync(q, out);
		case REPAIR: return repair(q.getString("book_id"), out);
		case INTERRUPT:
			if (running.contains(q.getString("book_id", "")))
				stop.add(q.getString("book_id"));
			return Engine.ok(1);
		}
		synchronized (Engine.class) {
			BasicBSONObject b = (BasicBSONObject) books().get(q.getString("book_id", ""));
			switch (opt) {
			case GETBOOKLIST: case PENDING: return list(q.getString("groupid", "all"));
			case CREATEBOOK: return create(q.getString("name", "").trim(), q.getString("groupid", "g0"));
			case ADDCUSTOMZINE: return add(b, q);
			case LIST: return page(b, null, q.getInt("skip", 0), q.getInt("limit", 50), q.getInt("order", 1));
			case FILTER: return page(b, q.getString("key", "").toLowerCase(), q.getInt("skip", 0), q.getInt("limit", 50), 1);
			case GET_SETTING: return settings(b);
			case SET_SETTING:
				if (b == null) return Engine.err(0, "no notebook");
				Engine.store(b, "settings").putAll((BSONObject) q);
				Engine.store(b, "settings").removeField("opt");
				Engine.store(b, "settings").removeField("book_id");
				return saved(b, 0);
			case BOOK_INFO:
				return b == null ? Engine.err(0, "no notebook") : Engine.ok(1).append("info", new BasicBSONObject("booktype",
						b.getInt("open", 1) == 1 ? 2 : 1).append("last_time", b.getString("last_time", "")));
			case RENAME: return rename(b, q.getString("name", "").trim());
			case OPEN:
				if (b == null) return Engine.err(0, "no notebook");
				b.put("open", q.getInt("open", 1));
				return saved(b, 0);
			case DICTITEMOPT: return item(b, q.getString("dict_id", ""), q.getString("item_id", ""), q.getInt("do_what", 0));
			case DOWNLOAD: return download(q.getString("dict_id", ""), q.getString("item_id", ""));
			default: return null;
			}
		}
	}

	private static BasicBSONObject books() {
		return Engine.store(Engine.me(), "books");
	}

	@SuppressWarnings("unchecked")
	static List<BasicBSONObject> entries(BasicBSONObject b) {
		if (!(b.get("entries") instanceof BasicBSONList))
			b.put("entries", new BasicBSONList());
		return (List<BasicBSONObject>) b.get("entries");
	}

	/** Saves after a change; pending counts the changes the next sync carries. */
	private static BasicBSONObject saved(BasicBSONObject b, int pending) throws Exception {
		b.put("pending", b.getInt("pending", 0) + pending);
		Engine.save();
		return Engine.ok(1);
	}

	private static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	private static BasicBSONObject list(String group) {
		if (Engine.root().getString("user", "").isEmpty()) return Engine.err(-100, "请先登录");
		BasicBSONList rows = new BasicBSONList();
		long now = System.currentTimeMillis();
		for (Object o : books().values()) {
			BasicBSONObject b = (BasicBSONObject) o;
			if (!group.equals("all") && !group.equals(b.getString("groupid", "g0"))) continue;
			int due = 0;
			for (BasicBSONObject n : entries(b))
				if (n.getLong("next", 0) <= now) due++;
			rows.add(new BasicBSONObject("id", b.getString("id")).append("name", b.getString("name"))
					.append("booktype", b.getInt("open", 1) == 1 ? 2 : 1).append("update", b.getInt("pending", 0))
					.append("count", entries(b).size()).append("review", due));
		}
		return Engine.ok(1).append("books", rows);
	}

	private static boolean taken(String name) {
		for (Object o : books().values())
			if (name.equals(((BasicBSONObject) o).getString("name"))) return true;
		return false;
	}

	private static BasicBSONObject create(String name, String group) throws Exception {
		if (name.isEmpty()) return Engine.err(0, "笔记本名称不能为空");
		if (taken(name)) return Engine.err(-111, "笔记本已存在");
		String id = Engine.newId("b");
		books().put(id, new BasicBSONObject("id", id).append("name", name).append("groupid", group.equals("all") ? "g0" : group)
				.append("open", 1).append("time", System.currentTimeMillis()).append("entries", new BasicBSONList()));
		Engine.save();
		return Engine.ok(1).append("book_id", id);
	}

	private static BasicBSONObject rename(BasicBSONObject b, String name) throws Exception {
		if (b == null || name.isEmpty()) return Engine.err(0, "笔记本名称不能为空");
		if (!name.equals(b.getString("name")) && taken(name)) return Engine.err(-111, "笔记本已存在");
		b.put("name", name);
		return saved(b, 1);
	}

	private static BasicBSONObject find(BasicBSONObject b, String did, String key) {
		if (b != null)
			for (BasicBSONObject n : entries(b))
				if (did.equals(n.getString("dict_id", "")) && key.equals(n.getString("name")))
					return n;
		return null;
	}

	/** ADDCUSTOMZINE: a free note, or the new text of the note with this title (an edit). */
	private static BasicBSONObject add(BasicBSONObject b, BasicBSONObject q) throws Exception {
		if (Engine.root().getString("user", "").isEmpty()) return Engine.err(-100, "请先登录");
		if (b == null) return Engine.err(-3, "笔记本不存在");
		String title = q.getString("title", "").trim(), did = q.getString("dict_id", NOTES), desc = q.getString("content", "");
		if (title.isEmpty()) return Engine.err(0, "标题不能为空");
		desc = desc.startsWith(title + "<br/>") ? desc.substring(title.length() + 5) : desc;
		BasicBSONObject n = find(b, did, title);
		if (n != null) {
			n.put("desc", desc);
			new File(Engine.dataDir(), "pages/notes/" + n.getString("item_id") + ".html").delete();
			return saved(b, 1);
		}
		long now = System.currentTimeMillis();
		entries(b).add(new BasicBSONObject("dict_id", NOTES).append("item_id", Engine.newId("n")).append("name", title)
				.append("desc", desc).append("voice", 0).append("time", now).append("level", 0).append("next", now));
		return saved(b, 1);
	}

	/** DOWNLOAD_DICT_ITEM: the entry of a cloud dictionary the user has not downloaded, fetched into its page. */
	private static BasicBSONObject download(String did, String key) throws Exception {
		BasicBSONObject d = Catalogue.dict(did);
		if (d != null)
			for (Object o : (List<?>) d.get("entries")) {
				BasicBSONObject e = (BasicBSONObject) o;
				if (key.equalsIgnoreCase(e.getString("name")) || key.equals(e.getString("item_id")))
					return Engine.ok(1).append("did", did).append("name", e.getString("name")).append("content_url", Search.page(did, e.getString("item_id"), e.getString("name"), e.getString("desc")));
			}
		return Engine.err(-7, "云端没有该词条");
	}

	private static BasicBSONObject row(BasicBSONObject n) throws Exception {
		BasicBSONObject r = new BasicBSONObject("did", n.getString("dict_id", "")).append("name", n.getString("name"))
				.append("voice", n.getInt("voice", 0)).append("level", n.getInt("level", 0))
				.append("ct", time(n.getLong("time", 0))).append("et", time(n.getLong("next", 0)));
		if (n.getString("desc") != null) r.append("desc", n.getString("desc"));
		if (!n.getString("dict_id", "").isEmpty() && !n.getString("dict_id").equals(NOTES)) r.append("logo", Dicts.logo("logo/" + n.getString("dict_id")));
		File audio = new File(Engine.dataDir(), "audio/" + n.getString("name") + ".mp3");
		if (audio.isFile()) r.append("mp3url", Http.url(audio));
		return r;
	}

	/** A page of the notebook in an order (±1 added, ±2 title, ±3 level, ±4 review time), or of the entries containing key. */
	private static BasicBSONObject page(BasicBSONObject b, String key, int skip, int limit, int order) throws Exception {
		if (b == null) return Engine.err(0, "no notebook");
		List<BasicBSONObject> all = new ArrayList<BasicBSONObject>();
		for (BasicBSONObject n : entries(b))
			if (key == null || (n.getString("name") + " " + n.getString("desc", "")).toLowerCase().contains(key))
				all.add(n);
		Comparator<BasicBSONObject> c = Math.abs(order) == 2 ? Comparator.comparing(n -> n.getString("name").toLowerCase())
				: Comparator.comparingLong(n -> n.getLong(new String[] { "time", "time", "level", "next" }[Math.min(3, Math.abs(order) - 1)], 0));
		all.sort(order < 0 ? c.reversed() : c);
		BasicBSONList rows = new BasicBSONList();
		for (int i = Math.max(0, skip); i < all.size() && i < skip + limit; i++)
			rows.add(row(all.get(i)));
		return Engine.ok(1).append("list", rows);
	}

	private static BasicBSONObject settings(BasicBSONObject b) {
		BasicBSONObject r = Engine.ok(1);
		for (int i = 0; i < DEFAULTS.length; i += 2) r.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
		r.put("readpos", new BasicBSONList());
		if (b != null && b.get("settings") != null) r.putAll((BSONObject) b.get("settings"));
		return r;
	}

	/** DICTITEMOPT 1 delete, 2 forget; the reply's info is the next entry due for review. */
	private static BasicBSONObject item(BasicBSONObject b, String did, String key, int what) throws Exception {
		if (what != 1 && what != 2) return null;
		BasicBSONObject n = find(b, did, key);
		if (n == null) return Engine.err(0, "词条不存在");
		if (what == 1) entries(b).remove(n);
		else n.append("level", 0).append("next", System.currentTimeMillis());
		saved(b, 1);
		BasicBSONObject next = null;
		for (BasicBSONObject e : entries(b))
			if (e.getLong("next", 0) <= System.currentTimeMillis() && (next == null || e.getLong("next", 0) < next.getLong("next", 0)))
				next = e;
		return next == null ? Engine.ok(1) : Engine.ok(1).append("info", row(next));
	}

	private static void pause() {
		try {
			Thread.sleep(40);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * The sync stream: step 1 sends the pending changes, step 3 walks the entries (after a reset the
	 * local marks are dropped first); an interrupt or the quota (-100) ends it early. Ends with 306.
	 */
	private static BasicBSONObject sync(BasicBSONObject q, Engine.Out out) throws Exception {
		String id = q.getString("book_id", "");
		BasicBSONObject b;
		int pending, total;
		synchronized (Engine.class) {
			b = (BasicBSONObject) books().get(id);
			if (b == null) return Engine.err(0, "no notebook").append("opt", 306);
			String vip = Engine.me().get("settings") == null ? "" : ((BasicBSONObject) Engine.me().get("settings")).getString("vip_expire", "");
			if (vip.isEmpty() && entries(b).size() > QUOTA)
				return Engine.err(-100, "免费用户每个笔记本最多同步" + QUOTA + "条，请购买VIP").append("opt", 306);
			pending = q.getInt("reset", 0) == 1 ? 0 : b.getInt("pending", 0);
			total = entries(b).size();
		}
		running.add(id);
		try {
			for (int i = 1; i <= pending + total; i++) {
				if (stop.remove(id)) return Engine.ok(1).append("opt", 306).append("state", 0);
				boolean up = i <= pending;
				out.send(Engine.ok(1).append("opt", SYNC).append("state", 1).append("step", up ? 1 : 3)
						.append("current", up ? i : i - pending).append("total", up ? pending : total));
				pause();
			}
		} finally {
			running.remove(id);
			stop.remove(id);
		}
		synchronized (Engine.class) {
			if (q.getInt("reset", 0) == 1) Engine.store(b, "settings").put("readpos", new BasicBSONList());
			b.put("pending", 0);
			b.put("last_time", time(System.currentTimeMillis()));
			Engine.save();
		}
		return Engine.ok(1).append("opt", 306).append("state", 0);
	}

	/** Rebuilds the notebook's index: each entry gets its missing fields, and duplicates go. */
	private static BasicBSONObject repair(String id, Engine.Out out) throws Exception {
		List<BasicBSONObject> all;
		synchronized (Engine.class) {
			BasicBSONObject b = (BasicBSONObject) books().get(id);
			if (b == null) return Engine.err(0, "no notebook");
			all = new ArrayList<BasicBSONObject>(entries(b));
		}
		out.send(Engine.ok(1).append("opt", 326).append("current", 0).append("total", all.size()));
		BasicBSONList kept = new BasicBSONList();
		Set<String> seen = new HashSet<String>();
		for (int i = 0; i < all.size(); i++) {
			BasicBSONObject n = all.get(i);
			synchronized (Engine.class) {
				if (seen.add(n.getString("dict_id", "") + "/" + n.getString("name"))) {
					for (String f : new String[] { "dict_id", "item_id", "desc" })
						if (n.getString(f) == null) n.put(f, f.equals("item_id") ? n.getString("name") : "");
					for (String f : new String[] { "time", "next" })
						if (!n.containsField(f)) n.put(f, System.currentTimeMillis());
					kept.add(n.append("level", n.getInt("level", 0)).append("voice", n.getInt("voice", 0)));
				}
			}
			out.send(Engine.ok(1).append("opt", 326).append("current", i + 1).append("total", all.size()));
			pause();
		}
		synchronized (Engine.class) {
			BasicBSONObject b = (BasicBSONObject) books().get(id);
			if (b != null) {
				for (BasicBSONObject n : entries(b))
					if (!all.contains(n)) kept.add(n);
				b.put("entries", kept);
				Engine.save();
			}
		}
		return Engine.ok(1).append("opt", 325);
	}
}
