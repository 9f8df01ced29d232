package com.GalleDex.extension;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * A plain HTTP server on a free loopback port for answers that the stand-in has no reason to
 * give: it answers the n-th request with the n-th answer (the last one once they run out) and
 * records each request as path?form.
 */
public final class TinyServer implements AutoCloseable {

	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	public TinyServer(String... answers) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().getPath() + "?" + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			byte[] body = answers[Math.min(requests.size(), answers.length) - 1].getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
