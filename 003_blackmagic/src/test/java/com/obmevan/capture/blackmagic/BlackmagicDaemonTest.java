/*
 * Starts one daemon for the whole class and talks to it over two Unix sockets. On the data socket,
 * a one-line request such as input=bmd:0:hdmi gets back a stream of MediaProtocol records; the
 * command socket carries named IPC messages. startDaemon writes a settings file that points the
 * cache and dumps into a temp folder, and restoreConfig undoes all of it. Each test adds its
 * sockets to _sockets so hangUp can close them afterwards. The tests share the one daemon, so its
 * cache files and any setting changed by SET_SETTINGS stay in place for the tests that run later.
 */
package com.obmevan.capture.blackmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.impl.SocketsIPC;
import com.obmevan.media_protocol.MediaProtocol;
import com.obmevan.media_protocol.MediaReader;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Runs the daemon on the card stand-in. Its settings file is fixed at /etc/blackmagic-daemon/config.json,
 * so this runs only where that is writable (as root); the file is restored afterwards. Everything else
 * (sockets, cache, thumbnails, dumps) goes to a temporary folder.
 */
class BlackmagicDaemonTest {

	private static final File CONFIG = new File("/etc/blackmagic-daemon/config.json");

	private static File _dir;
	/**
	 * A null value means there was no settings file before. _hadConfigDir decides whether
	 * restoreConfig deletes only the file or the whole folder.
	 */
	private static byte[] _savedConfig;
	private static boolean _hadConfigDir;
	private static AFUNIXSocketAddress _command;
	private static AFUNIXSocketAddress _data;
	private final List<Socket> _sockets = new ArrayList<>();

	@BeforeAll
	static void startDaemon() throws Exception {
		_hadConfigDir = CONFIG.getParentFile().exists();
		// assumeTrue skips the class instead of failing it when the settings folder is not
		// writable, or /etc is not when the folder still has to be created.
		assumeTrue(_hadConfigDir ? CONFIG.getParentFile().canWrite() : new File("/etc").canWrite(), "needs a writable /etc");
		_savedConfig = CONFIG.exists() ? Files.readAllBytes(CONFIG.toPath()) : null;

		_dir = Files.createTempDirectory("bmd-daemon").toFile();
		CONFIG.getParentFile().mkdirs();
		// cache-dir and audio-dump-dir are the cache and dumps folders the tests inspect under
		// _dir. The 60 ms detection timeout is read back in detectsTheCardAndAnswersCommands.
		Files.write(CONFIG.toPath(), ("{\"detection-timeout-millis\":60,\"dump-audio\":true"
				+ ",\"cache-dir\":\"" + _dir + "/cache\",\"audio-dump-dir\":\"" + _dir + "/dumps\"}").getBytes(Charsets.UTF_8));

		_command = AFUNIXSocketAddress.of(new File(_dir, "command.sock"));
		_data = AFUNIXSocketAddress.of(new File(_dir, "data.sock"));
		String home = System.getProperty("user.home");
		// The daemon is built while user.home points at the temp folder, which is where the test
		// looks for the .capturecast thumbnail folder. The finally block puts user.home back even
		// if construction throws.
		System.setProperty("user.home", _dir.getPath());
		try {
			new BlackmagicDaemon(_command, _data);
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@AfterAll
	static void restoreConfig() throws IOException {
		// _dir stays null when the assumption skipped startDaemon before anything was written, so
		// there is nothing to restore.
		if (_dir == null) {
			return;
		}
		// There are three outcomes: put back the earlier file, delete only the file when the
		// folder already existed, or remove the folder this class created.
		if (_savedConfig != null) {
			Files.write(CONFIG.toPath(), _savedConfig);
		} else if (_hadConfigDir) {
			Files.deleteIfExists(CONFIG.toPath());
		} else {
			delete(CONFIG.getParentFile().toPath());
		}
		delete(_dir.toPath());
	}

	private static void delete(Path path) throws IOException {
		try (java.util.stream.Stream<Path> paths = Files.walk(path)) {
			// Reverse order lists children before their parents, so each folder is already empty
			// when it is deleted.
			for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(each);
			}
		}
	}

	/**
	 * A client that stops reading must hang up, or the daemon keeps queueing frames for it. The daemon
	 * notices at its next frame and then stops the capture, which would also stop one that the next
	 * test's request has just started: wait for that first.
	 */
	@AfterEach
	void hangUp() throws Exception {
		for (Socket socket : _sockets) {
			socket.close();
		}
		Thread.sleep(500);
	}

	/**
	 * Collects command-socket messages as name and body pairs. The blocking queue hands them from
	 * whatever thread runs the annotated handlers to the test thread.
	 */
	public static class Replies {
		final BlockingQueue<Object[]> _received = new LinkedBlockingQueue<>();

		@AnnotatedHandler.Handles("CARDS_DETECTED")
		public void cards(Object body) {
			_received.add(new Object[]{"CARDS_DETECTED", body});
		}

		@AnnotatedHandler.Handles("REQUEST_VERSION_RESPONSE")
		public void version(Object body) {
			_received.add(new Object[]{"REQUEST_VERSION_RESPONSE", body});
		}

		@AnnotatedHandler.Handles("REQUEST_SETTINGS_RESPONSE")
		public void settings(Object body) {
			_received.add(new Object[]{"REQUEST_SETTINGS_RESPONSE", body});
		}

		@AnnotatedHandler.Handles("DETECTION_PROGRESS")
		public void progress(Object body) {
			_received.add(new Object[]{"DETECTION_PROGRESS", body});
		}

		/** The next message of that name; others (progress broadcasts) are skipped. */
		Object next(String name) throws InterruptedException {
			while (true) {
				// Each wait lasts up to 20 seconds, and a null poll fails with the expected name
				// as its message. Messages that are skipped are dropped, not requeued.
				Object[] reply = _received.poll(20, TimeUnit.SECONDS);
				assertNotNull(reply, name);
				if (reply[0].equals(name)) {
					return reply[1];
				}
			}
		}
	}

	/** Opens a data connection with one request line; returns a reader of what the daemon sends. */
	private MediaReader request(String line) throws IOException {
		Socket socket = AFUNIXSocket.connectTo(_data);
		_sockets.add(socket);
		// The 20-second read timeout makes a daemon that stops sending fail the test instead of
		// hanging it.
		socket.setSoTimeout(20000);
		socket.getOutputStream().write((line + "\n").getBytes(Charsets.UTF_8));
		// The request is one newline-terminated line; nothing more is written to the data socket
		// after it.
		return new MediaReader(new BufferedInputStream(socket.getInputStream()));
	}

	/**
	 * Skips frames of the other type. reader.read throws EOFException if the daemon closes first,
	 * so this never returns null.
	 */
	private static MediaProtocol.Frame read(MediaReader reader, MediaProtocol.Frame.TYPE type) throws IOException {
		while (true) {
			MediaProtocol.Frame frame = reader.read();
			if (frame.getStreamType() == type) {
				return frame;
			}
		}
	}

	@Test
	void detectsTheCardAndAnswersCommands() throws Exception {
		// a data request waits for the detection, which writes the cache and the thumbnails
		request("input=bmd:0:hdmi;mediaType=v").read();
		// cache/0.json lies under the cache-dir from startDaemon. Exactly one thumbnail file for
		// the HD720p50 mode is expected.
		assertTrue(new File(_dir, "cache/0.json").isFile());
		assertEquals(1, new File(_dir, ".capturecast/blackmagic").list((dir, name) -> name.startsWith("thumbnail_") && name.contains("HD720p50")).length);

		Replies replies = new Replies();
		Socket command = AFUNIXSocket.connectTo(_command);
		_sockets.add(command);
		SocketsIPC.IPCClient ipc = SocketsIPC.createClient(command, AnnotatedHandler.forTarget(replies));

		// The body is null. next waits for CARDS_DETECTED and skips any broadcast that arrives in
		// between.
		ipc.transmit("REQUEST_CARDS", null);
		// The reply maps input ids to cards, and each card maps connector names to inputs under
		// videoInputs.
		Map<?, ?> card = (Map<?, ?>) ((Map<?, ?>) replies.next("CARDS_DETECTED")).get("bmd:0");
		Map<?, ?> hdmi = (Map<?, ?>) ((Map<?, ?>) card.get("videoInputs")).get("V_CONN_HDMI");
		assertEquals(List.of("DISP_MODE_HD720p50"), hdmi.get("displayModes"));
		assertEquals(1, ((Map<?, ?>) card.get("videoInputs")).size());

		ipc.transmit("REQUEST_VERSION", null);
		assertEquals(ImmutableMap.of("daemon", "1.1.7", "driver", "?.?.?"), replies.next("REQUEST_VERSION_RESPONSE"));

		// No reply to SET_SETTINGS is awaited. The REQUEST_SETTINGS sent after it on the same
		// connection supplies the values checked, and the settings file is then searched for the
		// written value.
		ipc.transmit("SET_SETTINGS", ImmutableMap.of("video-log-frequency", 500));
		ipc.transmit("REQUEST_SETTINGS", null);
		Map<?, ?> settings = (Map<?, ?>) replies.next("REQUEST_SETTINGS_RESPONSE");
		assertEquals(500, settings.get("video-log-frequency"));
		assertEquals(60, settings.get("detection-timeout-millis"));
		assertTrue(new String(Files.readAllBytes(CONFIG.toPath()), Charsets.UTF_8).contains("\"video-log-frequency\":500"));
	}

	@Test
	void dataRequestGivesAudioAndVideoFramesAndDumpsAudio() throws Exception {
		MediaReader reader = request("input=bmd:0:hdmi");

		MediaProtocol.Frame video = read(reader, MediaProtocol.Frame.TYPE.VIDEO);
		assertEquals(1280, video.getVideoFormat().getWidth());
		assertEquals(720, video.getVideoFormat().getHeight());
		// 1280 * 720 * 3 / 2 = 1,382,400 bytes, one and a half bytes per pixel.
		assertEquals(1280 * 720 * 3 / 2, video.getSize());

		MediaProtocol.Frame audio = read(reader, MediaProtocol.Frame.TYPE.AUDIO);
		assertEquals(48000, audio.getAudioFormat().getSampleRate());
		assertEquals(2, audio.getAudioFormat().getChannels());
		assertEquals(16, audio.getAudioFormat().getSampleSizeInBits());
		assertTrue(audio.getAudioFormat().isSigned());
		// A multiple of 4 means whole sample frames: 2 channels times 2 bytes for 16 bits each.
		assertEquals(0, audio.getSize() % 4);

		// Dump files are picked out by their DRQ- prefix in the dumps folder named in the
		// settings; at least one of them must be non-empty.
		File[] dumps = new File(_dir, "dumps").listFiles((dir, name) -> name.startsWith("DRQ-"));
		assertTrue(Arrays.stream(dumps).anyMatch(dump -> dump.length() > 0));
	}

	@Test
	void previewSendsOneThumbnailFrame() throws Exception {
		// With preview=true and a full mode name, the daemon sends one frame and then closes,
		// which the second read sees as EOFException.
		MediaReader reader = request("input=bmd:0:hdmi:HD720p50;preview=true");
		assertEquals(1280 * 720 * 3 / 2, reader.read().getSize());
		assertThrows(EOFException.class, reader::read);
	}

	@Test
	void aSecondStartReadsTheCacheAndRedetectReplacesIt() throws Exception {
		// The first request makes sure detection has finished and cache/0.json exists before the
		// file is overwritten.
		request("input=bmd:0;mediaType=v").read();
		// a cached mode without signal keeps its place, with the placeholder as its thumbnail
		Files.write(new File(_dir, "cache/0.json").toPath(),
				"{\"V_CONN_SDI\":{\"displayModes\":[\"DISP_MODE_PAL\"],\"videoConnector\":\"V_CONN_SDI\"}}".getBytes(Charsets.UTF_8));
		// A second daemon gets fresh socket names and, again with user.home swapped, starts while
		// the rewritten cache file is in place.
		AFUNIXSocketAddress command = AFUNIXSocketAddress.of(new File(_dir, "command2.sock"));
		AFUNIXSocketAddress data = AFUNIXSocketAddress.of(new File(_dir, "data2.sock"));
		String home = System.getProperty("user.home");
		System.setProperty("user.home", _dir.getPath());
		try {
			new BlackmagicDaemon(command, data);
		} finally {
			System.setProperty("user.home", home);
		}

		Replies replies = new Replies();
		Socket socket = AFUNIXSocket.connectTo(command);
		_sockets.add(socket);
		SocketsIPC.IPCClient ipc = SocketsIPC.createClient(socket, AnnotatedHandler.forTarget(replies));
		// Polls every 50 ms until the progress value reaches 1. Each round sends a request and
		// waits for the DETECTION_PROGRESS answer to it.
		do {
			Thread.sleep(50);
			ipc.transmit("REQUEST_DETECTION_PROGRESS", null);
		} while (((Number) replies.next("DETECTION_PROGRESS")).doubleValue() < 1);

		Socket preview = AFUNIXSocket.connectTo(data);
		_sockets.add(preview);
		preview.getOutputStream().write("input=bmd:0:sdi:PAL;preview=true\n".getBytes(Charsets.UTF_8));
		MediaProtocol.Frame thumbnail = new MediaReader(preview.getInputStream()).read();
		// 320 * 180 * 3 / 2 = 86,400 bytes, a 320x180 picture rather than a 1280x720 frame.
		assertEquals(320 * 180 * 3 / 2, thumbnail.getSize());

		// After REDETECT only V_CONN_HDMI remains, so the V_CONN_SDI entry written into the cache
		// is gone.
		ipc.transmit("REDETECT", null);
		Map<?, ?> card = (Map<?, ?>) ((Map<?, ?>) replies.next("CARDS_DETECTED")).get("bmd:0");
		assertEquals(ImmutableSet.of("V_CONN_HDMI"), ((Map<?, ?>) card.get("videoInputs")).keySet());
	}

	@Test
	void wrongRequestsAreRefusedAndTheDaemonGoesOn() throws Exception {
		// The bad lines are: no input, an input other than bmd:0, a repeated input key, a preview
		// of that other input, and text with no key. Each must end the data connection before any
		// frame is sent.
		for (String wrong : new String[]{"mediaType=v", "input=bmd:7", "input=bmd:0;input=bmd:0", "input=bmd:7:hdmi:HD720p50;preview=true", "garbage"}) {
			MediaReader reader = request(wrong);
			assertThrows(EOFException.class, reader::read, wrong);
		}
		// A valid request afterwards still gets video, which shows the refusals did not stop the
		// daemon.
		assertEquals(MediaProtocol.Frame.TYPE.VIDEO, request("input=bmd:0:hdmi;mediaType=v").read().getStreamType());
	}
}
