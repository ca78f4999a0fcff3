/*
 * Exercises the Blackmagic capture plugin end to end against a board whose only signal is HDMI in
 * HD720p50. It covers the two command-line testers, the Tester sweep, Reader settings and
 * throttling, configuration parsing and lookup, behaviour without the native library, and a full
 * capture run that streams, dumps audio and records. Console output is captured by swapping
 * System.out in printed, and stdin is swapped to simulate pressing Enter. The tests share the
 * BlackMagic singleton and its first card, so card() reruns detection to put that card into a
 * known state.
 */
package com.obmevan.plugins.capture.blackmagic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.plugins.capture.blackmagic.BlackMagic.BlackMagicConfiguration;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleRate;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EDisplayMode;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoConnector;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;
import com.obmevan.share.utils.interfaces.Callback;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.PointerPointer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

// The stand-in board has a signal on HDMI in HD720p50 only (its defaults).
class BlackMagicTest {

    private static final EVideoConnector HDMI = EVideoConnector.V_CONN_HDMI;
    private static final EDisplayMode HD720P50 = EDisplayMode.DISP_MODE_HD720p50;

    @Test
    void nativeSweepPrintsOnlyTheModeWithSignal() throws Throwable {
        // Asks for SDI and HDMI in a mode with a signal, one without, and one the board lacks;
        // only HDMI in 720p50 may be listed as valid.
        String log = printed(() -> BlackMagicNativeTester.main("--videoConnector=sdi", "--videoConnector=hdmi",
                "--displayMode=720p50", "--displayMode=ntsc", "--displayMode=4k2160p60", "--detectionTimeout=200"));

        assertTrue(log.contains("Valid display modes for blackmagic0 V_CONN_HDMI are: [DISP_MODE_HD720p50]"), log);
        assertFalse(log.contains("V_CONN_SDI are"), log);
        // the board has no 4k modes: configure refuses them instead of timing out
        assertTrue(log.contains("Configuration for session"), log);
    }

    // -a stops once ./raw holds --size bytes; -t counts frames until Enter
    @Test
    void nativeTesterDumpsAudioOfTheSizeAndCountsFramesUntilEnter() throws Throwable {
        // Options shared by both runs, each of which appends its own flag.
        String[] options = {"--board=0", "--videoConnector=hdmi", "--displayMode=720p50", "--audioConnector=embedded",
                "--audioSampleRate=48000", "--audioSampleDepth=16", "--channels=2"};
        // Deleted first so that a file left by an earlier run cannot satisfy the size check.
        new File("raw").delete();
        String[] dump = Arrays.copyOf(options, options.length + 2);
        dump[options.length] = "-a";
        dump[options.length + 1] = "--size=20000";
        printed(() -> BlackMagicNativeTester.main(dump));
        // Only a lower bound is checked, so the dump may end past --size.
        assertTrue(new File("raw").length() >= 20000, new File("raw").length() + " bytes");

        String[] time = Arrays.copyOf(options, options.length + 1);
        time[options.length] = "-t";
        // A piped stdin lets the background thread press Enter after 300 ms, while the tester is
        // counting frames.
        PipedOutputStream enter = new PipedOutputStream();
        System.setIn(new PipedInputStream(enter));
        new Thread(() -> {
            try {
                Thread.sleep(300);
                enter.write('\n');
                enter.close();
            } catch (Exception ignored) {
            }
        }).start();
        String log = printed(() -> BlackMagicNativeTester.main(time));
        // (?s) lets .* span lines; [1-9] requires at least one frame.
        assertTrue(log.matches("(?s).*Read [1-9][0-9]* frames in .*"), log);

        // no signal on SDI, so no frame comes before Enter
        time[1] = "--videoConnector=sdi";
        // Stdin already holds Enter, so this run ends as soon as the tester reads it.
        System.setIn(new ByteArrayInputStream(new byte[]{'\n'}));
        log = printed(() -> BlackMagicNativeTester.main(time));
        // Leaves an empty stdin so that no later test reads a leftover Enter.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        assertTrue(log.contains("Read 0 frames"), log);
    }

    @Test
    void detectionListsTheCardItsInputsAndModesAndSavesPreviews() throws Throwable {
        // The expected preview file name for the HDMI input in HD720p50, passed through
        // createSafeID.
        File preview = new File(StringUtilities.createSafeID("bmd:0:hdmi-DISP_MODE_HD720p50") + ".png");
        // Deleted so that the width check can only read a file this run wrote.
        preview.delete();

        String log = printed(() -> BlackMagicTester.main("--displayMode=720p50", "--displayMode=pal", "--detectionTimeout=200"));

        assertTrue(log.contains("Card ID: bmd:0"), log);
        assertTrue(log.contains("Card Description: Stand-in board"), log);
        assertTrue(log.contains("Available audio inputs: [A_CONN_EMBEDDED]"), log);
        assertTrue(log.contains("Input ID: bmd:0:hdmi"), log);
        assertFalse(log.contains("Input ID: bmd:0:sdi"), log);
        assertTrue(log.contains("Supported display modes: [DISP_MODE_HD720p50]"), log);
        // A width of 1280 shows that the preview holds a full HD720 frame.
        assertEquals(1280, ImageIO.read(preview).getWidth());
        // the results stay on the card, which every later call returns
        BlackMagic.Card card = BlackMagic.getInstance().getCards().get(0);
        // The same object is returned each time, so results set on it persist between calls.
        assertSame(card, BlackMagic.getInstance().getCards().get(0));
        assertEquals(EnumSet.of(HD720P50), card.getVideoInput(HDMI).get().getTestedDisplayModes());
    }

    @Test
    void testerProbesWhatTheBoardHasAndReportsProgress() {
        List<Double> progress = new CopyOnWriteArrayList<>();
        Tester tester = BlackMagic.getInstance().tester(card());
        // SDI passes the board filter but has no signal, so it costs a probe without adding an
        // input.
        tester.setVideoConnectorsToTest(EnumSet.of(EVideoConnector.V_CONN_SDI, HDMI, EVideoConnector.V_CONN_COMPOSITE));
        tester.setDisplayModesToTest(Arrays.asList(HD720P50, EDisplayMode.DISP_MODE_4k2160p60, EDisplayMode.DISP_MODE_UNKNOWN));
        tester.setDetectionTimeoutMillis(200);

        // The callback records every report, in order, for the comparison below.
        Tester.AggregateTesterResult result = tester.test(new Callback<Tester.Progress>() {
            @Override
            public void on(Tester.Progress done, Object... options) {
                progress.add(done.getProgress());
            }
        });

        // composite, 4k and UNKNOWN are not on the board: two probes
        assertEquals(Arrays.asList(0.5, 1.0), progress);
        // Any successful probe takes some time, so the longest duration must be above zero.
        assertTrue(result.getLongestSuccessfulDurationNs() > 0);
        assertEquals(1, tester.getVideoInputs().size());
        BlackMagic.VideoInput input = tester.getVideoInputs().get(0);
        assertEquals("bmd:0:hdmi", input.getID());
        WithVideoMetadata preview = input.getPreviewForDisplayMode(HD720P50);
        assertEquals(new Dimension(1280, 720), preview.size);
        assertEquals(WithVideoMetadata.PIX_FMT.YUV420p, preview.pixFmt);
        // YUV420p uses 1.5 bytes per pixel: 1280 × 720 × 3 / 2 = 1,382,400 bytes.
        assertEquals(1280 * 720 * 3 / 2, preview.length);
        assertEquals(EnumSet.of(EAudioConnector.A_CONN_EMBEDDED), tester.getAudioConnectors());
        // Whether configure refuses NTSC or no frame comes within 100 ms, the probe reports
        // failure.
        assertFalse(Tester.test(card(), HDMI, EDisplayMode.DISP_MODE_NTSC, 100).isSuccessful());
    }

    // the reader takes the audio settings and the --fps throttle
    @Test
    void readerDeliversConfiguredAudioAndThrottledVideo() throws Exception {
        // Mono 44.1 kHz audio and video capped at 10 fps, set on the reader before it starts.
        Reader reader = BlackMagic.getInstance().getReaderForConfiguration(BlackMagicConfiguration.parse("bmd:0:hdmi").get(), false).get()
                .setAudioChannelsNum(1)
                .setAudioSampleRate(EAudioSampleRate.AUDIO_SAMPLE_RATE_44100)
                .throttleVideoIn(10);
        List<WithAudioMetadata> audio = new CopyOnWriteArrayList<>();
        List<WithVideoMetadata> video = new CopyOnWriteArrayList<>();
        reader.registerAListener(audio::add).registerVListener(video::add);

        // Taken before start so that tookMillis covers the whole run used for the fps bound.
        long startNs = System.nanoTime();
        reader.start();
        assertTrue(reader.isRunning());
        Thread.sleep(500);
        reader.stop();
        long tookMillis = (System.nanoTime() - startNs) / 1000000;
        int pictures = video.size();
        // Waits after the snapshot; an unchanged count shows that no picture is delivered after
        // stop returns.
        Thread.sleep(100);

        assertFalse(reader.isRunning());
        assertEquals(pictures, video.size());
        // At 10 fps a run of tookMillis yields about tookMillis / 100 pictures, and +2 allows one
        // extra at each end. For example, 600 ms allows up to 8, and at least 3 shows that frames
        // flowed.
        assertTrue(pictures >= 3 && pictures <= tookMillis / 100 + 2, pictures + " pictures in " + tookMillis + " ms at 10 fps");
        assertEquals(1280 * 720 * 3 / 2, video.get(0).data.length);
        // 44.1 kHz mono, 16 bit at 50 fps: 882 samples, 1764 bytes a frame
        assertTrue(audio.size() >= 20, audio.size() + " audio frames");
        assertEquals(1764, audio.get(0).data.length);
        assertEquals(44100f, audio.get(0).fmt.getSampleRate());
        assertEquals(1, audio.get(0).fmt.getChannels());
    }

    @Test
    void configurationsAreParsedAndLookedUpOnTheDetectedInputs() {
        // Runs detection so that the lookups below see the HDMI input.
        card();
        // The connector matches regardless of case (HDMI), and short names such as ntsc and analog
        // are accepted.
        BlackMagicConfiguration full = BlackMagicConfiguration.parse("bmd:0:HDMI:ntsc:analog").get();
        assertEquals(0, full.getIndex());
        assertEquals(HDMI, full.getVideoConnector());
        assertEquals(EDisplayMode.DISP_MODE_NTSC, full.getDisplayMode());
        assertEquals(EAudioConnector.A_CONN_ANALOG, full.getAudioConnector());
        // A null string, a wrong prefix, a non-numeric index and an unknown connector each give no
        // configuration.
        for (String wrong : new String[]{null, "hdmi:0", "bmd:x", "bmd:0:bogus"})
            assertFalse(BlackMagicConfiguration.parse(wrong).isPresent(), wrong);

        BlackMagic magic = BlackMagic.getInstance();
        // Parts left out of the string take the detected HDMI input, its HD720p50 mode and
        // embedded audio.
        Reader defaults = magic.getReaderForConfiguration(BlackMagicConfiguration.parse("bmd:0").get(), false).get();
        assertEquals(HDMI, defaults.getVideoConnector());
        assertEquals(HD720P50, defaults.getDisplayMode());
        assertEquals(EAudioConnector.A_CONN_EMBEDDED, defaults.getAudioConnector());
        assertNotNull(defaults.getPixelFormat());
        // Index 3 has no card and SDI has no detected input, so neither yields a reader.
        assertFalse(magic.getReaderForConfiguration(BlackMagicConfiguration.parse("bmd:3").get(), false).isPresent());
        assertFalse(magic.getReaderForConfiguration(BlackMagicConfiguration.parse("bmd:0:sdi").get(), false).isPresent());
        // without a signal in NTSC, verification rolls back to the detected mode
        assertEquals(EDisplayMode.DISP_MODE_NTSC, magic.getReaderForConfiguration(full, false).get().getDisplayMode());
        // With verification on, NTSC gets no signal, so the reader keeps the detected HD720p50
        // instead.
        assertEquals(HD720P50, magic.getReaderForConfiguration(full, true).get().getDisplayMode());
    }

    @Test
    void aReaderTheBoardCannotConfigureFailsToStart() {
        BlackMagic.Card card = card();
        // The board lacks 4k, so the failure comes from configure at start instead of a timeout.
        Reader reader = BlackMagic.getInstance().getReaderForCard(card).setVideoInput(card.getVideoInputs().get(0)).setDisplayMode(EDisplayMode.DISP_MODE_4k2160p60);
        IllegalStateException failure = assertThrows(IllegalStateException.class, reader::start);
        assertTrue(failure.getMessage().contains("configure"), failure.getMessage());
        // A failed start must leave the reader not running.
        assertFalse(reader.isRunning());
    }

    @Test
    void wrongOptionsAreAnsweredAsTheTesterDoes() throws Throwable {
        // --board indexes the boards while the options are parsed
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> BlackMagicTester.main("--board=3"));
        // an unknown connector matches nothing: no input is tested, none is listed
        String log = printed(() -> BlackMagicTester.main("--videoConnector=bogus", "--displayMode=720p50"));
        // The card is still printed even though no input was tested.
        assertTrue(log.contains("Card ID: bmd:0"), log);
        assertFalse(log.contains("Input ID:"), log);
    }

    @Test
    void noCardsWithoutTheNativeLibrary() throws Exception {
        // Rebuilds the class path without any bmd-native entry, so BlackMagic loads in a loader
        // that cannot reach its native library.
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
            if (!entry.contains("bmd-native"))
                classPath.add(new File(entry).toURI().toURL());
        // The platform loader is the parent, so classes are not taken from the application class
        // path that the test itself uses.
        try (URLClassLoader loader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            Class<?> magic = loader.loadClass(BlackMagic.class.getName());
            Object instance = magic.getMethod("getInstance").invoke(null);
            // Reflection is needed because this BlackMagic class is distinct from the one the test
            // imports.
            assertEquals(Collections.emptyList(), magic.getMethod("getCards").invoke(instance));
        }
    }

    // Main t -s -a -w with every option given: streams to a viewer on loopback, dumps ./rawB, records ./output.mp4
    @Test
    void captureStreamsDumpsAudioAndRecords() throws Exception {
        int port;
        // Binding port 0 picks a free loopback port, which is released for the stream server to
        // use.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // CWSStreamServer reads this property when it starts.
        System.setProperty("cws.port", Integer.toString(port));
        new File("rawB").delete();
        new File("output.mp4").delete();
        PipedOutputStream enter = new PipedOutputStream();
        PrintStream out = System.out;
        System.setIn(new PipedInputStream(enter));
        // The capture's console output is discarded, and the real System.out is restored in
        // finally.
        System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
        // main blocks until Enter, so it runs on its own thread while this one acts as the viewer.
        Thread capture = new Thread(() -> {
            try {
                BlackMagicTester.main("-s", "-a", "-w", "--board=0", "--videoConnector=hdmi", "--displayMode=720p50", "--detectionTimeout=200",
                        "--audioConnector=embedded", "--audioSampleRate=48000", "--audioSampleDepth=16", "--channels=2");
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
        BlockingQueue<byte[]> pictures = new LinkedBlockingQueue<>();
        try {
            capture.start();
            WebSocket viewer = null;
            // Retries every 100 ms, for about 10 s at most, because the server comes up only once
            // the capture has started.
            for (int tries = 0; viewer == null && tries < 100; tries++) {
                try {
                    viewer = HttpClient.newHttpClient().newWebSocketBuilder()
                            .buildAsync(URI.create("ws://localhost:" + port + "/stream"), collector(pictures)).get();
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(viewer);
            byte[] jpeg = pictures.poll(10, TimeUnit.SECONDS);
            // Two pictures must arrive, and the first is decoded to check its 1280 × 720 size.
            assertNotNull(pictures.poll(10, TimeUnit.SECONDS));
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(jpeg));
            assertEquals(1280, picture.getWidth());
            assertEquals(720, picture.getHeight());
            // Lets audio and video accumulate before Enter ends the capture.
            Thread.sleep(500);
            enter.write('\n');
            enter.flush();
            // The join is bounded, so a capture that hangs fails the test instead of blocking it.
            capture.join(20000);
        } finally {
            System.setOut(out);
            System.setIn(new ByteArrayInputStream(new byte[0]));
        }

        assertFalse(capture.isAlive());
        // the last stream stopped: the server is gone and no longer keeps the program running
        assertTrue(closed(port), "still serving on " + port);
        long rawB = new File("rawB").length();
        // 16-bit stereo makes each sample frame 4 bytes, so a whole number of frames leaves the
        // length divisible by 4.
        assertTrue(rawB > 0 && rawB % 4 == 0, rawB + " bytes of audio");
        // the writer finishes the file on its own threads after main returns
        AVFormatContext recording = new AVFormatContext(null);
        // Each try starts from an unallocated context, which avformat_open_input fills on success.
        // After the last failed try, recording is still unallocated, which the isNull check
        // catches.
        for (int tries = 0; tries < 100 && avformat.avformat_open_input(recording, "output.mp4", null, null) != 0; tries++) {
            recording = new AVFormatContext(null);
            Thread.sleep(100);
        }
        assertFalse(recording.isNull(), "output.mp4 does not read back");
        assertTrue(avformat.avformat_find_stream_info(recording, (PointerPointer<?>) null) >= 0);
        // The recording must contain two streams.
        assertEquals(2, recording.nb_streams());
        avformat.avformat_close_input(recording);
    }

    private static boolean closed(int port) throws InterruptedException {
        // Connects every 100 ms for about 5 s; a refused connection means the port is no longer
        // served.
        for (int tries = 0; tries < 50; tries++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(100);
            } catch (IOException refused) {
                return true;
            }
        }
        return false;
    }

    private static WebSocket.Listener collector(BlockingQueue<byte[]> pictures) {
        // Reassembles fragmented binary messages: parts accumulate until the last one, then the
        // whole message is queued and the buffer is cleared.
        return new WebSocket.Listener() {
            private final ByteArrayOutputStream _message = new ByteArrayOutputStream();

            @Override
            public CompletionStage<?> onBinary(WebSocket socket, ByteBuffer data, boolean last) {
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                _message.write(bytes, 0, bytes.length);
                if (last) {
                    pictures.add(_message.toByteArray());
                    _message.reset();
                }
                // Asks the client for the next message; without this request no further messages
                // are delivered.
                socket.request(1);
                // Returning null tells the client that the data buffer can be reused at once.
                return null;
            }
        };
    }

    /**
     * The card, with its HDMI input detected in HD720p50.
     */
    private static BlackMagic.Card card() {
        BlackMagic.Card card = BlackMagic.getInstance().getCards().get(0);
        Tester tester = BlackMagic.getInstance().tester(card);
        tester.setVideoConnectorsToTest(EnumSet.of(HDMI));
        tester.setDisplayModesToTest(EnumSet.of(HD720P50));
        tester.test();
        // Stores the sweep's results on the card, so other tests and later lookups see the
        // detected HDMI input.
        card.setVideoInputs(tester.getVideoInputs());
        card.setAudioConnectors(tester.getAudioConnectors());
        return card;
    }

    private static String printed(Executable run) throws Throwable {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        // System.out is restored even when run throws, and the capture is decoded with the
        // platform charset.
        try {
            run.execute();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }
}
