package engine;

import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Account opts: feedback (kept in root().feedback), the warm-up look-up (opt 27), and buying space:
 * the offers, and orders that the billing stand-in always answers unpaid (nothing is unlocked).
 */
final class Account {
	static final int WARMUP = 27, FEEDBACK_PACKET = 2060, VIPPAY = 2061;
	/** id, name, months, extra MB, price (fen). */
	private static final Object[][] OFFERS = { { "s1", "1G 空间半年", 6, 1024, 1500 }, { "s2", "5G 空间一年", 12, 5120, 5000 } };

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		case WARMUP: return warmup(q.getString("key", ""), q.getInt("skip", 0), q.getInt("limit", 1));
		case FEEDBACK_PACKET: return feedback(q.getString("title", ""), q.getString("content", ""));
		case VIPPAY: return q.getInt("type", 0) == 0 ? offers() : order(q.getString("id"));
		default: return null;
		}
	}

	/** Entries of the user's dictionaries whose name starts with key. */
	private static synchronized BasicBSONObject warmup(String key, int skip, int limit) {
		BasicBSONList list = new BasicBSONList();
		for (Object d : Engine.store(Engine.me(), "dicts").values())
			for (Object e : (List<?>) ((BasicBSONObject) d).get("entries"))
				if (((BasicBSONObject) e).getString("name").startsWith(key) && skip-- <= 0 && list.size() < limit)
					list.add(e);
		return Engine.ok(1).append("list", list);
	}

	private static synchronized BasicBSONObject feedback(String title, String content) throws Exception {
		if (content.trim().isEmpty()) return Engine.err(0, "empty feedback");
		BasicBSONObject f = Engine.store(Engine.root(), "feedback");
		f.put(Engine.newId("f"), new BasicBSONObject("user", Engine.root().getString("user", "")).append("title", title)
				.append("content", content).append("time", System.currentTimeMillis()));
		Engine.save();
		return Engine.ok(1);
	}

	private static BasicBSONObject offers() {
		BasicBSONList list = new BasicBSONList();
		for (Object[] o : OFFERS)
			list.add(new BasicBSONObject("id", o[0]).append("name", o[1]).append("months", o[2]).append("space", o[3]).append("price", o[4]));
		return Engine.ok(1).append("list", list);
	}

	/** The order is kept with the billing answer, which is always unpaid. */
	private static synchronized BasicBSONObject order(String id) throws Exception {
		for (Object[] o : OFFERS)
			if (o[0].equals(id)) {
				String no = Engine.newId("o");
				Engine.store(Engine.me(), "orders").put(no, new BasicBSONObject("offer", id).append("state", "unpaid")
						.append("time", System.currentTimeMillis()));
				Engine.save();
				return Engine.err(0, "unpaid").append("order", no).append("state", "unpaid");
			}
		return Engine.err(0, "no offer " + id);
	}
}
