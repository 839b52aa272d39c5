package engine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Dictionary comments and ratings (root().comments: {dict_id: {list, ratings: {user: level}, level:
 * the average}}), publishers' pages from the catalogue, the search-dictionary choice per user and type
 * (me().searchlist), and dictionary settings such as the reading bookmarks (me().dictsettings).
 */
final class Comments {
	static final int RATE = 1014, COMMENTS = 1015, GET_SEARCHLIST = 2016, SET_SEARCHLIST = 2017,
			PUBLISHER_DICTS = 2102, GET_DICT_SETTING = 2103, SET_DICT_SETTING = 2104;

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		synchronized (Engine.class) {
			switch (opt) {
			case COMMENTS: return page(q);
			case RATE: return rate(q);
			case GET_SEARCHLIST:
				BasicBSONList mine = new BasicBSONList();
				if (q.getInt("type", 0) == 0) mine.addAll(Engine.store(Engine.me(), "dicts").keySet());
				return Engine.ok(1).append("list", searchList(q.getInt("type", 0), mine));
			case SET_SEARCHLIST:
				Engine.store(Engine.me(), "searchlist").put("" + q.getInt("type", 0), q.get("list"));
				Engine.save();
				return Engine.ok(1);
			case PUBLISHER_DICTS: return publisher(q);
			case GET_DICT_SETTING:
				BasicBSONObject r = Engine.ok(1).append("readpos", new BasicBSONList());
				r.putAll((BSONObject) setting(q));
				return r;
			case SET_DICT_SETTING:
				String key = q.getString("key_action");
				setting(q).put(key, q.get(key));
				Engine.save();
				return Engine.ok(1);
			default: return null;
			}
		}
	}

	/** The saved search choice of this type (ids in order), or dflt when none is saved (for word search, type 0: all the user's dictionaries). */
	static Object searchList(int type, Object dflt) {
		Object l = Engine.store(Engine.me(), "searchlist").get("" + type);
		return l == null ? dflt : l;
	}

	/** The user's dictionaries for word search: the chosen ones in the chosen order, or all when no choice is saved. */
	static List<BasicBSONObject> searchDicts(List<BasicBSONObject> all) {
		Object chosen = searchList(0, null);
		if (chosen == null) return all;
		List<BasicBSONObject> l = new ArrayList<BasicBSONObject>();
		for (Object id : (List<?>) chosen)
			for (BasicBSONObject d : all)
				if (id.equals(d.getString("id"))) l.add(d);
		return l;
	}

	private static BasicBSONObject setting(BasicBSONObject q) {
		return Engine.store(Engine.store(Engine.me(), "dictsettings"), q.getString("dict_id"));
	}

	private static BasicBSONObject of(String dictId) {
		BasicBSONObject c = Engine.store(Engine.store(Engine.root(), "comments"), dictId);
		if (!c.containsField("list")) c.append("list", new BasicBSONList()).append("ratings", new BasicBSONObject());
		return c;
	}

	/** The average rating of a dictionary (0 when unrated). */
	static double level(String dictId) {
		return of(dictId).getDouble("level", 0);
	}

	static int count(String dictId) {
		return ((List<?>) of(dictId).get("list")).size();
	}

	/** Newest first; count is the number of comments. */
	private static BasicBSONObject page(BasicBSONObject q) {
		List<?> all = (List<?>) of(q.getString("dict_id")).get("list");
		BasicBSONList page = new BasicBSONList();
		for (int i = all.size() - 1 - q.getInt("skip", 0); i >= 0 && page.size() < q.getInt("limit", 10); i--)
			page.add(all.get(i));
		return Engine.ok(1).append("count", all.size()).append("list", page);
	}

	/** type 1 rates; otherwise a comment (with its level as the user's rating) is added. */
	private static BasicBSONObject rate(BasicBSONObject q) throws Exception {
		String user = Engine.root().getString("user", "");
		if (user.isEmpty()) return Engine.err(0, "请先登录");
		String dictId = q.getString("dict_id"), content = q.getString("content", "").trim();
		if (Catalogue.dict(dictId) == null) return Engine.err(-2, "该词典不存在");
		boolean comment = q.getInt("type", 0) != 1;
		if (comment && content.isEmpty()) return Engine.err(0, "评论内容不能为空");
		BasicBSONObject c = of(dictId), ratings = (BasicBSONObject) c.get("ratings");
		ratings.put(user, Math.max(1, Math.min(5, q.getInt("level", 5))));
		double sum = 0;
		for (Object l : ratings.values())
			sum += (Integer) l;
		c.put("level", sum / ratings.size());
		BasicBSONList list = (BasicBSONList) c.get("list");
		if (comment)
			list.add(new BasicBSONObject("user", user).append("title", q.getString("title", "").trim())
					.append("content", content).append("level", ratings.getInt(user))
					.append("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
		Engine.save();
		return Engine.ok(1).append("count", list.size()).append("level", c.getDouble("level"));
	}

	/** A publisher's details and a page of its dictionaries as catalogue rows; -2 for an unknown publisher. */
	private static BasicBSONObject publisher(BasicBSONObject q) {
		String user = q.getString("user");
		BasicBSONObject pub = null;
		for (Object p : Catalogue.PUBLISHERS)
			if (((BasicBSONObject) p).getString("user").equals(user)) pub = (BasicBSONObject) p;
		if (pub == null) return Engine.err(-2, "该发布者不存在");
		BasicBSONList rows = new BasicBSONList();
		int skip = q.getInt("skip", 0), n = 0;
		for (Object o : Catalogue.DICTS) {
			BasicBSONObject d = (BasicBSONObject) o;
			if (!user.equals(d.getString("user")) || n++ < skip || rows.size() >= q.getInt("limit", 10)) continue;
			BasicBSONList price = new BasicBSONList();
			price.add(new BasicBSONObject("p", d.getInt("price") / 100));
			rows.add(new BasicBSONObject("id", d.getString("id")).append("name", d.getString("name"))
					.append("desc", d.getString("desc")).append("logo", "logo/" + d.getString("id")).append("logo_md5", "")
					.append("cu", user).append("pricetype", d.getInt("pricetype")).append("price", price)
					.append("level", (int) Math.round(level(d.getString("id"))))
					.append("item_count", ((List<?>) d.get("entries")).size()).append("size", d.getString("size")));
		}
		return Engine.ok(1).append("user", new BasicBSONObject("des", pub.getString("des"))
				.append("avatar", pub.getString("avatar")).append("avatar_md5", "")).append("list", rows);
	}
}
