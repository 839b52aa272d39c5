package engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Voice packs and offline resources of the engine stand-in.
 *
 * Voice-pack file (import by opt 49; the cloud packs of Catalogue.VOICES are served on loopback in the
 * same format): a zip archive with an entry "pack.txt" of the lines "id=<pack id>" and "name=<pack name>"
 * (UTF-8), and one entry "<word>.mp3" with the sound of each word. Installing a pack writes
 * the app's audio folder (Engine.audio). A download keeps what it has fetched in dataDir()/voices/<id>.part until
 * it is complete, so a paused download goes on from there.
 *
 * me().voicepacks: [{id, name, count (words of the pack), size, words: [installed words]}], in the
 * user's order. me().offline: {"0": dictionaries, "2": image packs}, each [{id, name, count, size,
 * progress}] (progress 1.0 when downloaded).
 */
final class Voices {
	static final int LOCAL = 45, DOWN = 46, IMPORT = 49, DELETE = 50, ADD = 51, PAUSE = 54, SOURCES = 63,
			DICTS = 600, ADD_DICT = 601, CHECK_DICTS = 603, IMAGES = 700, ADD_IMAGE = 701, DELETE_IMAGE = 702,
			DELETE_DICT = 1024, CLOUD = 1030, CLOUD_DICTS = 1052, CLOUD_IMAGES = 1053, NOTEDICTVSORT = 2050,
			DOWN_DICT = 2106, DOWN_IMAGE = 2107;
	private static final int CHUNK = 1024, PAUSE_MS = 100;
	private static final Set<String> pausing = ConcurrentHashMap.newKeySet();

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		case LOCAL: return local(q.getString("mp3_id"));
		case CLOUD: return cloud();
		case ADD: return add((BasicBSONObject) q.get("info"));
		case DELETE: return delete(q.getString("mp3_id"));
		case NOTEDICTVSORT: return sort((List<?>) q.get("list"));
		case PAUSE:
			pausing.add(q.getString("mp3_id"));
			return Engine.ok(1);
		case DOWN: return download(q.getString("mp3_id"), out);
		case IMPORT: return q.containsField("goon") ? install(new File(q.getString("path")), out, true)
				: readPack(new File(q.getString("path")));
		case CHECK_DICTS: return Engine.ok(1);
		case DICTS: return Engine.ok(1).append("list", offline(0));
		case IMAGES: return Engine.ok(1).append("list", offline(2));
		case CLOUD_DICTS: return Engine.ok(1).append("list", remote(0));
		case CLOUD_IMAGES: return Engine.ok(1).append("list", remote(2));
		case ADD_DICT: return addOffline(0, q.getString("id"));
		case ADD_IMAGE: return addOffline(2, ((BasicBSONObject) q.get("info")).getString("id"));
		case DELETE_DICT: return deleteOffline(0, q.getString("dict_id"));
		case DELETE_IMAGE: return deleteOffline(2, q.getString("image_id"));
		case DOWN_DICT: return downOffline(0, q.getString("dict_id"), out);
		case DOWN_IMAGE: return downOffline(2, q.getString("image_id"), out);
		case SOURCES: return sources(q.getString("dict_id"));
		default: return null;
		}
	}

	private static BasicBSONList packs() {
		synchronized (Engine.class) {
			BasicBSONList l = (BasicBSONList) Engine.me().get("voicepacks");
			if (l == null) Engine.me().put("voicepacks", l = new BasicBSONList());
			return l;
		}
	}

	private static BasicBSONObject pack(String id) {
		for (Object p : packs())
			if (((BasicBSONObject) p).getString("id").equals(id)) return (BasicBSONObject) p;
		return null;
	}

	private static BasicBSONObject cloudPack(String id) {
		for (Object v : Catalogue.VOICES)
			if (((BasicBSONObject) v).getString("id").equals(id)) return (BasicBSONObject) v;
		return null;
	}

	private static File part(String id) {
		return new File(Engine.dataDir(), "voices/" + id + ".part");
	}

	/** A local pack as the app lists it: total = words installed, progress of a paused download. */
	private static BasicBSONObject row(BasicBSONObject p) throws Exception {
		BasicBSONObject r = new BasicBSONObject("id", p.get("id")).append("name", p.get("name"))
				.append("total", ((List<?>) p.get("words")).size()).append("count", p.get("count"))
				.append("size", p.get("size"));
		File part = part(p.getString("id"));
		if (part.length() > 0 && cloudPack(p.getString("id")) != null)
			r.append("progress", (double) part.length() / cloudFile(p.getString("id")).length());
		return r;
	}

	private static synchronized BasicBSONObject local(String id) throws Exception {
		if (id != null) {
			BasicBSONObject p = pack(id);
			return p == null ? Engine.err(0, "no voice pack " + id) : Engine.ok(1).append("info", row(p));
		}
		BasicBSONList list = new BasicBSONList();
		for (Object p : packs())
			list.add(row((BasicBSONObject) p));
		return Engine.ok(1).append("list", list);
	}

	private static BasicBSONObject cloud() throws Exception {
		BasicBSONList list = new BasicBSONList();
		for (Object o : Catalogue.VOICES) {
			BasicBSONObject v = (BasicBSONObject) o;
			list.add(new BasicBSONObject("id", v.get("id")).append("name", v.get("title"))
					.append("url", Http.url(cloudFile(v.getString("id")))).append("count", v.get("capatity"))
					.append("size", v.get("voice_size")));
		}
		return Engine.ok(1).append("list", list);
	}

	private static synchronized BasicBSONObject add(BasicBSONObject info) throws Exception {
		String id = info.getString("id");
		BasicBSONObject v = cloudPack(id);
		if (v == null) return Engine.err(0, "no voice pack " + id + " in the cloud");
		if (pack(id) != null) return Engine.err(-2, "该语音包已添加");
		packs().add(0, new BasicBSONObject("id", id).append("name", v.get("title")).append("count", v.get("capatity"))
				.append("size", v.get("voice_size")).append("words", new BasicBSONList()));
		Engine.save();
		return Engine.ok(1);
	}

	private static synchronized BasicBSONObject delete(String id) throws Exception {
		BasicBSONObject p = pack(id);
		if (p == null) return Engine.err(0, "no voice pack " + id);
		pausing.add(id);
		packs().remove(p);
		part(id).delete();
		for (Object w : (List<?>) p.get("words"))
			if (!installed((String) w)) Engine.audio((String) w).delete();
		Engine.save();
		return Engine.ok(1);
	}

	private static boolean installed(String word) {
		for (Object p : packs())
			if (((List<?>) ((BasicBSONObject) p).get("words")).contains(word)) return true;
		return false;
	}

	private static synchronized BasicBSONObject sort(List<?> order) throws Exception {
		BasicBSONObject[] sorted = new BasicBSONObject[packs().size()];
		for (Object o : order) {
			BasicBSONObject e = (BasicBSONObject) o;
			BasicBSONObject p = pack(e.getString("id"));
			int pos = e.getInt("pos");
			if (p == null || pos < 0 || pos >= sorted.length || sorted[pos] != null)
				return Engine.err(0, "bad order");
			sorted[pos] = p;
		}
		packs().clear();
		for (BasicBSONObject p : sorted)
			if (p != null) packs().add(p);
		Engine.save();
		return Engine.ok(1);
	}

	/** The cloud's file of a catalogue pack, made once: each word a few frames of silent MPEG audio. */
	private static synchronized File cloudFile(String id) throws Exception {
		File f = new File(Engine.dataDir(), "cloud/voices/" + id + ".zip");
		if (f.exists()) return f;
		BasicBSONObject v = cloudPack(id);
		f.getParentFile().mkdirs();
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.setLevel(0);
			z.putNextEntry(new ZipEntry("pack.txt"));
			z.write(("id=" + id + "\nname=" + v.getString("title") + "\n").getBytes(StandardCharsets.UTF_8));
			for (Object w : (List<?>) v.get("words")) {
				z.putNextEntry(new ZipEntry(w + ".mp3"));
				for (int i = 0; i < 60; i++)
					z.write(frame);
			}
		}
		return f;
	}

	/** Opt 49's first step: the pack's id and name, or a refusal for a file that is not a pack. */
	private static BasicBSONObject readPack(File file) {
		try (ZipFile z = new ZipFile(file)) {
			Properties p = new Properties();
			try (InputStream in = z.getInputStream(z.getEntry("pack.txt"))) {
				p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			if (p.getProperty("id", "").isEmpty()) throw new IllegalArgumentException();
			return Engine.ok(1).append("info", new BasicBSONObject("id", p.getProperty("id"))
					.append("name", p.getProperty("name", p.getProperty("id"))));
		} catch (Exception e) {
			return Engine.err(-2, "不是有效的语音包文件: " + file.getName());
		}
	}

	private static BasicBSONObject frame(int step, long current, long total) {
		return Engine.ok(1).append("state", 1).append("step", step).append("current", (int) current)
				.append("total", (int) total);
	}

	/** Opt 46: fetches the pack from the cloud (going on from a paused part), then installs it. */
	private static BasicBSONObject download(String id, Engine.Out out) throws Exception {
		if (pack(id) == null || cloudPack(id) == null) return Engine.err(0, "no voice pack " + id + " to download");
		pausing.remove(id);
		File part = part(id);
		part.getParentFile().mkdirs();
		URLConnection c = new URL(Http.url(cloudFile(id))).openConnection();
		long total = c.getContentLengthLong(), got = part.length();
		try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(part, true)) {
			in.skipNBytes(got);
			byte[] buf = new byte[CHUNK];
			for (int n; got < total && (n = in.read(buf)) > 0;) {
				if (pausing.remove(id)) return Engine.ok(1).append("state", 0);
				os.write(buf, 0, n);
				got += n;
				out.send(frame(1, got, total));
				Thread.sleep(PAUSE_MS);
			}
		}
		BasicBSONObject end = install(part, out, false);
		if (end.getInt("success", 0) == 1) part.delete();
		return Engine.ok(end.getInt("ok")).append("state", 0);
	}

	/**
	 * Writes the words of a pack file to the audio folder with step-2 frames and records the pack (an
	 * imported one goes first in the list). Ends with {ok 1, success 1}, or {ok 1} when paused.
	 */
	private static BasicBSONObject install(File file, Engine.Out out, boolean imported) throws Exception {
		BasicBSONObject head = readPack(file);
		if (head.getInt("ok") != 1) return head;
		String id = ((BasicBSONObject) head.get("info")).getString("id");
		pausing.remove(id);
		BasicBSONList words = new BasicBSONList();
		try (ZipFile z = new ZipFile(file)) {
			long total = 0, current = 0;
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();)
				total += e.nextElement().getSize();
			for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (pausing.remove(id)) return Engine.ok(1);
				current += entry.getSize();
				if (entry.getName().endsWith(".mp3") && !entry.getName().contains("/")) {
					String word = entry.getName().substring(0, entry.getName().length() - 4);
					Engine.audio(word).getParentFile().mkdirs();
					try (InputStream in = z.getInputStream(entry)) {
						java.nio.file.Files.copy(in, Engine.audio(word).toPath(),
								java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					}
					words.add(word);
				}
				out.send(frame(2, current, total));
				Thread.sleep(PAUSE_MS);
			}
		}
		synchronized (Voices.class) {
			BasicBSONObject p = pack(id);
			if (p == null && imported) packs().add(0, p = new BasicBSONObject("id", id).append("size", file.length() / 1024 + "K"));
			if (p != null) {
				if (imported) p.append("name", ((BasicBSONObject) head.get("info")).get("name")).append("count", words.size());
				p.put("words", words);
				Engine.save();
			}
		}
		return Engine.ok(1).append("success", 1);
	}

	private static BasicBSONList offlineList(int type) {
		synchronized (Engine.class) {
			BasicBSONObject o = Engine.store(Engine.me(), "offline");
			BasicBSONList l = (BasicBSONList) o.get("" + type);
			if (l == null) o.put("" + type, l = new BasicBSONList());
			return l;
		}
	}

	private static BasicBSONObject find(List<?> list, String id) {
		for (Object o : list)
			if (((BasicBSONObject) o).getString("id").equals(id)) return (BasicBSONObject) o;
		return null;
	}

	private static synchronized BasicBSONList offline(int type) {
		BasicBSONList list = new BasicBSONList();
		list.addAll(offlineList(type));
		return list;
	}

	/** The cloud's offline dictionaries (type 0) and image packs (type 2, one per dictionary). */
	private static BasicBSONList remote(int type) {
		BasicBSONList list = new BasicBSONList();
		for (Object o : Catalogue.DICTS) {
			BasicBSONObject d = (BasicBSONObject) o;
			int n = ((List<?>) d.get("entries")).size();
			list.add(new BasicBSONObject("id", (type == 0 ? "" : "img-") + d.getString("id"))
					.append("name", d.getString("name") + (type == 0 ? "" : "图片")).append("count", n)
					.append("size", (type == 0 ? d.getString("size") : n * 20 + "K")).append("price", d.get("price")));
		}
		return list;
	}

	private static synchronized BasicBSONObject addOffline(int type, String id) throws Exception {
		BasicBSONObject r = find(remote(type), id);
		if (r == null) return Engine.err(0, "no offline resource " + id);
		if (find(offlineList(type), id) != null) return Engine.err(-2, "已添加");
		offlineList(type).add(r.append("progress", 0.0));
		Engine.save();
		return Engine.ok(1);
	}

	private static synchronized BasicBSONObject deleteOffline(int type, String id) throws Exception {
		BasicBSONObject r = find(offlineList(type), id);
		if (r == null) return Engine.err(0, "no offline resource " + id);
		offlineList(type).remove(r);
		new File(Engine.dataDir(), "offline/" + type + "/" + id).delete();
		Engine.save();
		return Engine.ok(1);
	}

	/** Streams an added offline resource (its catalogue record) into dataDir()/offline/<type>/<id>. */
	private static BasicBSONObject downOffline(int type, String id, Engine.Out out) throws Exception {
		BasicBSONObject r = find(offlineList(type), id), d = Catalogue.dict(id.replaceFirst("^img-", ""));
		if (r == null || d == null) return Engine.err(0, "no offline resource " + id);
		byte[] data = org.bson.BSON.encode(d);
		File f = new File(Engine.dataDir(), "offline/" + type + "/" + id);
		f.getParentFile().mkdirs();
		try (OutputStream os = new FileOutputStream(f)) {
			for (int at = 0; at < data.length; at += CHUNK / 4) {
				os.write(data, at, Math.min(CHUNK / 4, data.length - at));
				out.send(frame(1, Math.min(at + CHUNK / 4, data.length), data.length));
				Thread.sleep(PAUSE_MS / 2);
			}
		}
		synchronized (Voices.class) {
			r.put("progress", 1.0);
			Engine.save();
		}
		return Engine.ok(1).append("state", 0);
	}

	/** Opt 63: the offline files a dictionary has besides its entries. */
	private static BasicBSONObject sources(String id) {
		BasicBSONObject d = Catalogue.dict(id);
		if (d == null) return Engine.err(-2, "没有其他来源");
		BasicBSONList files = new BasicBSONList();
		files.add(new BasicBSONObject("id", id + "-0").append("name", d.getString("name")).append("size", d.getString("size")));
		files.add(new BasicBSONObject("id", "img-" + id + "-2").append("name", d.getString("name") + "图片")
				.append("size", ((List<?>) d.get("entries")).size() * 20 + "K"));
		return Engine.ok(1).append("files", files);
	}
}
