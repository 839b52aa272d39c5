package engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.bson.BasicBSONObject;

/** The engine stand-in's opts of this group (see Engine): update check and download. */
final class Misc {
	static final int SOFTUPDATE = 2005, DOWNUPDATEFILE = 2006;

	static BasicBSONObject answer(int opt, BasicBSONObject q, Engine.Out out) throws Exception {
		switch (opt) {
		case SOFTUPDATE: return version(q.getInt("ver", 0));
		case DOWNUPDATEFILE: return download(q.getString("url"), q.getString("path"), out);
		default: return null;
		}
	}

	/** The published version: a record under the data folder, made with the app's own version (2, "4.1") on first use; raising its code publishes a newer one. */
	private static BasicBSONObject version(int ver) throws Exception {
		File dir = new File(Engine.dataDir(), "update"), record = new File(dir, "version.properties");
		Properties v = new Properties();
		dir.mkdirs();
		if (!record.exists())
			Files.writeString(record.toPath(), "code=2\nname=4.1\ndesc=新版本\npackage=remword-4.1.apk\n");
		try (Reader in = Files.newBufferedReader(record.toPath())) {
			v.load(in);
		}
		File apk = new File(dir, v.getProperty("package"));
		if (!apk.exists()) {
			byte[] body = new byte[96 * 1024];
			Arrays.fill(body, (byte) 'R');
			Files.write(apk.toPath(), body);
		}
		return Engine.ok(1).append("version", new BasicBSONObject("update", ver < Integer.parseInt(v.getProperty("code")) ? 1 : 0)
				.append("vname", v.getProperty("name")).append("desc", v.getProperty("desc")).append("download", Http.url(apk)));
	}

	/** Acknowledges, fetches url into path with a 414 frame per block, and ends with 413. */
	private static BasicBSONObject download(String url, String path, Engine.Out out) throws Exception {
		out.send(Engine.ok(1));
		int success = 0;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			int total = c.getContentLength();
			try (InputStream in = c.getInputStream(); OutputStream file = new FileOutputStream(path)) {
				byte[] block = new byte[8192];
				int current = 0;
				for (int n; (n = in.read(block)) > 0;) {
					file.write(block, 0, n);
					current += n;
					out.send(Engine.ok(1).append("opt", 414).append("current", current).append("total", total));
				}
			}
			success = 1;
		} catch (Exception e) {
			new File(path).delete();
		}
		return Engine.ok(1).append("opt", 413).append("success", success);
	}
}
