package net.belrerix.pki.stubs;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the web server that publishes CRLs and CA certificates (the URLs in CRL
 * distribution points and authority information access), for tests and local runs only; not part
 * of the library. Listens on 127.0.0.1 and answers GET /NAME with the bytes put under NAME, or
 * else with the file NAME from its folder (if it has one); 404 when there is neither. Content
 * types by ending: .crl application/pkix-crl, .cer .crt .der application/pkix-cert, .p7c
 * application/pkcs7-mime.
 *
 * Run: java -cp target/classes:target/test-classes net.belrerix.pki.stubs.FileServer [port [folder]]
 * (port also from -Dfiles.port, default 8320; folder default the current one).
 */
public final class FileServer extends LoopbackServer {

	private final File dir;
	private final HashMap<String, byte[]> files = new HashMap<String, byte[]>();

	/** Serves only what is put. */
	public FileServer(int port) {
		this(port, null);
	}

	/** Serves what is put, and the files in dir. */
	public FileServer(int port, File dir) {
		super(port);
		this.dir = dir;
	}

	/** Publishes data as /name (replacing what was there). */
	public synchronized void put(String name, byte[] data) {
		files.put(name, data.clone());
	}

	/** The URL of /name. */
	public String getUrl(String name) {
		return getUrl() + name;
	}

	@Override
	protected void handle(HttpExchange exchange) throws Exception {
		String name = exchange.getRequestURI().getPath().substring(1);
		byte[] data = get(name);
		if (!"GET".equals(exchange.getRequestMethod()) || data == null) {
			reply(exchange, 404, "text/plain", ("no " + name).getBytes("UTF-8"));
			return;
		}
		reply(exchange, 200, contentType(name), data);
	}

	private synchronized byte[] get(String name) throws Exception {
		byte[] data = files.get(name);
		if (data == null && dir != null && name.length() > 0 && !name.contains("..")) {
			File file = new File(dir, name);
			if (file.isFile()) {
				data = Files.readAllBytes(file.toPath());
			}
		}
		return data;
	}

	private static String contentType(String name) {
		String lower = name.toLowerCase();
		if (lower.endsWith(".crl")) {
			return "application/pkix-crl";
		}
		if (lower.endsWith(".cer") || lower.endsWith(".crt") || lower.endsWith(".der")) {
			return "application/pkix-cert";
		}
		if (lower.endsWith(".p7c")) {
			return "application/pkcs7-mime";
		}
		return "application/octet-stream";
	}

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 1 ? args[1] : ".");
		runForever(new FileServer(port(args, "files.port", 8320), dir), "Stub file server for " + dir.getAbsolutePath());
	}
}
