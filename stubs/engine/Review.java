/*
 * Answers the review opts under the Engine.class lock, working on the current user's notebooks.
 * due collects a notebook's entries whose next time has passed, earliest first. grade changes one
 * entry's level and next time using the notebook's interval list and adds one to the book's
 * pending count. In this stub, DICTITEMOPT handles only do_what 3 to 6 and returns null for any
 * other value.
 */
package engine;

import java.util.ArrayList;
import java.util.List;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Review: a spaced schedule per note (level, next). Remembering raises the level and sets next from the
 * notebook's memory intervals (settings "intervals", days per level, e.g. "1,2,4,7,15,30"); forgetting
 * lowers it and makes the note due at once. A notebook with review off (open 0) has nothing due.
 * DICTITEMOPT's delete and forget (do_what 1, 2) are the Notes module's.
 */
final class Review {
	static final int DICTITEMOPT = 308, GETLIST_REVIEW_NOTE = 2040, GET_BOOK_REVIEW_COUNT = 2041, IS_REVIEW_FW = 2042,
			EVALUATE_NOTE_LIST = 2043, SHAREMEASSAGE = 2044;
	private static final String INTERVALS = "1,2,4,7,15,30";

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		synchronized (Engine.class) {
			BasicBSONObject books = Engine.store(Engine.me(), "books");
			BasicBSONObject book = (BasicBSONObject) books.get(q.getString("book_id", ""));
			long now = System.currentTimeMillis();
			switch (opt) {
			case GETLIST_REVIEW_NOTE: {
				if (book == null) return Engine.err(0, "no such notebook");
				List<BasicBSONObject> due = due(book, now);
				BasicBSONList list = new BasicBSONList();
				for (int i = q.getInt("skip", 0); i < due.size() && list.size() < q.getInt("limit", 20); i++)
					list.add(row(due.get(i)));
				return Engine.ok(1).append("list", list);
			}
			case GET_BOOK_REVIEW_COUNT: {
				if (book != null) return Engine.ok(1).append("count", due(book, now).size());
				if (!q.containsField("groupid")) return Engine.err(0, "no such notebook");
				int count = 0;
				for (Object b : books.values())
					if (q.getString("groupid").equals("all") || q.getString("groupid").equals(((BasicBSONObject) b).getString("groupid")))
						count += due((BasicBSONObject) b, now).size();
				return Engine.ok(1).append("count", count);
			}
			case IS_REVIEW_FW: {
				BasicBSONObject dict = (BasicBSONObject) Engine.store(Engine.me(), "dicts").get(q.getString("dict_id", ""));
				return Engine.ok(dict != null && dict.getInt("review_fw", 0) == 1 ? 1 : 0);
			}
			case DICTITEMOPT: {
				int what = q.getInt("do_what", 0);
				if (what < 3 || what > 6) return null;
				if (book == null) return Engine.err(0, "no such notebook");
				if (!grade(book, q.getString("dict_id"), q.getString("item_id"), what, now))
					return Engine.err(0, "no such entry");
				Engine.save();
				List<BasicBSONObject> due = due(book, now);
				return due.isEmpty() ? Engine.ok(1) : Engine.ok(1).append("info", row(due.get(0)));
			}
			case EVALUATE_NOTE_LIST: {
				if (book == null) return Engine.err(0, "no such notebook");
				for (Object o : (List<?>) q.get("list")) {
					BasicBSONObject r = (BasicBSONObject) o;
					grade(book, r.getString("did"), r.getString("name"), r.getInt("do_what"), now);
				}
				Engine.save();
				return Engine.ok(1);
			}
			case SHAREMEASSAGE:
				return Engine.ok(1).append("tip", "我刚刚复习了" + q.getString("para", "0") + "个单词, 一起来背单词吧!");
			default:
				return null;
			}
		}
	}

	/** The notes of a notebook due now, earliest first. */
	private static List<BasicBSONObject> due(BasicBSONObject book, long now) {
		List<BasicBSONObject> due = new ArrayList<BasicBSONObject>();
		if (book.getInt("open", 1) != 1 || book.get("entries") == null) return due;
		for (Object o : (List<?>) book.get("entries"))
			if (((BasicBSONObject) o).getLong("next", 0) <= now) due.add((BasicBSONObject) o);
		due.sort((a, b) -> Long.compare(a.getLong("next", 0), b.getLong("next", 0)));
		return due;
	}

	private static BasicBSONObject row(BasicBSONObject note) {
		return new BasicBSONObject("name", note.getString("name")).append("did", note.getString("dict_id"))
				.append("desc", note.getString("desc", "")).append("voice", note.getInt("voice", 0));
	}

	/**
	 * Grades the note named by dict id and item id or headword: 2 forgot, 3/4 remembered (next level's
	 * interval), 5 fuzzy (the level's interval again), 6 skipped (the first interval).
	 */
	private static boolean grade(BasicBSONObject book, String did, String item, int what, long now) {
		String[] iv = Engine.store(book, "settings").getString("intervals", INTERVALS).split(",");
		for (Object o : book.get("entries") == null ? List.of() : (List<?>) book.get("entries")) {
			BasicBSONObject n = (BasicBSONObject) o;
			if (!n.getString("dict_id", "").equals(did) || !item.equals(n.getString("item_id")) && !item.equals(n.getString("name")))
				continue;
			int level = n.getInt("level", 0);
			if (what == 2) level = Math.max(level - 1, 0);
			if (what == 3 || what == 4) level = Math.min(level + 1, iv.length);
			long days = Long.parseLong(iv[what == 6 ? 0 : Math.max(level, 1) - 1].trim());
			n.put("level", level);
			n.put("next", what == 2 ? now : now + days * 86400000L);
			book.put("pending", book.getInt("pending", 0) + 1);
			return true;
		}
		return false;
	}
}
