/*
 * Probes a card's video connectors in a set of display modes to find the pairs that carry a
 * signal. test(Callback) first keeps only the requested connectors whose bit is set in the board's
 * input caps, and only the requested modes the board lists. It then runs the static one-shot probe
 * for every remaining connector and mode pair, and keeps the first frame of each success as a
 * preview. A connector with at least one working mode becomes a VideoInput, and audio seen in any
 * successful probe marks the embedded audio connector. The results are stored on the instance for
 * getVideoInputs and getAudioConnectors, and each finished sweep replaces them.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EDisplayMode;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoConnector;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the inputs of a card that carry a signal: each connector is probed in each display mode, and
 * a probe succeeds when a video frame arrives within the detection timeout. The connectors and modes
 * the board does not list, and DISP_MODE_UNKNOWN, are skipped.
 */
public class Tester {

    private static final Logger LOGGER = Logger.getLogger(Tester.class.getName());
    /**
     * Each probe waits this long. A success returns as soon as its first frame arrives, so a sweep
     * of N pairs with no signal costs at least N × 500 ms.
     */
    static final long DEFAULT_DETECTION_TIMEOUT_MILLIS = 500;

    private final BlackMagic.Card _card;
    /**
     * Every connector is requested by default. test() drops those missing from the board's input
     * caps, so asking for more than the board has adds no probes.
     */
    private Collection<EVideoConnector> _videoConnectors = EnumSet.allOf(EVideoConnector.class);
    private Collection<EDisplayMode> _displayModes = EDisplayMode.ALL_EXCEPT_UNKNOWN;
    private long _detectionTimeoutMillis = DEFAULT_DETECTION_TIMEOUT_MILLIS;
    /**
     * Empty until test() finishes, then an immutable copy of that sweep's inputs.
     */
    private List<BlackMagic.VideoInput> _videoInputs = Collections.emptyList();
    /**
     * Empty until a test finishes, and afterwards either empty or only A_CONN_EMBEDDED, since that
     * is the single value the sweep ever adds.
     */
    private Set<EAudioConnector> _audioConnectors = EnumSet.noneOf(EAudioConnector.class);

    Tester(BlackMagic.Card card) {
        _card = card;
    }

    /**
     * The collection is kept by reference, so changes made to it before test() still count. Null
     * elements are skipped when the sweep filters.
     */
    public void setVideoConnectorsToTest(Collection<EVideoConnector> videoConnectors) {
        _videoConnectors = videoConnectors;
    }

    public void setDisplayModesToTest(Collection<EDisplayMode> displayModes) {
        _displayModes = displayModes;
    }

    /**
     * A zero or negative value makes await return at once, so a probe then succeeds only if a
     * frame lands before its reader is stopped.
     */
    public void setDetectionTimeoutMillis(long detectionTimeoutMillis) {
        _detectionTimeoutMillis = detectionTimeoutMillis;
    }

    /**
     * Runs the same sweep and discards the progress reports.
     */
    public AggregateTesterResult test() {
        return test(Callback.noop);
    }

    /**
     * Probes every connector and display mode to test, calling back the share done after each probe.
     */
    public AggregateTesterResult test(Callback<Progress> progressCallback) {
        // Collects the modes the board reports so that the requested modes can be intersected with
        // them.
        BmdNative.BmdBoard board = _card.getBoard();
        Set<EDisplayMode> boardModes = EnumSet.noneOf(EDisplayMode.class);
        for (BmdNative.DisplayMode mode : board.getDisplayModes())
            boardModes.add(mode.getDisplayMode());
        // A connector is kept when its value bit appears in the input-caps mask. For example, caps
        // with only the HDMI bit keep HDMI and drop SDI and composite.
        List<EVideoConnector> connectors = Lists.newArrayList();
        for (EVideoConnector connector : _videoConnectors)
            if (connector != null && (board.getInputCaps() & connector.value()) != 0)
                connectors.add(connector);
        // Keeps the order of _displayModes. DISP_MODE_UNKNOWN is excluded even if the board lists
        // it.
        List<EDisplayMode> modes = Lists.newArrayList();
        for (EDisplayMode mode : _displayModes)
            if (mode != null && mode != EDisplayMode.DISP_MODE_UNKNOWN && boardModes.contains(mode))
                modes.add(mode);

        // The number of probes. With 2 connectors and 3 modes the callback sees 1/6, 2/6 … 6/6.
        // done also counts failed probes, so the last report is exactly 1.0 whenever total > 0.
        int total = connectors.size() * modes.size(), done = 0;
        // Only successful probes raise this value, so 0 means nothing was found or nothing was
        // probed.
        long longestNs = 0;
        List<BlackMagic.VideoInput> inputs = Lists.newArrayList();
        Set<EAudioConnector> audioConnectors = EnumSet.noneOf(EAudioConnector.class);
        for (EVideoConnector connector : connectors) {
            // The linked map keeps the previews in the order the modes were probed.
            Map<EDisplayMode, WithVideoMetadata> previews = Maps.newLinkedHashMap();
            for (EDisplayMode mode : modes) {
                // Probes run one after another on the calling thread, and each one builds, starts
                // and stops its own reader.
                TesterResult result = test(_card, connector, mode, _detectionTimeoutMillis);
                if (result.isSuccessful()) {
                    previews.put(mode, result.asChunk());
                    longestNs = Math.max(longestNs, result._durationNs);
                    if (result._hasAudio)
                        audioConnectors.add(EAudioConnector.A_CONN_EMBEDDED);
                }
                progressCallback.on(new Progress(++done / (double) total));
            }
            // A connector with no working mode is left out of the results entirely.
            if (!previews.isEmpty())
                inputs.add(new BlackMagic.VideoInput(_card, connector, previews));
        }
        // When nothing is probed the loop reports nothing, so a single 1.0 report is sent instead.
        if (total == 0)
            progressCallback.on(new Progress(1));
        // Results are published only at the end, so an exception in mid-sweep leaves the previous
        // results in place.
        _videoInputs = ImmutableList.copyOf(inputs);
        _audioConnectors = audioConnectors;
        LOGGER.log(Level.INFO, "Tested {0} configurations of {1}", new Object[]{total, _card.getID()});
        return new AggregateTesterResult(longestNs);
    }

    /**
     * The connectors where the last test found a signal, with the display modes that worked.
     */
    public List<BlackMagic.VideoInput> getVideoInputs() {
        return _videoInputs;
    }

    /**
     * The audio connectors that delivered audio in the last test (the probes capture embedded audio).
     */
    public Set<EAudioConnector> getAudioConnectors() {
        return _audioConnectors;
    }

    /**
     * One probe: captures from the connector in the display mode with a reader's default audio
     * (48 kHz 16-bit stereo, embedded) and waits up to timeoutMillis for a video frame, which the
     * result keeps.
     */
    public static TesterResult test(BlackMagic.Card card, EVideoConnector connector, EDisplayMode displayMode, long timeoutMillis) {
        // The latch is counted down only for the first stored frame, which wakes the waiting
        // thread early instead of after the full timeout.
        final CountDownLatch gotVideo = new CountDownLatch(1);
        final AtomicReference<WithVideoMetadata> picture = new AtomicReference<>();
        final AtomicBoolean gotAudio = new AtomicBoolean();
        long startNs = System.nanoTime();
        // The input gets an empty preview map because here it only names the connector to open.
        Reader reader = new NativeReader(card)
                .setVideoInput(new BlackMagic.VideoInput(card, connector, Collections.<EDisplayMode, WithVideoMetadata>emptyMap()))
                .setDisplayMode(displayMode)
                .registerAListener(new Reader.AudioListener() {
                    @Override
                    public void onASamples(WithAudioMetadata data) {
                        gotAudio.set(true);
                    }
                })
                .registerVListener(new Reader.VideoListener() {
                    @Override
                    public void onVPic(WithVideoMetadata data) {
                        // compareAndSet keeps the first frame only, and later frames from the
                        // capture callback are ignored.
                        if (picture.compareAndSet(null, data))
                            gotVideo.countDown();
                    }
                });
        try {
            reader.start();
            // The await result is ignored. Success is judged afterwards by whether a frame was
            // stored, which also counts one that arrives after the timeout but before stop.
            gotVideo.await(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (IllegalStateException unsupported) {
            // the board cannot capture this configuration: no signal
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller. The probe still stops the reader and
            // reports whatever it caught.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every path, including when start threw.
            reader.stop();
        }
        // The duration covers reader start, waiting and stop, not just the wait for the frame.
        return new TesterResult(picture.get(), gotAudio.get(), System.nanoTime() - startNs);
    }

    /**
     * Success rests only on a stored frame; audio without video still counts as a failure.
     */
    public static final class TesterResult {
        private final WithVideoMetadata _picture;
        private final boolean _hasAudio;
        private final long _durationNs;

        private TesterResult(WithVideoMetadata picture, boolean hasAudio, long durationNs) {
            _picture = picture;
            _hasAudio = hasAudio;
            _durationNs = durationNs;
        }

        public boolean isSuccessful() {
            return _picture != null;
        }

        /**
         * The first video frame (YUV420P), null when none arrived.
         */
        public WithVideoMetadata asChunk() {
            return _picture;
        }
    }

    /**
     * Holds the slowest successful probe's duration, or 0 when no probe succeeded.
     */
    public static final class AggregateTesterResult {
        private final long _longestSuccessfulDurationNs;

        private AggregateTesterResult(long longestSuccessfulDurationNs) {
            _longestSuccessfulDurationNs = longestSuccessfulDurationNs;
        }

        public long getLongestSuccessfulDurationNs() {
            return _longestSuccessfulDurationNs;
        }
    }

    public static final class Progress {
        private final double _progress;

        private Progress(double progress) {
            _progress = progress;
        }

        /**
         * Share of the probes done, 0..1.
         */
        public double getProgress() {
            return _progress;
        }
    }
}
