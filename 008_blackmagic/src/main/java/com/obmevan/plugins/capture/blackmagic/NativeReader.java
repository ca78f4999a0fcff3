/*
 * Collects capture settings through fluent setters and turns them into one native capture session
 * at a time, tracked by _sessionId. start snapshots the settings, builds the frame callback and,
 * if any native step fails, uninitialises and resets before throwing. The callback runs on the
 * native side's thread and fans audio chunks and optionally throttled video chunks out to the
 * listener sets. stop and start share one lock, so a restart never overlaps a teardown.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;
import com.obmevan.share.utils.time.FPS;

import java.awt.Dimension;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.sound.sampled.AudioFormat;

/**
 * Reader over one native capture session: start = init, set callback, configure, start; stop = stop,
 * uninit. Audio arrives as signed big-endian PCM in the configured format, video as YUV420P.
 */
final class NativeReader implements Reader {

    private final BlackMagic.Card _card;
    /**
     * Copy-on-write sets let listeners be added while the callback is iterating them; adding the
     * same listener twice has no effect.
     */
    private final CopyOnWriteArraySet<AudioListener> _aListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> _vListeners = new CopyOnWriteArraySet<>();
    /**
     * Serialises start and stop, the only places that change _sessionId.
     */
    private final Object START_STOP_LOCK = new Object();

    private BlackMagic.VideoInput _input;
    private BmdNative.EDisplayMode _displayMode = BmdNative.EDisplayMode.DISP_MODE_UNKNOWN;
    private BmdNative.EAudioConnector _aConnector = BmdNative.EAudioConnector.A_CONN_EMBEDDED;
    private BmdNative.EAudioSampleRate _aSampleRate = BmdNative.EAudioSampleRate.AUDIO_SAMPLE_RATE_48000;
    private BmdNative.EAudioSampleType _aSampleDepth = BmdNative.EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT;
    private int _aChannels = 2;
    /**
     * Zero or below means no throttling.
     */
    private volatile double _targetFps = -1;
    /**
     * Byte size of the last audio frame, written on the callback thread; 0 until audio arrives.
     */
    private volatile int _aOutLen;
    /**
     * -1 means no session; isRunning tests for > -1.
     */
    private int _sessionId = -1;

    NativeReader(BlackMagic.Card card) {
        _card = card;
    }

    /**
     * Throws IllegalStateException when the session cannot be set up, e.g. a configuration the card
     * does not support.
     */
    @Override
    public void start() {
        synchronized (START_STOP_LOCK) {
            // Starting a running reader tears down the old session first.
            if (isRunning())
                stop();
            final int board = _card.getIndex();
            // Dereferences _input, so setVideoInput must be called before start.
            final BmdNative.EVideoConnector connector = getVideoConnector();
            // These values are captured before the callback is built, so setter calls made after
            // start do not affect the running session.
            final AudioFormat aFmt = getAFmt();
            // A new throttle per start, so frame-rate tracking begins afresh with each session.
            final FPS.VO.AnalyzeTimestampsCounter throttle = _targetFps > 0 ? new FPS.VO.AnalyzeTimestampsCounter(_targetFps) : null;
            final Dimension size = new Dimension(_displayMode.getWidth(), _displayMode.getHeight());

            _sessionId = BmdNative.bmdCaptureInit(board);
            if (_sessionId < 0)
                throw new IllegalStateException("Failed to initialize a capture session on " + _card.getID());

            BmdNative.CallBacks callback = new BmdNative.CallBacks() {
                @Override
                public void onInputFrameArrived(BmdNative.Frame frame) {
                    // The arrival time in the JVM clock travels alongside the device's elapsed
                    // timestamp in each chunk.
                    long sysNs = System.nanoTime();
                    if (frame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_AUDIO) {
                        _aOutLen = frame.getSize();
                        WithAudioMetadata samples = new WithAudioMetadata(frame.getData(), frame.getSize(), frame.getElapsedTimestampNs(), sysNs, aFmt);
                        for (AudioListener listener : _aListeners)
                            listener.onASamples(samples);
                    } else if (frame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_VIDEO) {
                        // Only video is throttled. A dropped frame reaches no listener and is
                        // judged by its device timestamp.
                        if (throttle != null && !throttle.shouldUseWithUpdateInternals(frame.getElapsedTimestampNs()))
                            return;
                        WithVideoMetadata picture = new WithVideoMetadata(frame.getData(), frame.getSize(), frame.getElapsedTimestampNs(), sysNs, size, WithVideoMetadata.PIX_FMT.YUV420p);
                        for (VideoListener listener : _vListeners)
                            listener.onVPic(picture);
                    }
                }
            };
            // The else-if chain records the first failing step and skips the ones after it.
            String failure = null;
            if (callback.bmdCaptureSetCallback(board, _sessionId) < 0)
                failure = "set the callback";
            else if (BmdNative.bmdCaptureConfigure(board, _sessionId,
                    _displayMode.ordinal(),
                    getPixelFormat().ordinal(),
                    _aSampleRate.value(),
                    _aSampleDepth.value(),
                    _aChannels,
                    connector.value(),
                    _aConnector.ordinal(),
                    BmdNative.EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal()) < 0)
                failure = "configure " + connector + " in " + _displayMode + " with " + aFmt;
            else if (BmdNative.bmdCaptureStart(board, _sessionId) < 0)
                failure = "start";
            if (failure != null) {
                // Any failure uninitialises the session and resets the id, so isRunning reports
                // false and a later start begins clean.
                BmdNative.bmdCaptureUninit(board, _sessionId);
                _sessionId = -1;
                throw new IllegalStateException("Failed to " + failure + " on " + _card.getID());
            }
        }
    }

    @Override
    public void stop() {
        synchronized (START_STOP_LOCK) {
            // Stopping a reader that is not running does nothing.
            if (!isRunning())
                return;
            // The session is stopped before it is uninitialised, and both use the same board and
            // session id.
            BmdNative.bmdCaptureStop(_card.getIndex(), _sessionId);
            BmdNative.bmdCaptureUninit(_card.getIndex(), _sessionId);
            _sessionId = -1;
        }
    }

    @Override
    public boolean isRunning() {
        return _sessionId > -1;
    }

    @Override
    public Reader setVideoInput(BlackMagic.VideoInput input) {
        _input = input;
        return this;
    }

    @Override
    public Reader setAudioConnector(BmdNative.EAudioConnector aConnector) {
        _aConnector = aConnector;
        return this;
    }

    @Override
    public Reader setAudioSampleRate(BmdNative.EAudioSampleRate aSampleRate) {
        _aSampleRate = aSampleRate;
        return this;
    }

    @Override
    public Reader setAudioSampleDepth(BmdNative.EAudioSampleType aSampleDepth) {
        _aSampleDepth = aSampleDepth;
        return this;
    }

    @Override
    public Reader setAudioChannelsNum(int aChannelsNum) {
        _aChannels = aChannelsNum;
        return this;
    }

    @Override
    public Reader setDisplayMode(BmdNative.EDisplayMode displayMode) {
        _displayMode = displayMode;
        return this;
    }

    /**
     * Takes effect on the next start.
     */
    @Override
    public Reader throttleVideoIn(double targetFps) {
        _targetFps = targetFps;
        return this;
    }

    @Override
    public Reader registerAListener(AudioListener listener) {
        _aListeners.add(listener);
        return this;
    }

    @Override
    public Reader registerVListener(VideoListener listener) {
        _vListeners.add(listener);
        return this;
    }

    @Override
    public BmdNative.EPixelFormat getPixelFormat() {
        // Fixed, and it matches the YUV420p tag set on every video chunk.
        return BmdNative.EPixelFormat.PIX_FMT_YUV420P;
    }

    @Override
    public BmdNative.EDisplayMode getDisplayMode() {
        return _displayMode;
    }

    @Override
    public BmdNative.EAudioConnector getAudioConnector() {
        return _aConnector;
    }

    @Override
    public BlackMagic.Card getCard() {
        return _card;
    }

    @Override
    public BmdNative.EVideoConnector getVideoConnector() {
        return _input.getConnector();
    }

    @Override
    public AudioFormat getAFmt() {
        // Built fresh from the rate, depth and channel settings on each call, as signed big-endian
        // PCM; start uses it as the format of every audio chunk.
        return new AudioFormat(_aSampleRate.value(), _aSampleDepth.value(), _aChannels, true, true);
    }

    @Override
    public int getAOutLen() {
        return _aOutLen;
    }
}
