/*
 * Runs a command-line harness over the BmdNative capture API, in one of four modes picked by
 * flags. With -l it repeats the sweep forever, with -a it records audio frames to a file, and with
 * -t it counts frames and reports a rate. With none of these flags it tries each board, video
 * connector and display mode combination and reports which ones deliver video within a timeout.
 * Every mode makes the native calls in one order: bmdCaptureInit yields a session id, then
 * bmdCaptureSetCallback, bmdCaptureConfigure, bmdCaptureStart, and finally bmdCaptureStop and
 * bmdCaptureUninit. Frames reach onInputFrameArrived overrides, which keep state that the caller
 * reads once capture ends.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.utils.time.FPS;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("ConstantConditions")
public class BlackMagicNativeTester {
	/**
	 * Pixel format used by all three capture modes, passed to bmdCaptureConfigure by its ordinal.
	 */
	private static final BmdNative.EPixelFormat DEFAULT_PIXEL_FORMAT     = BmdNative.EPixelFormat.PIX_FMT_YUV420P;
	/**
	 * Default wait for the first video frame in the sweep; a positive detection timeout from the
	 * arguments replaces it.
	 */
	private static final int                    VIDEO_DETECTION_TIMEOUT_MILLIS = 500;

	//pass enum argument names to test a specific configuration
	@SuppressWarnings("Convert2Diamond")
	public static void main(String... argv) {
		// Maps each board to its connectors and the display modes that passed; LinkedHashMap keeps
		// the summary in the order the boards were tested.
		Map<BmdNative.BmdBoard, Map<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>>> valid =
				new LinkedHashMap<BmdNative.BmdBoard, Map<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>>>();
		// The arguments are parsed first, but the mode flags below are looked up in the raw argv.
		BlackMagicArguments args = new BlackMagicArguments(argv);

		//parse out loop mode here
		if(Arrays.asList(argv).contains("-l")) {
			loop();
			return;
		}
		if(Arrays.asList(argv).contains("-a")) {
			dumpAudio(args);
			return;
		}
		if(Arrays.asList(argv).contains("-t")) {
			time(args);
			return;
		}

		System.out.println("Beginning tests...");

		long startTime = System.nanoTime();

		// By default the sweep covers every detected board and every enum constant; each list is
		// replaced only when the arguments give a non-empty one.
		List<BmdNative.BmdBoard>        boards      = Arrays.asList(BmdNative.bmdGetBoards());
		List<BmdNative.EVideoConnector> vConnectors = Arrays.asList(BmdNative.EVideoConnector.values());
		List<BmdNative.EDisplayMode>    dispModes   = Arrays.asList(BmdNative.EDisplayMode.values());

		if(!args.getBoards().isEmpty()) {
			boards = args.getBoards();
		}
		if(!args.getDisplayModes().isEmpty()) {
			dispModes = args.getDisplayModes();
		}
		if(!args.getVideoConnectors().isEmpty()) {
			vConnectors = args.getVideoConnectors();
		}

		int timeoutMillis = VIDEO_DETECTION_TIMEOUT_MILLIS;
		// Zero or a negative value keeps the 500 ms default.
		if(args.getDetectionTimeoutMillis() > 0) {
			timeoutMillis = args.getDetectionTimeoutMillis();
		}
		// Each combination is a separate native session, so the run grows as boards × connectors ×
		// modes: for example 2 boards, 3 connectors and 10 modes give 60 tests, each of which can
		// wait for the full timeout.
		for(BmdNative.BmdBoard board : boards) {
			Map<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>> validForBoard =
					new LinkedHashMap<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>>();
			for(BmdNative.EVideoConnector vConn : vConnectors) {
				for(BmdNative.EDisplayMode dispMode : dispModes) {
					System.out.println("----");
					System.out.println("Testing board " + board.getID() + "; video connector " + vConn + "; display mode " + dispMode);
					long testStartNanos = System.nanoTime();
					boolean result = test(board, vConn, dispMode, timeoutMillis);
					System.out.println("Test result: " + result);
					System.out.println("Test time: " + (System.nanoTime() - testStartNanos) + " [ns]");
					System.out.println("----\n");
					if(result) {
						// A connector gets a set only once one of its modes passes, so connectors
						// with no passing mode never show up in the summary, and a board with none
						// prints nothing.
						if(!validForBoard.containsKey(vConn)) {
							// An EnumSet prints the modes in declaration order, not in the order
							// they passed.
							validForBoard.put(vConn, EnumSet.noneOf(BmdNative.EDisplayMode.class));
						}
						validForBoard.get(vConn).add(dispMode);
					}
				}
			}
			valid.put(board, validForBoard);
		}

		System.out.println("Tests are finished, total time was " + (System.nanoTime() - startTime) + " nanos");
		System.out.println("----");
		for(Map.Entry<BmdNative.BmdBoard, Map<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>>> entry : valid.entrySet()) {
			for(Map.Entry<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>> connectorModes : entry.getValue().entrySet()) {
				System.out.println("Valid display modes for blackmagic" + entry.getKey().getID() + " " + connectorModes.getKey() + " are: " + connectorModes.getValue());
			}
		}
	}

	private static void loop() {
		while(true) {
			// Called with no arguments, so each pass runs the default full sweep and never the -a
			// or -t modes.
			main();
		}
	}

	/**
	 * Returns true only if setup succeeds and a video frame arrives before the timeout; any
	 * failing native step returns false. The finally block stops and uninitializes the session on
	 * every path, including early returns, so each init is paired with a stop and an uninit.
	 */
	private static boolean test(BmdNative.BmdBoard board, BmdNative.EVideoConnector vConn, BmdNative.EDisplayMode dispMode, int timeoutMillis) {
		String     sessionName = board.getID() + "/" + vConn + "/" + dispMode;
		// The session id is not checked here; a bad id shows up as a failure in the calls that
		// follow.
		final int   sessionID   = BmdNative.bmdCaptureInit(board.getID());

		System.out.println("Session id is: " + sessionID + " [" + sessionName + "]");
		try {
			TestCallback callback = new TestCallback();
			if(callback.bmdCaptureSetCallback(board.getID(), sessionID) < 0) {
				//noinspection StringConcatenationMissingWhitespace
				System.out.println("SetCallback for session " + sessionID + " [" + sessionName + "]" + " failed!");
				return false;
			}
			// Audio settings are fixed at 48 kHz, 16-bit, two channels, embedded audio. Display
			// mode, pixel format, audio connector and input flags go by ordinal, while video
			// connector, rate and sample type go by value(), so reordering those enum constants
			// changes what gets passed.
			if(BmdNative.bmdCaptureConfigure
					(
							board.getID(),
							sessionID,
							dispMode.ordinal(),
							DEFAULT_PIXEL_FORMAT.ordinal(),
							BmdNative.EAudioSampleRate.AUDIO_SAMPLE_RATE_48000.value(),
							BmdNative.EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT.value(),
							2,
							vConn.value(),
							BmdNative.EAudioConnector.A_CONN_EMBEDDED.ordinal(),
							BmdNative.EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal()
					) < 0) {
				//noinspection StringConcatenationMissingWhitespace
				System.out.println("Configuration for session " + sessionID + " [" + sessionName + "]" + " failed!");
				return false;
			}
			if(BmdNative.bmdCaptureStart(board.getID(), sessionID) < 0) {
				//noinspection StringConcatenationMissingWhitespace
				System.out.println("Start capture for session " + sessionID + " [" + sessionName + "]" + " failed!");
				return false;
			}
			boolean isValid = false;
			try {
				// Blocks until the callback completes the future with a video frame or the timeout
				// runs out.
				isValid = callback.get(timeoutMillis, TimeUnit.MILLISECONDS);
			}
			catch(TimeoutException ignored) {
			}
			catch(Exception ex) {
				// Interruption or an execution failure is rethrown unchecked; the finally block
				// still releases the session.
				throw new RuntimeException(ex);
			}
			return isValid;
		}
		finally {
			System.out.println("Closing down session " + sessionID + " [" + sessionName + "]");
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			System.out.println("Uninitializing session " + sessionID + " [" + sessionName + "]");
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
		}
	}

	/**
	 * Uses each setting from the arguments, or prompts for it when it is missing. Menus are
	 * numbered from 1 and the choice minus one indexes values(), so input outside 1..n throws
	 * ArrayIndexOutOfBoundsException and non-numeric input throws from Scanner.
	 */
	private static void dumpAudio(final BlackMagicArguments args) {
		int choice = 0, i = 1;
		BmdNative.BmdBoard[] boards = BmdNative.bmdGetBoards();

		Scanner in                  = new Scanner(System.in);
		BmdNative.BmdBoard        board          = args.getBoard();
		BmdNative.EVideoConnector vConnector     = null;
		BmdNative.EDisplayMode    displayMode    = null;
		BmdNative.EAudioConnector audioConnector = null;
		BmdNative.EAudioSampleRate       rate           = null;
		BmdNative.EAudioSampleType       type           = null;
		// -1 marks the count as unset; any argument value below 1 triggers the prompt.
		int                       numChannels    = -1;

		if(board == null) {
			println("Choose board:");

			for(BmdNative.BmdBoard b : boards) {
				println(i, "): ", "blackmagic" + b.getID() + " [" + b.getModel() + "]");

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			// For example, entering 2 picks boards[1], the second board listed.
			board = boards[choice - 1];
		}
		if((vConnector = args.getVideoConnector()) == null) {
			println("Choose video connector:");

			i = 1;
			for(BmdNative.EVideoConnector connector : BmdNative.EVideoConnector.values()) {
				println(i, "): ", connector);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			vConnector = BmdNative.EVideoConnector.values()[choice - 1];
		}
		if((displayMode = args.getDisplayMode()) == null) {
			println("Choose display mode:");

			i = 1;
			for(BmdNative.EDisplayMode d : BmdNative.EDisplayMode.values()) {
				println(i, "): ", d);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			displayMode = BmdNative.EDisplayMode.values()[choice - 1];
		}
		if((audioConnector = args.getAudioConnector()) == null) {
			println("Choose audio connector:");

			i = 1;
			for(BmdNative.EAudioConnector d : BmdNative.EAudioConnector.values()) {
				println(i, "): ", d);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			audioConnector = BmdNative.EAudioConnector.values()[choice - 1];
		}
		if((rate = args.getAudioSampleRate()) == null) {
			println("Choose audio sample rate:");

			// The counter starts at 0 here and prints i + 1, which gives the same 1-based
			// numbering as the menus above.
			i = 0;
			for(BmdNative.EAudioSampleRate r : BmdNative.EAudioSampleRate.values()) {
				println((i + 1), "): ", r);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			rate = BmdNative.EAudioSampleRate.values()[choice - 1];
		}
		if((type = args.getAudioSampleDepth()) == null) {
			println("Choose audio sample depth:");

			i = 0;
			for(BmdNative.EAudioSampleType t : BmdNative.EAudioSampleType.values()) {
				println((i + 1), "): ", t);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			type = BmdNative.EAudioSampleType.values()[choice - 1];
		}
		if((numChannels = args.getChannels()) < 1) {
			println("Number of audio channels? ");
			numChannels = in.nextInt();
		}
		println("Starting capture session with board ", board.getID(),
				", video connector ", vConnector,
				", audio connector ", audioConnector,
				", display mode ", displayMode,
				", sample rate ", rate,
				", sample type ", type,
				", number of channels ", numChannels);
		final int sessionID = BmdNative.bmdCaptureInit(board.getID());
		println("Session id is: ", sessionID);

		// The constructor creates or truncates the file "raw" in the working directory before any
		// native call; if that fails it throws RuntimeException.
		AudioCallback callback = new AudioCallback();
		if(callback.bmdCaptureSetCallback(board.getID(), sessionID) < 0) {
			//noinspection StringConcatenationMissingWhitespace
			println("SetCallback for session ", sessionID, " failed!");
			// Each failure path stops, uninitializes and closes the output file, so whatever was
			// written gets flushed.
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
			callback.close();
			return;
		}
		// Unlike test, this passes the chosen rate, sample type, channel count and audio
		// connector.
		if(BmdNative.bmdCaptureConfigure
				(
						board.getID(),
						sessionID,
						displayMode.ordinal(),
						DEFAULT_PIXEL_FORMAT.ordinal(),
						rate.value(),
						type.value(),
						numChannels,
						vConnector.value(),
						audioConnector.ordinal(),
						BmdNative.EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal()
				) < 0) {
			//noinspection StringConcatenationMissingWhitespace
			println("Configuration for session ", sessionID, " failed!");
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
			callback.close();
			return;
		}
		if(BmdNative.bmdCaptureStart(board.getID(), sessionID) < 0) {
			//noinspection StringConcatenationMissingWhitespace
			println("Start capture for session ", sessionID, " failed!");
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
			callback.close();
			return;
		}

		println("Starting capture and writing raw audio data to `raw`.");
		// With a size given, the file length is polled once a second until it reaches that many
		// bytes. For example, 1000000 bytes at 48 kHz, 16-bit stereo (192000 bytes/s) stops after
		// about six polls. An interrupt ends the wait early.
		if(args.getSize() >= 1) {
			int  size = args.getSize();
			File raw  = callback.getFile();
			while(raw.length() < size) {
				try {
					Thread.sleep(1000);
				}
				catch(InterruptedException e) {
					break;
				}
			}
		}
		else {
			try {
				// Closing this reader also closes System.in, so the Scanner cannot read again
				// afterwards.
				final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
				println("Press enter key to stop.");
				stdin.readLine();
				stdin.close();
			}
			catch(IOException ignored) {
			}
		}
		println("Closing down session ", sessionID);
		BmdNative.bmdCaptureStop(board.getID(), sessionID);
		println("Uninitializing session ", sessionID);
		BmdNative.bmdCaptureUninit(board.getID(), sessionID);
		// The file is closed only after stop and uninit; a close failure surfaces as
		// RuntimeException.
		if(callback != null) {
			callback.close();
		}
	}

	/**
	 * Gathers settings the same way as dumpAudio, then captures until Enter is pressed and reports
	 * a frame count and rate. FPSCallback holds no file, so the failure paths only stop and
	 * uninitialize.
	 */
	private static void time(final BlackMagicArguments args) {
		int choice = 0, i = 1;
		BmdNative.BmdBoard[] boards = BmdNative.bmdGetBoards();

		Scanner in                  = new Scanner(System.in);
		BmdNative.BmdBoard        board          = args.getBoard();
		BmdNative.EVideoConnector vConnector     = null;
		BmdNative.EDisplayMode    displayMode    = null;
		BmdNative.EAudioConnector audioConnector = null;
		BmdNative.EAudioSampleRate       rate           = null;
		BmdNative.EAudioSampleType       type           = null;
		int                       numChannels    = -1;

		if(board == null) {
			println("Choose board:");

			for(BmdNative.BmdBoard b : boards) {
				println(i, "): ", "blackmagic" + b.getID() + " [" + b.getModel() + "]");

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			board = boards[choice - 1];
		}
		if((vConnector = args.getVideoConnector()) == null) {
			println("Choose video connector:");

			i = 1;
			for(BmdNative.EVideoConnector connector : BmdNative.EVideoConnector.values()) {
				println(i, "): ", connector);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			vConnector = BmdNative.EVideoConnector.values()[choice - 1];
		}
		if((displayMode = args.getDisplayMode()) == null) {
			println("Choose display mode:");

			i = 1;
			for(BmdNative.EDisplayMode d : BmdNative.EDisplayMode.values()) {
				println(i, "): ", d);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			displayMode = BmdNative.EDisplayMode.values()[choice - 1];
		}
		if((audioConnector = args.getAudioConnector()) == null) {
			println("Choose audio connector:");

			i = 1;
			for(BmdNative.EAudioConnector d : BmdNative.EAudioConnector.values()) {
				println(i, "): ", d);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			audioConnector = BmdNative.EAudioConnector.values()[choice - 1];
		}
		if((rate = args.getAudioSampleRate()) == null) {
			println("Choose audio sample rate:");

			i = 0;
			for(BmdNative.EAudioSampleRate r : BmdNative.EAudioSampleRate.values()) {
				println((i + 1), "): ", r);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			rate = BmdNative.EAudioSampleRate.values()[choice - 1];
		}
		if((type = args.getAudioSampleDepth()) == null) {
			println("Choose audio sample depth:");

			i = 0;
			for(BmdNative.EAudioSampleType t : BmdNative.EAudioSampleType.values()) {
				println((i + 1), "): ", t);

				i++;
			}

			println();
			print("? ");
			choice = in.nextInt();

			type = BmdNative.EAudioSampleType.values()[choice - 1];
		}
		if((numChannels = args.getChannels()) < 1) {
			println("Number of audio channels? ");
			numChannels = in.nextInt();
		}
		println("Starting capture session with board ", board.getID(),
				", video connector ", vConnector,
				", audio connector ", audioConnector,
				", display mode ", displayMode,
				", sample rate ", rate,
				", sample type ", type,
				", number of channels ", numChannels);
		int sessionID = BmdNative.bmdCaptureInit(board.getID());
		println("Session id is: ", sessionID);

		FPSCallback callback = new FPSCallback();
		if(callback.bmdCaptureSetCallback(board.getID(), sessionID) < 0) {
			//noinspection StringConcatenationMissingWhitespace
			println("SetCallback for session ", sessionID, " failed!");
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
			return;
		}
		if(BmdNative.bmdCaptureConfigure
				(
						board.getID(),
						sessionID,
						displayMode.ordinal(),
						DEFAULT_PIXEL_FORMAT.ordinal(),
						rate.value(),
						type.value(),
						numChannels,
						vConnector.value(),
						audioConnector.ordinal(),
						BmdNative.EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal()
				) < 0) {
			//noinspection StringConcatenationMissingWhitespace
			println("Configuration for session ", sessionID, " failed!");
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
			return;
		}
		if(BmdNative.bmdCaptureStart(board.getID(), sessionID) < 0) {
			//noinspection StringConcatenationMissingWhitespace
			println("Start capture for session ", sessionID, " failed!");
			BmdNative.bmdCaptureStop(board.getID(), sessionID);
			BmdNative.bmdCaptureUninit(board.getID(), sessionID);
			return;
		}

		println("Starting capture.");
		try {
			final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			println("Press enter key to stop.");
			stdin.readLine();
			stdin.close();
		}
		catch(IOException ignored) {
		}
		println("Closing down session ", sessionID);
		BmdNative.bmdCaptureStop(board.getID(), sessionID);
		println("Uninitializing session ", sessionID);
		BmdNative.bmdCaptureUninit(board.getID(), sessionID);
		// The counter is created on the first frame, so it is null when no frame arrived.
		if(callback.getFPSCounter() == null) {
			println("Read 0 frames");
		}
		else {
			// Elapsed time runs from the first frame until now, after uninit, not from the capture
			// start; the count covers every stream type.
			println("Read ", callback.getFPSCounter().getCount() + " frames in " + (callback.getElapsedTime()) + " ns: " + callback.getFPSCounter().getCountPerUnit(TimeUnit.SECONDS) + " frames/sec");
		}
	}

	private static void header(String text) {
		System.out.println("----------[" + text + "]----------");
	}

	/**
	 * Prints the arguments with no separators between them; with no arguments it prints only a
	 * newline.
	 */
	private static void println(Object... objects) {
		print(objects);
		System.out.println();
	}

	private static void print(Object... objects) {
		for(Object object : objects) {
			System.out.print(object);
		}
	}

	/**
	 * A Future<Boolean> that is completed by the first video frame; later frames and audio frames
	 * change nothing. cancel always returns false and never cancels.
	 */
	private static class TestCallback extends BmdNative.CallBacks implements Future<Boolean> {
		private final SettableFuture<Boolean> _future = new SettableFuture<Boolean>();
		private final Object   LOCK   = new Object();
		private       Boolean _valid;

		@Override
		public void onInputFrameArrived(BmdNative.Frame frame) {
			// LOCK and the _valid check make sure the future is set only once, even if frames
			// arrive at the same time.
			synchronized(LOCK) {
				// A null frame or an audio frame leaves the future pending, so test ends up with a
				// timeout.
				if(_valid == null && frame != null) {
					if(frame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_VIDEO) {
						_valid = true;
						_future.set(_valid);
					}
				}
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		@Override
		public boolean isCancelled() {
			return _future.isCancelled();
		}

		@Override
		public boolean isDone() {
			return _future.isDone();
		}

		@Override
		public Boolean get() throws InterruptedException, ExecutionException {
			return _future.get();
		}

		@Override
		public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			return _future.get(timeout, unit);
		}

		/**
		 * A FutureTask whose task does nothing; its result can come only from set. run and
		 * runAndReset are overridden to do nothing, so running the task cannot complete it with
		 * null.
		 */
		private static class SettableFuture<T> extends FutureTask<T> {
			public SettableFuture() {
				super(new Runnable() {
					@Override
					public void run() {
					}
				}, null);
			}

			@Override
			public void set(T value) {
				// FutureTask.set is protected; this override makes it public to the enclosing
				// callback.
				super.set(value);
			}

			@Override
			public void run() {
			}

			@Override
			public boolean runAndReset() {
				return false;
			}
		}
	}

	/**
	 * Appends the raw data bytes of each audio frame to the file "raw", in arrival order, with no
	 * header and no framing. Video frames are dropped.
	 */
	private static class AudioCallback extends BmdNative.CallBacks {
		private final Object  LOCK = new Object();
		private       DataOutputStream _out;
		private       File             _raw;

		public AudioCallback() {
			try {
				_raw = new File("raw");
				_out = new DataOutputStream(new FileOutputStream(_raw));
			}
			catch(IOException e) {
				//noinspection ProhibitedExceptionThrown
				throw new RuntimeException(e);
			}
		}

		public File getFile() {
			return _raw;
		}

		@Override
		public void onInputFrameArrived(BmdNative.Frame frame) {
			// Writes are serialized so that data from concurrent frames does not interleave in the
			// file.
			synchronized(LOCK) {
				if(frame != null) {
					if(frame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_AUDIO) {
						try {
							_out.write(frame.getData());
						}
						catch(IOException e) {
							// A failed write is printed and skipped, so the file can miss that
							// frame's bytes while capture goes on.
							e.printStackTrace();
						}
					}
				}
			}
		}

		/**
		 * Flushes and closes the stream; an IOException is rethrown unchecked.
		 */
		public void close() {
			try {
				_out.flush();
				_out.close();
			}
			catch (IOException e) {
				//noinspection ProhibitedExceptionThrown
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Counts every non-null frame it receives, audio or video, and prints its type and size. The
	 * counter and start time are created when the first frame arrives.
	 */
	private static class FPSCallback extends BmdNative.CallBacks {
		private FPS.VO.Counter _fpsCounter;
		/**
		 * -1 means no frame has arrived yet; the first frame replaces it with the current
		 * nanoTime.
		 */
		private long _startTime = -1;

		@Override
		public void onInputFrameArrived(BmdNative.Frame frame) {
			if(_startTime == -1) {
				_startTime = System.nanoTime();
				_fpsCounter = new FPS.VO.Counter();
			}
			_fpsCounter.increment(1);
			BlackMagicNativeTester.println("Read frame with type ", frame.getStreamType(), " and ", frame.getSize(), " bytes of data");
		}

		public long getElapsedTime() {
			// Only meaningful after a frame has arrived; time checks getFPSCounter for null before
			// calling this.
			return System.nanoTime() - _startTime;
		}

		public FPS.VO.Counter getFPSCounter() {
			return _fpsCounter;
		}
	}
}
