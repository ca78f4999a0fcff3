/*
 * Checks the socket IPC layer end to end over a Unix socket in a temp folder, with server handlers
 * taken from Server and client handlers from Client. The client first sends a message whose
 * handler throws, a line that is not JSON and a name with no handler, and only then an ECHO. The
 * ECHO reply must still arrive, followed by a broadcast from the server.
 */
package com.obmevan.ipc_plugin.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

class SocketsIPCTest {

	@TempDir
	File _dir;

	public static class Server {
		@AnnotatedHandler.Handles("ECHO")
		public void echo(SocketsIPC.IPCServer.IPCClientMessage message) {
			// The third argument sends the request's id back with the reply. The body repeats the
			// id so assertNotNull can check that one was assigned.
			message.getClient().transmit("ECHOED", ImmutableMap.of("body", message.getBody(), "id", message.getId()), message.getId());
		}

		/**
		 * With a null body the cast succeeds, and size() then throws NullPointerException inside
		 * the handler.
		 */
		@AnnotatedHandler.Handles("FAIL")
		public void fail(SocketsIPC.IPCServer.IPCClientMessage message) {
			((Map<?, ?>) message.getBody()).size();
		}
	}

	public static class Client {
		/**
		 * The handlers add to a blocking queue so the test thread can wait with a timeout.
		 */
		final BlockingQueue<Object> _received = new LinkedBlockingQueue<>();

		@AnnotatedHandler.Handles("ECHOED")
		public void echoed(Object body) {
			_received.add(body);
		}

		@AnnotatedHandler.Handles("NEWS")
		public void news(Object body) {
			_received.add("news:" + body);
		}
	}

	@Test
	void requestIsAnsweredAndBroadcastReachesClientsDespiteFailingHandlerAndBadLine() throws Exception {
		AFUNIXSocketAddress address = AFUNIXSocketAddress.of(new File(_dir, "command.sock"));
		ServerSocket serverSocket = AFUNIXServerSocket.bindOn(address);
		try {
			SocketsIPC.IPCServer server = SocketsIPC.createServer(serverSocket, AnnotatedHandler.forTarget(new Server()));
			Client client = new Client();
			Socket socket = AFUNIXSocket.connectTo(address);
			SocketsIPC.IPCClient ipc = SocketsIPC.createClient(socket, AnnotatedHandler.forTarget(client));

			// a handler throwing (null body) and a line that is no message leave the connection serving
			ipc.transmit("FAIL", null);
			socket.getOutputStream().write("not json\n".getBytes(Charsets.UTF_8));
			ipc.transmit("UNKNOWN", null);
			ipc.transmit("ECHO", ImmutableMap.of("a", 1, "b", ImmutableMap.of("c", "d")));

			// Only ECHOED and NEWS reach the queue, so the first item polled must be the echo
			// reply.
			Map<?, ?> reply = (Map<?, ?>) client._received.poll(5, TimeUnit.SECONDS);
			assertEquals(ImmutableMap.of("a", 1, "b", ImmutableMap.of("c", "d")), reply.get("body"));
			assertNotNull(reply.get("id"));

			// The server broadcasts NEWS to connected clients, and the client queues it as news:
			// followed by the body.
			server.transmit("NEWS", 0.5);
			assertEquals("news:0.5", client._received.poll(5, TimeUnit.SECONDS));
			ipc.close();
		} finally {
			serverSocket.close();
		}
	}
}
