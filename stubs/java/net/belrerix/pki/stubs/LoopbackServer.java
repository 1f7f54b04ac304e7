package net.belrerix.pki.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Common part of the server stand-ins in this folder (not part of the library): a JDK HttpServer
 * bound to 127.0.0.1 at the given port (0 picks a free one), with start(), stop() and getUrl().
 */
public abstract class LoopbackServer {

	private final int port;
	private HttpServer server;

	protected LoopbackServer(int port) {
		this.port = port;
	}

	/** Answers one request; a RuntimeException or IOException gives HTTP 500. */
	protected abstract void handle(HttpExchange exchange) throws Exception;

	public synchronized void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				reply(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT/ */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	protected static byte[] readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	protected static void reply(HttpExchange exchange, int status, String contentType, byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** The port from args[0], else from the system property, else the default. */
	static int port(String[] args, String property, int defaultPort) {
		if (args.length > 0) {
			return Integer.parseInt(args[0]);
		}
		return Integer.getInteger(property, defaultPort);
	}

	/** Starts the server and keeps the JVM running until it is killed. */
	static void runForever(LoopbackServer server, String what) throws Exception {
		server.start();
		System.out.println(what + " at " + server.getUrl());
		Thread.currentThread().join();
	}
}
