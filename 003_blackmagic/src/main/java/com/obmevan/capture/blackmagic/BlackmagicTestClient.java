/*
 * Connects to a capture daemon over two sockets, sends one request line on the data socket, and
 * then reads media frames from it in a loop, counting audio and video frames and logging their
 * rates through throttled loggers. The command socket carries IPC messages: REQUEST_CARDS is sent
 * on it, and a CARDS_DETECTED reply is routed to detectedCards. connect runs from the constructor
 * and again after a failed frame read. Each reconnect replaces both _socket and _ipc, so the
 * request and the counters start over.
 */
package com.obmevan.capture.blackmagic;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.impl.SocketsIPC;
import com.obmevan.media_protocol.MediaProtocol;
import com.obmevan.media_protocol.MediaReader;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class BlackmagicTestClient implements Runnable {

	private final Logger _logger;

	private final String _request;
	private final String _hashCode;

	private Socket _socket;
	private SocketsIPC.IPCClient _ipc;
	private SocketAddress _commandAddress;
	private SocketAddress _dataAddress;

	public BlackmagicTestClient(SocketAddress commandAddress, SocketAddress dataAddress) throws IOException {
		this(commandAddress, dataAddress, "input=bmd:0:hdmi");
	}

	public BlackmagicTestClient(SocketAddress commandAddress, SocketAddress dataAddress, String request) throws
			IOException {
		// The newline ends the request as one text line; run trims it again for logging.
		_request = request + "\n";
		_commandAddress = commandAddress;
		_dataAddress = dataAddress;
		// Six hex characters of an MD5 over the identity hash tag this instance's log lines and
		// logger name.
		_hashCode = Hashing.md5().hashInt(System.identityHashCode(this)).toString().substring(0, 6);
		_logger = Logger.getLogger("BlackmagicClient" + _hashCode);
		// Blocks until both channels are open, because connect retries without limit.
		connect();
	}

	@Override
	public void run() {

		_logger.log(Level.INFO, "[#{0}] Requesting [{1}]", new Object[]{_hashCode, _request.trim()});

		// The reply arrives asynchronously at detectedCards through the handler registered in
		// connect.
		_ipc.transmit("REQUEST_CARDS", null);

		long startTime = System.nanoTime();
		FPS.VO.Counter audioFpsCounter = new FPS.VO.Counter();
		FPS.VO.Counter videoFpsCounter = new FPS.VO.Counter();

		/**
		 * Helper loggers that drop most messages, so that printing a line per frame does not slow down
		 * reading.
		 */
		Logger aLogger = new LogEvery(_logger, 300);
		// Only one video message in 100 reaches _logger, and one audio message in 300.
		Logger vLogger = new LogEvery(_logger, 100);

		try {
			// The request must be written before reading, since frames are expected only in answer
			// to it.
			_socket.getOutputStream().write((_request).getBytes(Charsets.UTF_8));
			InputStream in = new BufferedInputStream(_socket.getInputStream());
			MediaReader reader = new MediaReader(in);

			while (true) {
				MediaProtocol.Frame frame;
				try {
					// A read failure reconnects both channels and starts reading again, so the request
					// is resent and the counters begin again from zero.
					frame = reader.read();
				} catch (IOException exception) {
					_logger.warning("Failed to read frame because " + exception.getMessage() + "; reconnecting");
					connect();
					_ipc.transmit("REQUEST_CARDS", null);
					startTime = System.nanoTime();
					audioFpsCounter = new FPS.VO.Counter();
					videoFpsCounter = new FPS.VO.Counter();
					_socket.getOutputStream().write((_request).getBytes(Charsets.UTF_8));
					reader = new MediaReader(new BufferedInputStream(_socket.getInputStream()));
					continue;
				}

				// Frames of any other stream type are read but neither counted nor logged.
				if (frame.getStreamType() == MediaProtocol.Frame.TYPE.AUDIO) {
					audioFpsCounter.increment(1);
					aLogger.info(
							"[#" + _hashCode + "] A: Frame #" + audioFpsCounter.getCount() + " [" +
							frame.getAudioFormat().asAudioFormat() + "]; " +
							audioFpsCounter.getCountPerUnit(TimeUnit.SECONDS) + " frames/sec");
				} else if (frame.getStreamType() == MediaProtocol.Frame.TYPE.VIDEO) {
					videoFpsCounter.increment(1);
					vLogger.info("[#" + _hashCode + "] V: Frame #" + videoFpsCounter.getCount() + " [" +
							frame.getVideoFormat().getWidth() + "x" + frame.getVideoFormat().getHeight() + " " +
							frame.getVideoFormat().getColorspaces() + "]; " +
							videoFpsCounter.getCountPerUnit(TimeUnit.SECONDS) + " frames/sec");
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
			// Reached only when an IOException escapes the loop, for example from a write during
			// reconnect; elapsed time counts from the last (re)connect.
			long elapsedTime = System.nanoTime() - startTime;
			_logger.info("[] A: Read " + audioFpsCounter.getCount() + " frames in " + elapsedTime + " ns: " +
					audioFpsCounter.getCountPerUnit(TimeUnit.SECONDS) + " frames/sec");
			_logger.info("[] V: Read " + videoFpsCounter.getCount() + " frames in " + elapsedTime + " ns: " +
					videoFpsCounter.getCountPerUnit(TimeUnit.SECONDS) + " frames/sec");
		}
	}

	private void connect() throws IOException {
		// Closes the previous pair of channels before opening new ones.
		if (_socket != null && (!_socket.isClosed() || !_socket.isConnected())) {
			_socket.close();
			_ipc.close();
		}
		// Retries every 1000 ms until both channels open, so this loop never gives up.
		while (true) {
			try {
				SocketsIPC.IPCClient ipc = SocketsIPC.createClient(openClient(_commandAddress),
						AnnotatedHandler.forTarget(this));
				try {
					_socket = openClient(_dataAddress);
				} catch (IOException dataException) {
					// Closing the command client here keeps a half-open pair from lingering when
					// only the data socket fails.
					ipc.close();
					throw dataException;
				}
				// _ipc and _socket are replaced together only after both opened.
				_ipc = ipc;
				return;
			} catch (IOException exception) {
				System.err.println("Failed to connect, retrying");
				Time.sleep(1000L);
			}
		}
	}

	@AnnotatedHandler.Handles("CARDS_DETECTED")
	public void detectedCards(Object cards) {
		System.err.println("Cards are: " + cards);
	}

	/**
	 * AF_UNIX addresses go through junixsocket; any other address uses a plain Socket connect with
	 * no timeout.
	 */
	private static Socket openClient(SocketAddress address) throws IOException {
		if (address instanceof AFUNIXSocketAddress) {
			return AFUNIXSocket.connectTo((AFUNIXSocketAddress) address);
		} else {
			Socket socket = new Socket();
			socket.connect(address);
			return socket;
		}
	}
}
