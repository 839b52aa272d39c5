package engine;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/** Test set-up: data written into the current user's store in DATA.md's shape. */
public final class Seed {
	/** The cloud dictionary id, complete, among the user's local dictionaries. */
	public static void dict(String id) throws Exception {
		synchronized (Engine.class) {
			BasicBSONObject c = Catalogue.dict(id);
			Engine.store(Engine.me(), "dicts").put(id, new BasicBSONObject("id", id).append("name", c.get("name"))
					.append("desc", c.get("desc")).append("user", c.get("user")).append("groupid", "g0")
					.append("version", c.get("version")).append("entries", c.get("entries")).append("progress", 1.0));
			Engine.save();
		}
	}

	/** Free cloud dictionaries t0..t(n-1), each with the one word; those of an earlier call are dropped. */
	public static void cloud(int n, String word) {
		Catalogue.DICTS.removeIf(d -> ((BasicBSONObject) d).getString("id").startsWith("t"));
		for (int i = 0; i < n; i++) {
			BasicBSONList entries = new BasicBSONList();
			entries.add(new BasicBSONObject("item_id", "t" + i + "-1").append("name", word));
			Catalogue.DICTS.add(new BasicBSONObject("id", "t" + i).append("name", "词典" + i).append("pricetype", 0).append("entries", entries));
		}
	}

	/** A new empty notebook; gives its id. */
	public static String book(String name) throws Exception {
		synchronized (Engine.class) {
			String id = Engine.newId("b");
			Engine.store(Engine.me(), "books").put(id, new BasicBSONObject("id", id).append("name", name).append("groupid", "g0")
					.append("open", 1).append("time", System.currentTimeMillis()).append("entries", new BasicBSONList())
					.append("settings", new BasicBSONObject()).append("pending", 0));
			Engine.save();
			return id;
		}
	}

	public static BasicBSONObject me() {
		return Engine.me();
	}

	public static BasicBSONObject root() {
		return Engine.root();
	}
}
