/*
 * Builds the learning-plan replies from the current user's "plans", "dicts" and "books" stores.
 * tasks lists each planned dictionary whose daily quota is above zero, and each notebook with
 * review on (open 1) that has entries due. row derives a dictionary's daily quota by subtracting
 * the distinct item ids already in any notebook from the dictionary's entry count. The
 * synchronized methods lock the Plans class rather than Engine.class.
 */
package engine;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Learning plans and tasks. me().plans: {dict_id: {type 1 count per day | 2 begin..end (epoch s), count, begin, end}}.
 * A plan asks each day for the dictionary's entries not yet in a notebook: count, or those left spread over the days left.
 */
final class Plans {
	static final int LISTTASKDATA = 500, LISTTASKDicts = 501;
	private static final long DAY = 86400;

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		case LISTTASKDATA: return tasks();
		case LISTTASKDicts:
			int type = q.getInt("type", 0);
			return type == 2 ? save(q) : type == 1 ? plans() : dicts();
		default: return null;
		}
	}

	private static synchronized BasicBSONObject tasks() {
		BasicBSONList list = new BasicBSONList();
		BasicBSONObject dicts = Engine.store(Engine.me(), "dicts");
		for (String id : Engine.store(Engine.me(), "plans").keySet()) {
			BasicBSONObject d = (BasicBSONObject) dicts.get(id);
			int today = d == null ? 0 : row(id, d).getInt("reviewcount");
			if (today > 0) list.add(task("dict", id, d.getString("name"), today));
		}
		long now = System.currentTimeMillis();
		for (Object o : Engine.store(Engine.me(), "books").values()) {
			BasicBSONObject b = (BasicBSONObject) o;
			int due = 0;
			if (b.getInt("open", 0) == 1)
				for (Object n : entries(b)) due += ((BasicBSONObject) n).getLong("next", 0) <= now ? 1 : 0;
			if (due > 0) list.add(task("book", b.getString("id"), b.getString("name"), due));
		}
		return Engine.ok(1).append("list", list);
	}

	private static BasicBSONObject task(String type, String id, String name, int count) {
		return new BasicBSONObject("type", type).append("id", id).append("name", name).append("count", count)
				.append("title", name + " (" + count + ")").append("price", 0);
	}

	private static synchronized BasicBSONObject plans() {
		BasicBSONList list = new BasicBSONList();
		BasicBSONObject dicts = Engine.store(Engine.me(), "dicts");
		for (String id : Engine.store(Engine.me(), "plans").keySet())
			if (dicts.containsField(id)) list.add(row(id, (BasicBSONObject) dicts.get(id)));
		return Engine.ok(1).append("list", list);
	}

	/** The plan list row of a dictionary: reviewcount is today's quota. */
	private static BasicBSONObject row(String id, BasicBSONObject d) {
		BasicBSONObject p = (BasicBSONObject) Engine.store(Engine.me(), "plans").get(id);
		int total = entries(d).size(), left = total - learned(id), count, remain, days;
		if (p.getInt("type") == 1) {
			count = Math.min(p.getInt("count"), left);
			days = (total + p.getInt("count") - 1) / p.getInt("count");
			remain = (left + p.getInt("count") - 1) / p.getInt("count");
		} else {
			long now = System.currentTimeMillis() / 1000, begin = p.getLong("begin"), end = p.getLong("end");
			days = (int) ((end - begin) / DAY) + 1;
			remain = (int) Math.max(0, Math.min(days, (end + 2 * DAY - 1 - Math.max(now, begin)) / DAY));
			count = now < begin || remain == 0 ? 0 : (left + remain - 1) / remain;
		}
		return new BasicBSONObject("info", new BasicBSONObject("id", id).append("name", d.getString("name"))
				.append("logo", "").append("logo_md5", "")).append("reviewcount", count).append("remaindays", remain)
				.append("wordcount", total).append("totaldays", days);
	}

	/** The user's dictionaries that have no plan yet. */
	private static synchronized BasicBSONObject dicts() {
		BasicBSONList list = new BasicBSONList();
		BasicBSONObject plans = Engine.store(Engine.me(), "plans");
		for (Object o : Engine.store(Engine.me(), "dicts").values()) {
			BasicBSONObject d = (BasicBSONObject) o;
			if (!plans.containsField(d.getString("id")))
				list.add(new BasicBSONObject("info", new BasicBSONObject("id", d.getString("id"))
						.append("name", d.getString("name")).append("total_count", entries(d).size())));
		}
		return Engine.ok(1).append("list", list);
	}

	/** Sets a dictionary's plan; a count of 0 removes it. */
	private static synchronized BasicBSONObject save(BasicBSONObject q) throws Exception {
		String id = q.getString("dict_id");
		int type = q.getInt("reviewtype", 0), count = q.getInt("reviewcount", 0);
		long begin = q.getInt("reviewbegin", 0), end = q.getInt("reviewend", 0);
		if (!Engine.store(Engine.me(), "dicts").containsField(id)) return Engine.err(0, "no dictionary " + id);
		if (type == 1 ? count < 0 : type != 2 || end < begin) return Engine.err(0, "bad plan");
		BasicBSONObject plans = Engine.store(Engine.me(), "plans");
		if (type == 1 && count == 0) plans.remove(id);
		else plans.put(id, new BasicBSONObject("type", type).append("count", count).append("begin", begin).append("end", end));
		Engine.save();
		return Engine.ok(1);
	}

	private static int learned(String dictId) {
		Set<String> items = new HashSet<String>();
		for (Object b : Engine.store(Engine.me(), "books").values())
			for (Object n : entries((BasicBSONObject) b))
				if (dictId.equals(((BasicBSONObject) n).getString("dict_id"))) items.add(((BasicBSONObject) n).getString("item_id"));
		return items.size();
	}

	private static List<?> entries(BasicBSONObject doc) {
		return doc.containsField("entries") ? (List<?>) doc.get("entries") : new BasicBSONList();
	}
}
