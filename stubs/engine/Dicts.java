/*
 * Dispatches dictionary opts. Logo, download and import run outside the Engine.class lock, because
 * they stream progress frames through out, and they take the lock only around each step; every
 * other opt runs under the lock. Download and import share copy, which sleeps for delay before
 * each entry, saves after it, and checks breaks first, so a stop ends the copy at the next entry
 * with success 0. BREAK_DOWN stops one id and BREAK_UPDATE stops all local ids. A download resumes
 * at the local entry count when the local version equals the catalogue's. For an import, a request
 * without goon only reports the id, which importIds keeps per path until the streaming request
 * uses it, and the dictionary joins me().dicts only after a whole copy.
 */
package engine;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * The engine stand-in's dictionary opts: the catalogue (engine.Catalogue), the user's local
 * dictionaries (me().dicts) and groups, downloads, updates and file imports streamed with progress,
 * logos (408), and the billing check of priced dictionaries (never paid here).
 *
 * Import file (opt 43, UTF-8 text): header lines "name: ...", "desc: ...", optional "id: ..." and
 * "version: N" (an id of the catalogue makes the dictionary updatable from it), then one entry per
 * line, "word<TAB>description". A file without a name line is refused.
 */
final class Dicts {
	static final int GETGROUPLIST = 2007, GET_DICT_LIST = 2010, NETQUERYDATA = 2012, IMPORT = 43, LOGO = 408,
			DOWNLOAD = 2100, BREAK_DOWN = 2101, BREAK_UPDATE = 2105, CHECK_UPDATE = 2150, ENTRIES = 2151,
			CATEGORIES = 2152, BUY = 2153;
	/** Per entry copied, so that progress can be seen and stopped. */
	static long delay = 400;
	private static final Set<String> breaks = new HashSet<String>();
	private static final Map<String, String> importIds = new HashMap<String, String>();

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		case LOGO: return Engine.ok(1).append("data", logo(q.getString("url", "")));
		case DOWNLOAD: return download(q.getString("dict_id"), out);
		case IMPORT: return importFile(q, out);
		}
		synchronized (Engine.class) {
			switch (opt) {
			case GETGROUPLIST: return Engine.ok(1).append("list", groups(q.getInt("type", 1)));
			case GET_DICT_LIST: return list(q.getString("groupid", "all"));
			case NETQUERYDATA: return q.getInt("type", 0) == 3 ? search(q) : null;
			case CATEGORIES: return categories();
			case CHECK_UPDATE: return updates();
			case ENTRIES: return entries(q.getString("dict_id"));
			case BUY: return Engine.err(-2, "支付未完成，词典未购买");
			case BREAK_DOWN: return stop(q.getString("dict_id"));
			case BREAK_UPDATE: // stops every download; null lets a notebook module stop its syncs too
				stop(null);
				return null;
			default: return null;
			}
		}
	}

	static BasicBSONObject dicts() {
		return Engine.store(Engine.me(), "dicts");
	}

	static BasicBSONList groups(int type) {
		BasicBSONObject g = (BasicBSONObject) Engine.me().get("groups");
		if (g != null && g.containsField("" + type)) return (BasicBSONList) g.get("" + type);
		BasicBSONList l = new BasicBSONList();
		l.add(new BasicBSONObject("id", "g0").append("name", "默认"));
		return l;
	}

	/** A catalogue dictionary as the app's catalogue row (full form). */
	static BasicBSONObject row(BasicBSONObject d) {
		BasicBSONList price = new BasicBSONList();
		price.add(new BasicBSONObject("p", d.getInt("price") / 100));
		return new BasicBSONObject("id", d.getString("id")).append("name", d.getString("name"))
				.append("desc", d.getString("desc")).append("logo", "logo/" + d.getString("id")).append("logo_md5", "")
				.append("cu", d.getString("user")).append("pubnum", pubnum(d.getString("user")))
				.append("pricetype", d.getInt("pricetype")).append("price", price).append("level", (int) Math.round(Comments.level(d.getString("id"))))
				.append("comment_count", Comments.count(d.getString("id"))).append("item_count", ((List<?>) d.get("entries")).size()).append("size", d.getString("size"))
				.append("category", d.getString("category")).append("local", dicts().containsField(d.getString("id")) ? 1 : 0);
	}

	private static int pubnum(String user) {
		int n = 0;
		for (Object d : Catalogue.DICTS)
			if (user.equals(((BasicBSONObject) d).getString("user")))
				n++;
		return n;
	}

	private static BasicBSONObject list(String groupid) {
		BasicBSONList rows = new BasicBSONList();
		for (Object o : dicts().values()) {
			BasicBSONObject d = (BasicBSONObject) o;
			if (!groupid.equals("all") && !groupid.equals("000") && !groupid.equals(d.getString("groupid", "g0"))) continue;
			BasicBSONObject c = Catalogue.dict(d.getString("id"));
			int n = ((List<?>) d.get("entries")).size();
			rows.add(new BasicBSONObject("id", d.getString("id")).append("name", d.getString("name"))
					.append("user", d.getString("user")).append("expire", "").append("logo", "logo/" + d.getString("id"))
					.append("logo_md5", "").append("read_count", 0).append("total_count", n)
					.append("count", c != null && c.getInt("version") > d.getInt("version") ? 1 : 0)
					.append("progress", d.getDouble("progress")));
		}
		return Engine.ok(1).append("dicts", rows);
	}

	/** Catalogue search by name or description; a category field limits it to that category. */
	private static BasicBSONObject search(BasicBSONObject q) {
		String key = q.getString("key", "").toLowerCase(), cat = q.getString("category");
		int skip = q.getInt("skip", 0), limit = q.getInt("limit", 10), n = 0;
		BasicBSONList rows = new BasicBSONList();
		for (Object o : Catalogue.DICTS) {
			BasicBSONObject d = (BasicBSONObject) o;
			if (cat != null && !cat.equals(d.getString("category"))) continue;
			if (!(d.getString("name") + " " + d.getString("desc")).toLowerCase().contains(key)) continue;
			if (n++ >= skip && rows.size() < limit) rows.add(row(d));
		}
		return Engine.ok(1).append("goon", n > skip + limit ? 1 : 0).append("list", rows);
	}

	/** Categories as compact catalogue rows: name (count). */
	private static BasicBSONObject categories() {
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Object o : Catalogue.DICTS)
			counts.merge(((BasicBSONObject) o).getString("category"), 1, Integer::sum);
		BasicBSONList rows = new BasicBSONList();
		for (Map.Entry<String, Integer> e : counts.entrySet())
			rows.add(new BasicBSONObject("id", e.getKey()).append("name", e.getKey()).append("logo", "logo/" + e.getKey())
					.append("logo_md5", "").append("count", e.getValue()));
		return Engine.ok(1).append("list", rows);
	}

	/** A square of one colour chosen by the url: the logo of a dictionary, category or publisher. */
	static byte[] logo(String url) throws Exception {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor((url.hashCode() * 47 & 0xff) / 255f, 0.6f, 0.8f));
		g.fillRect(0, 0, 48, 48);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	/** Local dictionaries with a newer catalogue version or an unfinished download. */
	private static BasicBSONObject updates() {
		BasicBSONList rows = new BasicBSONList();
		for (Object o : dicts().values()) {
			BasicBSONObject d = (BasicBSONObject) o, c = Catalogue.dict(d.getString("id"));
			if (c != null && (c.getInt("version") > d.getInt("version") || d.getDouble("progress") < 1))
				rows.add(new BasicBSONObject("id", d.getString("id")).append("name", d.getString("name")));
		}
		return Engine.ok(1).append("list", rows);
	}

	private static BasicBSONObject entries(String id) {
		BasicBSONObject d = (BasicBSONObject) dicts().get(id);
		return d == null ? Engine.err(-13, "该词典不存在") : Engine.ok(1).append("list", d.get("entries"));
	}

	private static BasicBSONObject stop(String id) {
		if (id == null) breaks.addAll(dicts().keySet());
		else breaks.add(id);
		return Engine.ok(1);
	}

	private static boolean broken(String id) {
		synchronized (Engine.class) {
			return breaks.remove(id);
		}
	}

	/** Copies the catalogue's entries into the local dictionary, resuming a download of the same version. */
	private static BasicBSONObject download(String id, Engine.Out out) throws Exception {
		BasicBSONObject c = Catalogue.dict(id), d;
		if (c == null) return Engine.err(-13, "该词典不存在");
		if (c.getInt("pricetype") != 0) return Engine.err(-2, "该词典需要购买");
		List<?> src = (List<?>) c.get("entries");
		BasicBSONList dst;
		int start;
		synchronized (Engine.class) {
			breaks.remove(id);
			d = (BasicBSONObject) dicts().get(id);
			if (d == null) {
				d = new BasicBSONObject("id", id).append("name", c.getString("name")).append("desc", c.getString("desc"))
						.append("user", c.getString("user")).append("groupid", "g0").append("version", 0)
						.append("entries", new BasicBSONList()).append("progress", 0.0);
				dicts().put(id, d);
			}
			dst = (BasicBSONList) d.get("entries");
			start = d.getInt("version") == c.getInt("version") ? dst.size() : 0;
			d.put("version", c.getInt("version"));
			Engine.save();
		}
		return copy(id, d, src, start, 1, out);
	}

	/** Streams one frame per entry copied (saved as it goes); the last frame has success 1, or 0 when stopped. */
	@SuppressWarnings("unchecked")
	private static BasicBSONObject copy(String id, BasicBSONObject d, List<?> src, int start, int step, Engine.Out out)
			throws Exception {
		BasicBSONList dst = (BasicBSONList) d.get("entries");
		for (int i = start; i < src.size(); i++) {
			if (broken(id)) return Engine.ok(1).append("success", 0);
			Thread.sleep(delay);
			synchronized (Engine.class) {
				BasicBSONObject e = new BasicBSONObject((Map<String, Object>) src.get(i));
				if (i < dst.size()) dst.set(i, e);
				else dst.add(e);
				d.put("progress", (i + 1.0) / src.size());
				Engine.save();
			}
			out.send(Engine.ok(1).append("state", 1).append("step", step).append("current", i + 1).append("total", src.size()));
		}
		synchronized (Engine.class) {
			while (dst.size() > src.size())
				dst.remove(dst.size() - 1);
			d.put("progress", 1.0);
			Engine.save();
		}
		return Engine.ok(1).append("success", 1);
	}

	/** Handshake {path} gives info {id, name}; the same request with goon 1 streams the import. */
	private static BasicBSONObject importFile(BasicBSONObject q, Engine.Out out) throws Exception {
		File f = new File(q.getString("path", ""));
		if (!f.isFile()) return Engine.err(-13, "该词典不存在");
		Map<String, String> head = new HashMap<String, String>();
		BasicBSONList src = new BasicBSONList();
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			int tab = line.indexOf('\t'), colon = line.indexOf(':');
			if (tab > 0) src.add(new BasicBSONObject("name", line.substring(0, tab).trim()).append("desc", line.substring(tab + 1).trim()));
			else if (colon > 0) head.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		if (head.get("name") == null) return Engine.err(-2, "不是词典文件: " + f.getName());
		String id;
		synchronized (Engine.class) {
			id = importIds.get(f.getPath());
			if (id == null) importIds.put(f.getPath(), id = head.containsKey("id") ? head.get("id") : Engine.newId("u"));
		}
		if (!q.containsField("goon")) return Engine.ok(1).append("info", new BasicBSONObject("id", id).append("name", head.get("name")));
		for (int i = 0; i < src.size(); i++)
			((BasicBSONObject) src.get(i)).append("item_id", id + "-" + (i + 1));
		BasicBSONObject d = new BasicBSONObject("id", id).append("name", head.get("name"))
				.append("desc", head.getOrDefault("desc", "")).append("user", "本地").append("groupid", "g0")
				.append("version", Integer.parseInt(head.getOrDefault("version", "1"))).append("entries", new BasicBSONList())
				.append("progress", 0.0);
		synchronized (Engine.class) {
			importIds.remove(f.getPath());
			breaks.remove(id);
		}
		BasicBSONObject end = copy(id, d, src, 0, 2, out);
		if (end.getInt("success") == 1) { // only a whole import joins the local dictionaries
			synchronized (Engine.class) {
				dicts().put(id, d);
				Engine.save();
			}
		}
		return end;
	}
}
