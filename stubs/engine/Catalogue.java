package engine;

import org.bson.BasicBSONObject;
import org.bson.types.BasicBSONList;

/**
 * Seed data of the engine stand-in's cloud: dictionaries by category with their entries, their
 * publishers, and voice packs. Read-only; what a user does with it is kept in the user's record.
 */
final class Catalogue {
	/** Each: id, name, desc, user (publisher), category, pricetype (0 free, 2 money), price (fen), version, size, entries. */
	static final BasicBSONList DICTS = new BasicBSONList();
	/** Each: user, des, avatar. */
	static final BasicBSONList PUBLISHERS = new BasicBSONList();
	/** Each: id, title, capatity (word count), voice_size, words (the words it pronounces). */
	static final BasicBSONList VOICES = new BasicBSONList();

	static {
		dict("d1", "基础英汉词典", "常用英语单词的中文释义", "pub1", "英语", 0, 0,
				"apple", "n. 苹果", "book", "n. 书", "cat", "n. 猫", "dog", "n. 狗", "hello", "int. 你好",
				"water", "n. 水", "world", "n. 世界");
		dict("d2", "英语短语词典", "常用短语与例句", "pub1", "英语", 0, 0,
				"apple pie", "苹果派", "look up", "查阅", "hello world", "你好，世界", "give up", "放弃");
		dict("d3", "医学英语词典", "医学专业词汇（收费）", "pub2", "专业", 2, 600,
				"cell", "n. 细胞", "heart", "n. 心脏", "virus", "n. 病毒");
		PUBLISHERS.add(new BasicBSONObject("user", "pub1").append("des", "语言学习资料出版").append("avatar", "avatar/pub1"));
		PUBLISHERS.add(new BasicBSONObject("user", "pub2").append("des", "专业词典出版").append("avatar", "avatar/pub2"));
		voice("v1", "美式发音", "apple", "book", "cat", "dog", "hello", "water", "world");
		voice("v2", "英式发音", "apple", "book", "hello");
	}

	private static void dict(String id, String name, String desc, String user, String category, int pricetype,
			int price, String... words) {
		BasicBSONList entries = new BasicBSONList();
		for (int i = 0; i < words.length; i += 2)
			entries.add(new BasicBSONObject("item_id", id + "-" + (i / 2 + 1)).append("name", words[i])
					.append("desc", words[i + 1]));
		DICTS.add(new BasicBSONObject("id", id).append("name", name).append("desc", desc).append("user", user)
				.append("category", category).append("pricetype", pricetype).append("price", price)
				.append("version", 1).append("size", (entries.size() * 2) + "K").append("entries", entries));
	}

	private static void voice(String id, String title, String... words) {
		BasicBSONList list = new BasicBSONList();
		for (String w : words)
			list.add(w);
		VOICES.add(new BasicBSONObject("id", id).append("title", title).append("capatity", words.length)
				.append("voice_size", (words.length * 25) + "K").append("words", list));
	}

	static BasicBSONObject dict(String id) {
		for (Object d : DICTS)
			if (((BasicBSONObject) d).getString("id").equals(id))
				return (BasicBSONObject) d;
		return null;
	}
}
