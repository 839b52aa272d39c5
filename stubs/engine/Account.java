package engine;

import org.bson.BasicBSONObject;

/** The engine stand-in's opts of this group (see Engine). */
final class Account {
	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		default: return null;
		}
	}
}
