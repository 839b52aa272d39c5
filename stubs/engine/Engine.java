// Stand-in for the app's missing engine process, for running and testing on this machine. It serves
// SocketClient's protocol on 127.0.0.1 (request: "BSON" + one BSON document; reply: one BSON document)
// and keeps its data in <path>/engine/db.bson, where path comes from opt 1.
package engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bson.BSON;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;

public class Engine {
	static final long BASE_CAPACITY = 100L << 20;
	private static final Object[] DEFAULTS = { "default_book", "", "book_name", "", "play_count", 1,
			"play_delay", 1000, "play_switch", 1000, "note_autoplay", 0, "auto_play", 0, "getwordplay", 0,
			"auto_syncbook", 0, "auto_checkdict", 0, "auto_downsound", 0, "auto_downimage", 0, "vip_expire", "" };
	private static ServerSocket server;
	private static Thread acceptor;
	private static File file;
	/** {users: {name: {password, settings, ...}}, user: last logged-in name}; null until opt 1. */
	private static volatile BasicBSONObject db;

	/** Writes one reply frame; a stream handler sends its earlier frames through this. */
	interface Out {
		void send(BasicBSONObject reply) throws IOException;
	}

	public static synchronized void start(int port) {
		if (server != null) return;
		ServerSocket ss;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress("127.0.0.1", port));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server = ss;
		acceptor = daemon(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					daemon(() -> serve(s));
				}
			} catch (IOException e) {
			}
		});
	}

	public static synchronized void stop() {
		if (server == null) return;
		try {
			server.close();
			acceptor.join();
		} catch (Exception e) {
		}
		server = null;
		db = null;
	}

	private static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "engine");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Answers requests until the client goes away. */
	private static void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			OutputStream os = c.getOutputStream();
			Out out = r -> {
				os.write(BSON.encode(r));
				os.flush();
			};
			byte[] head = new byte[8];
			while (true) {
				in.readFully(head);
				byte[] doc = Arrays.copyOfRange(head, 4, 4 + ByteBuffer.wrap(head, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
				in.readFully(doc, 4, doc.length - 4);
				BasicBSONObject reply;
				try {
					reply = answer((BasicBSONObject) BSON.decode(doc), out);
				} catch (Exception e) {
					reply = err(0, e.toString());
				}
				out.send(reply);
			}
		} catch (IOException e) {
		}
	}

	/** The reply to one request (the last frame, for a stream). */
	static BasicBSONObject answer(BasicBSONObject q, Out out) throws Exception {
		if (!q.containsField("opt")) return ok(0);
		int opt = q.getInt("opt");
		if (opt == Opts.INIT) return open(q.getString("path"));
		if (db == null) return err(-1, "Database is not open");
		switch (opt) {
		case Opts.USERLOGIN: return login(q.getString("user_name"), q.getString("password"));
		case Opts.USEREGISTER: return register(q.getString("user_name"), q.getString("password"));
		case Opts.GET_SYSTEM_SETTING: return settings();
		case Opts.SET_SYSTEM_SETTING: return setSettings(q);
		default:
			for (Module m : MODULES) {
				BasicBSONObject r = m.answer(opt, q, out);
				if (r != null) return r;
			}
			return err(0, "unsupported opt " + opt);
		}
	}

	/** A group of opts; answer gives null for an opt that is not its own. */
	interface Module {
		BasicBSONObject answer(int opt, BasicBSONObject q, Out out) throws Exception;
	}

	private static final Module[] MODULES = { Dicts::answer, Search::answer, Notes::answer, Review::answer,
			Plans::answer, Voices::answer, Misc::answer, Account::answer, Comments::answer };

	/** db.name, a document made on first use (shared stores such as comments live at the root). */
	static synchronized BasicBSONObject store(BasicBSONObject in, String name) {
		BasicBSONObject s = (BasicBSONObject) in.get(name);
		if (s == null) in.put(name, s = new BasicBSONObject());
		return s;
	}

	/** The folder of the open data (<path>/engine); files the engine writes go under it. */
	static File dataDir() {
		return file.getParentFile();
	}

	/** Where the app looks for a word's sound: <path>/audio/<md5 of the word>.mp3 (RemwordApp.audioPath). */
	static File audio(String word) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(word.getBytes(StandardCharsets.UTF_8));
		return new File(dataDir().getParentFile(), "audio/" + String.format("%032x", new BigInteger(1, d)) + ".mp3");
	}

	static BasicBSONObject root() {
		return db;
	}

	/** A new id with the given prefix, unique in this data. */
	static synchronized String newId(String prefix) {
		int n = db.getInt("seq", 0) + 1;
		db.put("seq", n);
		return prefix + n;
	}

	static BasicBSONObject ok(int ok) {
		return new BasicBSONObject("ok", ok);
	}

	static BasicBSONObject err(int ok, String error) {
		return ok(ok).append("error", error);
	}

	static synchronized void save() throws IOException {
		Files.write(file.toPath(), BSON.encode(db));
	}

	private static BasicBSONObject users() {
		return (BasicBSONObject) db.get("users");
	}

	/** The record of the last user who logged in ("" before any login); per-user stores go in it. */
	static synchronized BasicBSONObject me() {
		String name = db.containsField("user") ? db.getString("user") : "";
		BasicBSONObject u = (BasicBSONObject) users().get(name);
		if (u == null) users().put(name, u = new BasicBSONObject());
		return u;
	}

	private static String hash(String pass) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(pass.getBytes(StandardCharsets.UTF_8));
		return String.format("%064x", new BigInteger(1, d));
	}

	private static synchronized BasicBSONObject open(String path) throws IOException {
		if (path == null) return err(0, "no path");
		File dir = new File(path, "engine");
		dir.mkdirs();
		file = new File(dir, "db.bson");
		db = file.exists() ? (BasicBSONObject) BSON.decode(Files.readAllBytes(file.toPath()))
				: new BasicBSONObject("users", new BasicBSONObject());
		return ok(1);
	}

	private static synchronized BasicBSONObject login(String name, String pass) throws Exception {
		BasicBSONObject u = (BasicBSONObject) users().get(name);
		if (u == null || !u.containsField("password")) return err(0, "unknown user " + name);
		if (pass == null || !u.getString("password").equals(hash(pass))) return err(0, "wrong password");
		db.put("user", name);
		save();
		return ok(1);
	}

	private static synchronized BasicBSONObject register(String name, String pass) throws Exception {
		if (name == null || name.isEmpty() || pass == null) return err(0, "user name and password required");
		if (users().containsField(name)) return err(0, "user name " + name + " is taken");
		users().put(name, new BasicBSONObject("password", hash(pass)));
		save();
		return ok(1);
	}

	private static synchronized BasicBSONObject settings() {
		BasicBSONObject r = ok(1), u = me(), s = (BasicBSONObject) u.get("settings");
		for (int i = 0; i < DEFAULTS.length; i += 2) r.put((String) DEFAULTS[i], DEFAULTS[i + 1]);
		if (s != null) r.putAll((BSONObject) s);
		BasicBSONObject book = (BasicBSONObject) store(u, "books").get(r.getString("default_book"));
		r.put("book_name", book == null ? "" : book.getString("name"));
		r.put("base_capacity", BASE_CAPACITY);
		r.put("current_capacity", (long) BSON.encode(u).length);
		return r;
	}

	private static synchronized BasicBSONObject setSettings(BasicBSONObject q) throws IOException {
		BasicBSONObject u = me(), s = (BasicBSONObject) u.get("settings");
		if (s == null) u.put("settings", s = new BasicBSONObject());
		s.putAll((BSONObject) q);
		s.remove("opt");
		save();
		return ok(1);
	}
}
