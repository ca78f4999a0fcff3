/*
 * Sends and receives named JSON messages over TCP sockets, one UTF-8 object per line. A server
 * runs a thread that accepts connections and wraps each one in an IPCClient. Each connection has a
 * daemon reader thread that parses lines and passes them to the shared AnnotatedHandler. On the
 * server side a message is wrapped with its connection and ID, so handlers can reply through
 * transmit with replyTo. A connection closed at end of stream, on a read error or on a failed send
 * is removed from the server's set, and the server's transmit broadcasts to the connections that
 * remain.
 */
package com.obmevan.ipc_plugin.impl;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Charsets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Named messages over stream sockets: one JSON object per line,
 * {@code {"name":…, "id":…, "replyTo":…, "body":…}}. Incoming messages go to an
 * {@link AnnotatedHandler}.
 */
public final class SocketsIPC {

	private static final Logger LOGGER = Logger.getLogger(SocketsIPC.class.getName());

	private SocketsIPC() {
	}

	/**
	 * Accepts connections on $server for as long as it stays open; messages from every client go
	 * to $handler as {@link IPCServer.IPCClientMessage}s.
	 */
	public static IPCServer createServer(ServerSocket $server, AnnotatedHandler $handler) {
		return new IPCServer($server, $handler);
	}

	/**
	 * Messages arriving on $socket go to $handler, whose methods receive the message body.
	 */
	public static IPCClient createClient(Socket $socket, AnnotatedHandler $handler) throws IOException {
		return new IPCClient($socket, $handler, null).start();
	}

	public static final class IPCServer {

		private final ServerSocket _server;
		private final AnnotatedHandler _handler;
		private final Set<IPCClient> _clients = new CopyOnWriteArraySet<>();

		private IPCServer(ServerSocket server, AnnotatedHandler handler) {
			_server = server;
			_handler = handler;

			// Accepting runs on its own thread, so the constructor returns at once; the loop ends
			// when the server socket is closed.
			Thread acceptor = new Thread(new Runnable() {
				@Override
				public void run() {
					accept();
				}
			}, "IPC server " + server.getLocalSocketAddress());
			acceptor.start();
		}

		/**
		 * Sends the message to every connected client.
		 */
		public void transmit(String $name, Object $body) {
			// The copy-on-write set lets clients disconnect during the broadcast without
			// disturbing the loop; a failed send closes and removes that client.
			for (IPCClient client : _clients) {
				client.transmit($name, $body);
			}
		}

		private void accept() {
			while (!_server.isClosed()) {
				try {
					// The client is added before its reader starts, so a connection that ends at
					// once is still removed by disconnected.
					IPCClient client = new IPCClient(_server.accept(), _handler, this);
					_clients.add(client);
					client.start();
				} catch (IOException exception) {
					// Closing the server socket makes accept throw; that exception is expected, is
					// not logged, and ends the loop.
					if (!_server.isClosed()) {
						LOGGER.log(Level.WARNING, "Failed to accept an IPC connection", exception);
					}
				}
			}
		}

		private void disconnected(IPCClient client) {
			_clients.remove(client);
		}

		/**
		 * A message received from a client; replies go back through {@link #getClient()}.
		 */
		public static final class IPCClientMessage {

			private final IPCClient _client;
			private final String _id;
			private final Object _body;

			IPCClientMessage(IPCClient client, String id, Object body) {
				_client = client;
				_id = id;
				_body = body;
			}

			public Object getBody() {
				return _body;
			}

			public String getId() {
				return _id;
			}

			public IPCClient getClient() {
				return _client;
			}
		}
	}

	/**
	 * One end of a connection: the client's, or on the server the connection to one client.
	 */
	public static final class IPCClient {

		private final Socket _socket;
		private final OutputStream _out;
		private final BufferedReader _in;
		private final AnnotatedHandler _handler;
		private final IPCServer _server;

		private IPCClient(Socket socket, AnnotatedHandler handler, IPCServer server) throws IOException {
			_socket = socket;
			_out = socket.getOutputStream();
			_handler = handler;
			_server = server;
			_in = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charsets.UTF_8));
		}

		private IPCClient start() {
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					read();
				}
			}, "IPC connection " + _socket.getRemoteSocketAddress());
			// Reader threads are daemons, so open connections do not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
			return this;
		}

		public void transmit(String $name, Object $body) {
			transmit($name, $body, null);
		}

		public void transmit(String $name, Object $body, String $inReplyTo) {
			Map<String, Object> message = new LinkedHashMap<>();
			message.put("name", $name);
			// Every message gets a fresh random ID; a reply names the request's ID in replyTo,
			// which is null otherwise.
			message.put("id", UUID.randomUUID().toString());
			message.put("replyTo", $inReplyTo);
			message.put("body", $body);

			Either<String> line = JSON.JSON.stringify(message);
			if (line.hasError()) {
				LOGGER.log(Level.SEVERE, "Cannot encode IPC message " + $name, line.getException());
				return;
			}

			try {
				// Writes are synchronized on the stream, so messages from several threads, such as
				// a broadcast and a reply, do not interleave within a line.
				synchronized (_out) {
					_out.write((line.getVal() + "\n").getBytes(Charsets.UTF_8));
					_out.flush();
				}
			} catch (IOException exception) {
				LOGGER.log(Level.WARNING, "Failed to send IPC message {0}: {1}", new Object[]{$name, exception.getMessage()});
				// Closing after a failed send also makes the reader's blocked readLine fail, so
				// its thread exits.
				close();
			}
		}

		/**
		 * This can run twice, from a failed send and from the reader's finally; closing a closed
		 * socket does nothing, and removing the client again is harmless.
		 */
		public void close() {
			try {
				_socket.close();
			} catch (IOException exception) {
				LOGGER.log(Level.FINE, "Error closing IPC connection", exception);
			}

			if (_server != null) {
				_server.disconnected(this);
			}
		}

		private void read() {
			try {
				String line;
				while ((line = _in.readLine()) != null) {
					if (line.trim().isEmpty()) {
						continue;
					}

					Either<Map> parsed = JSON.JSON.parse(line, Map.class);
					// A line that is not a JSON object with a string name is logged and skipped,
					// and the connection stays open.
					if (!parsed.hasValue() || !(parsed.getVal().get("name") instanceof String)) {
						LOGGER.log(Level.WARNING, "Ignoring malformed IPC message [{0}]", line);
						continue;
					}

					Map<?, ?> message = parsed.getVal();
					String name = (String) message.get("name");
					Object id = message.get("id");
					Object body = message.get("body");

					// Only server-side connections wrap the message, so client handlers get null
					// and fall back to the body; the ID is turned into text because the JSON may
					// carry it as a number.
					Object handlerMessage = _server != null ? new IPCServer.IPCClientMessage(this, id == null ? null : id.toString(), body) : null;
					_handler.handle(name, handlerMessage, body);
				}
			} catch (IOException exception) {
				// A read error after the socket was closed, as by close(), is expected and is not
				// logged.
				if (!_socket.isClosed()) {
					LOGGER.log(Level.FINE, "IPC connection lost", exception);
				}
			} finally {
				close();
			}
		}
	}
}
