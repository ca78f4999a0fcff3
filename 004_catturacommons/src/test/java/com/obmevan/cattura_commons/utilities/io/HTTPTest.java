package com.obmevan.cattura_commons.utilities.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.share.utils.data_structures.Either;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HTTPTest {

	HttpServer server;
	String base;

	@BeforeEach
	void startLoopbackServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void getReachesTheServer() {
		final Map<String, Object> query = new LinkedHashMap<>();
		query.put("a", 1);
		query.put("b", "x");
		assertEquals("GET a=1&b=x ", new HTTP.Default().get(base, query).getVal());
		assertEquals("GET null ", new HTTP.Default().get(base).getVal());
	}

	@Test
	void failuresComeBackInsideTheEither() {
		server.stop(0);
		final Either<String> refused = new HTTP.Default().get(base);
		assertFalse(refused.hasValue());
		assertTrue(refused.hasError());
	}
}
