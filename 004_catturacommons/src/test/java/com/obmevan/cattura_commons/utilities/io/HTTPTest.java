/*
 * Runs a JDK HttpServer on a loopback port for each test. /echo answers with the method, the raw
 * query and the request body joined by spaces, and /empty answers 204 with no body. The tests call
 * HTTP.Default against it and read results from the Either it returns, covering query encoding,
 * empty responses, a streamed request body, a timeout and a refused connection.
 */
package com.obmevan.cattura_commons.utilities.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.share.utils.data_structures.Either;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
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
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/echo", exchange -> {
			final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// getRawQuery returns null when there is no query, so the reply then contains the word
			// null.
			final byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
		});
		server.createContext("/empty", exchange -> {
			// A length of -1 tells HttpServer the response has no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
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
		// The trailing space stands for the empty GET body, and LinkedHashMap keeps a before b.
		assertEquals("GET a=1&b=x ", new HTTP.Default().get(base, query).getVal());
		assertEquals("GET null ", new HTTP.Default().get(base).getVal());
		query.put("b", "x y&c=#");
		// The space becomes + while &, = and # are percent-encoded, so all of them stay inside the
		// value of b.
		assertEquals("GET a=1&b=x+y%26c%3D%23 ", new HTTP.Default().get(base, query).getVal());
	}

	@Test
	void responsesWithoutABodyAreEmpty() throws Exception {
		final String empty = base.replace("/echo", "/empty");
		assertEquals("", new HTTP.Default().delete(empty).getVal());
		assertEquals("", new HTTP.Default().post(empty).getVal());
		// The request API exposes the status and the raw bytes; a 204 yields a zero-length array.
		final HTTP.Request request = new HTTP.Default().request(empty).execute().asFuture().get(10, TimeUnit.SECONDS);
		assertEquals(204, request.status());
		assertEquals(0, request.response().length);
	}

	@Test
	void aSuppliedBodyStreamIsClosedOnceSent() throws Exception {
		final AtomicBoolean closed = new AtomicBoolean();
		// Supplying data and contentLength turns the request into a POST, as the echoed method
		// shows; the supplied stream must be closed afterwards.
		final HTTP.Request request = new HTTP.Default().request(base).contentLength(4).data(() -> new ByteArrayInputStream("body".getBytes(StandardCharsets.UTF_8)) {
			@Override public void close() { closed.set(true); }
		}).execute().asFuture().get(10, TimeUnit.SECONDS);
		assertEquals("POST null body", request.responseAsString());
		assertTrue(closed.get());
	}

	@Test
	void aServerThatNeverAnswersTimesOut() throws Exception {
		// The socket never accepts, so nothing is ever answered and only a timeout inside HTTP can
		// end the call. assertTimeoutPreemptively fails the test after 30 seconds.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final Either<String> answer = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new HTTP.Default().get("http://127.0.0.1:" + silent.getLocalPort() + "/"));
			assertTrue(answer.hasError());
		}
	}

	@Test
	void failuresComeBackInsideTheEither() {
		// With the server stopped the connection fails, and the failure comes back as an error
		// inside the Either instead of an exception.
		server.stop(0);
		final Either<String> refused = new HTTP.Default().get(base);
		assertFalse(refused.hasValue());
		assertTrue(refused.hasError());
	}
}
