package engine;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The engine stand-in's file server on loopback: /<path under the app's data path> gives that file. */
final class Http {
	private static HttpServer server;
	private static File root;

	/** A loopback URL for a file under the data path that opt 1 gave. */
	static synchronized String url(File file) throws Exception {
		root = Engine.dataDir().getParentFile();
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", x -> {
				File f = new File(root, x.getRequestURI().getPath());
				boolean found = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath());
				byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
				x.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				try (OutputStream os = x.getResponseBody()) {
					os.write(body);
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + root.toPath().relativize(file.toPath());
	}
}
