/*
 * Opens a media file with a Xuggler IMediaReader and drives it from a Runner. Each decoded audio
 * chunk and video picture is passed to a caller-supplied Listener. Each runner cycle reads one
 * packet, and the reader fires events into an anonymous media listener. In PLAYBACK mode that
 * listener first sleeps so data arrives at stream pace, then reports progress and the external
 * clock's elapsed time. An AtomicBoolean shared by the media listener and the runner listener
 * records that the reader closed itself at EOF. Shutdown then skips a second close, and the EOF
 * read result is not reported as a failure. Reading happens only as the returned Runner cycles.
 */
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerFactory;
import com.obmevan.share.utils.time.Clock;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMediaData;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Holds only static members; the private constructor below blocks instances.
 */
public final class FileReader {

    // Self Reference
    public static final String NAME = FileReader.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(FileReader.NAME);

    // Nano Timebase
    private static final IRational NANO_TIMEBASE = IRational.make(
            1,
            (int) 1e9);

    /**
     * Passed to the Runner as its debug flag.
     */
    private static final boolean IS_DEBUG = false;

    // Force use of static methods.
    private FileReader()
    {
    }

    /**
     * FREEWHEEL hands data on as fast as packets are read, while PLAYBACK sleeps before each
     * callback to keep real-time pace.
     */
    public enum MODE
    {
        FREEWHEEL,
        PLAYBACK
    }

    /**
     * Callbacks run inside reader.readPacket(), so they execute on whatever thread runs the
     * runner's onCycle.
     */
    public interface Listener
    {
        /**
         * Shared instance that ignores every callback.
         */
        Listener noop = new Adapter();

        /**
         * Receives the container duration in microseconds, which is Global.NO_PTS when the
         * container reports none.
         */
        void onOpen(
                long $duration,
                TimeUnit $timeUnit);

        /**
         * The timestamp comes from the external clock, not from the stream, and progress is -1
         * when the duration is unknown.
         */
        void onAudioSamples(
                IAudioSamples $samples,
                long $timestampInNs,
                float $progress);

        void onVideoPicture(
                IVideoPicture $picture,
                long $timestampInNs,
                float $progress);

        /**
         * open() always passes false for $willContinueReading, because it requests shutdown right
         * after reporting.
         */
        void onFailure(
                Throwable $throwable,
                String $reason,
                boolean $willContinueReading);

        void onComplete();

        /**
         * Prints every callback, sending failures and completion to stderr; the Throwable itself
         * is not printed.
         */
        class Debug implements Listener
        {
            @Override
            public void onOpen(
                    final long $duration,
                    final TimeUnit $timeUnit)
            {
                System.out.printf(
                        "onOpen(dur:%d, time_unit:%s)\n",
                        $duration,
                        $timeUnit.name());
            }

            @Override
            public void onAudioSamples(
                    final IAudioSamples $samples,
                    final long $timestampInNs,
                    final float $progress)
            {
                System.out.printf(
                        "onAudioSamples(progress:%f%%, timestamp[Ns]:%d, samples:%s)\n",
                        $progress,
                        $timestampInNs,
                        $samples);
            }

            @Override
            public void onVideoPicture(
                    final IVideoPicture $picture,
                    final long $timestampInNs,
                    final float $progress)
            {
                System.out.printf(
                        "onVideoPicture(progress:%f%%, timestamp[Ns]:%d, pic:%s)\n",
                        $progress,
                        $timestampInNs,
                        $picture);
            }

            @Override
            public void onFailure(
                    final Throwable $throwable,
                    final String $reason,
                    final boolean $willContinueReading)
            {
                System.err.printf(
                        "onFailure(reason:%s, will_continue:%s)\n",
                        $reason,
                        $willContinueReading);
            }

            @Override
            public void onComplete()
            {
                System.err.printf("onComplete()\n");
            }
        }

        /**
         * All bodies are empty, so subclasses override only the callbacks they need.
         */
        class Adapter implements Listener
        {
            @Override
            public void onOpen(
                    final long $duration,
                    final TimeUnit $timeUnit)
            {
            }

            @Override
            public void onAudioSamples(
                    final IAudioSamples $samples,
                    final long $clockTimestampInNs,
                    final float $progress)
            {
            }

            @Override
            public void onVideoPicture(
                    final IVideoPicture $picture,
                    final long $clockTimestampInNs,
                    final float $progress)
            {
            }

            @Override
            public void onFailure(
                    final Throwable $throwable,
                    final String $reason,
                    final boolean $willContinueReading)
            {
            }

            @Override
            public void onComplete()
            {
            }
        }
    }

    /**
     * $uri must be non-null because its absolute path is taken at once; $externalClock is queried
     * on every frame for the reported timestamp.
     */
    public static Runner open(
            final File $uri,
            final MODE $mode,
            final Clock.Pausable $externalClock,
            final Listener $listener)
    {
        final IMediaReader reader = ToolFactory.makeReader(
                $uri.getAbsolutePath());
        // makeReader returning null stops open() before any Runner exists.
        if (reader == null)
        {
            throw new RuntimeException("Failed to create reader.");
        }

        // Metadata is queried at open so that getContainer().getDuration() in onOpen has a value
        // to read.
        reader.setQueryMetaData(true);
        // The container is closed only at EOF, not on other read errors, so onClose marks the
        // normal end of the file.
        reader.setCloseOnEofOnly(true);

        final Runner runner = new Runner.Atomic(
                FileReader.NAME,
                IS_DEBUG);

        // Set once the reader has closed itself at EOF
        final AtomicBoolean hasReachedEOF = new AtomicBoolean(false);

        // setup a listener
        reader.addListener(
                new XugglerFactory.MediaListener.Adapter()
                {
                    // Stays -1 until onOpen stores the container duration.
                    private long _duration = -1;
                    private boolean _hasDuration = false;

                    // Wall-clock time at open, used as the zero point for PLAYBACK pacing.
                    private long _systemStartTimeInNs;

                    // Together with _firstFramePTSInNs, anchors stream time to the first audio or
                    // video data seen since the last open.
                    private final AtomicBoolean _gotFirstFrame = new AtomicBoolean();
                    private long _firstFramePTSInNs;

                    private int _videoFrameCount = 0;

                    @Override
                    public void onVideoPicture(final IVideoPictureEvent $ev)
                    {
                        final IVideoPicture picture = $ev.getMediaData();

                        // The sleep happens before the listener call, so the listener sees data no
                        // earlier than its stream time.
                        if ($mode == MODE.PLAYBACK)
                        {
                            this.delayForRealTime(picture);
                        }

                        // Both values are in microseconds; for example, a timestamp of 5,000,000
                        // with a duration of 10,000,000 gives 0.5.
                        final float progress = _hasDuration
                                ? (float)picture.getTimeStamp() / (float)_duration
                                : -1;

                        // The timestamp given to the listener is the external clock's elapsed
                        // nanoseconds, not the picture's own timestamp.
                        $listener.onVideoPicture(
                                picture,
                                $externalClock.getElapsed(
                                        TimeUnit.NANOSECONDS),
                                progress);
                    }

                    @Override
                    public void onAudioSamples(final IAudioSamplesEvent $ev)
                    {
                        final IAudioSamples samples = $ev.getMediaData();

                        if ($mode == MODE.PLAYBACK)
                        {
                            this.delayForRealTime(samples);
                        }

                        final float progress = _hasDuration
                                ? (float)samples.getTimeStamp() / (float)_duration
                                : -1;

                        $listener.onAudioSamples(
                                $ev.getMediaData(),
                                $externalClock.getElapsed(
                                        TimeUnit.NANOSECONDS),
                                progress);
                    }

                    // Resets the pacing anchors and the EOF flag, so a reopen starts timing
                    // afresh.
                    @Override
                    public void onOpen(final IOpenEvent $ev)
                    {
                        _videoFrameCount = 0;
                        _gotFirstFrame.set(false);
                        _systemStartTimeInNs = System.nanoTime();

                        _duration = reader.getContainer().getDuration();
                        _hasDuration = _duration != Global.NO_PTS;

                        hasReachedEOF.set(false);

                        $listener.onOpen(
                                _duration,
                                TimeUnit.MICROSECONDS);
                    }

                    // Setting the flag first lets onCycle and onShutdown tell a normal end from an
                    // error.
                    @Override
                    public void onClose(final ICloseEvent $ev)
                    {
                        hasReachedEOF.set(true);

                        // Guards against requesting shutdown on a runner that is already stopping.
                        if (runner.isAliveAndUsable())
                        {
                            runner.requestShutdown();
                        }

                        $listener.onComplete();
                    }

                    /**
                     * <p>
                     * Given a IMediaData and the real-time <code>timebase</code>
                     * this method will wait the <b>Playback Thread</b> until
                     * enough time has elapsed such that delta between the file's
                     * stream's timestamp and the real-time wall clock matches the
                     * specified <code>timebase</code>.
                     * </p>
                     *
                     * @param $data <code>IMediaData</code> from a IMediaTool event.
                     *
                     */
                    private void delayForRealTime(final IMediaData $data)
                    {
                        // Converts the timestamp from the data's own timebase into nanoseconds;
                        // 40,000 in a 1/1,000,000 timebase becomes 40,000,000 ns.
                        final long framePTS = NANO_TIMEBASE.rescale(
                                $data.getTimeStamp(),
                                $data.getTimeBase());

                        // The first data after open only records its time and is never delayed.
                        if (_gotFirstFrame.compareAndSet(false, true))
                        {
                            _firstFramePTSInNs = framePTS;
                        }
                        else
                        {
                            // Delay equals stream time since the first data minus wall time since
                            // open. If a frame is 40 ms after the first and 30 ms have passed, the
                            // delay is 10,000,000 ns.
                            final long playbackDelay =
                                    (framePTS - _firstFramePTSInNs) - (System.nanoTime() - _systemStartTimeInNs);
                            // Zero or negative means playback is on time or behind, so nothing
                            // sleeps and no data is skipped.
                            if (playbackDelay > 0)
                            {
                                // we're ahead
                                final long sleepMS = playbackDelay / 1000000;
                                // Splits the delay for Thread.sleep; 10,500,000 ns becomes 10 ms
                                // plus 500,000 ns.
                                final int sleepNano = (int)(playbackDelay - (sleepMS * 1000000));
                                try
                                {
                                    // An interrupt ends the wait early and reading simply goes on.
                                    Thread.sleep(sleepMS, sleepNano);
                                }
                                catch (final InterruptedException e)
                                {
                                    // ignore
                                }
                            }
                        }
                    }
                });

        // Each cycle reads one packet, and the media listener callbacks above fire from inside
        // that read.
        runner.register(
                new Runner.Listener.Default()
                {
                    public void onCycle()
                    {
                        final IError error = reader.readPacket();
                        // readPacket also returns an error at EOF. By then onClose has set the
                        // flag, so only errors before the end reach the listener.
                        if (error != null && !hasReachedEOF.get())
                        {
                            $listener.onFailure(
                                    new RuntimeException(error.getDescription()),
                                    error.getDescription(),
                                    false);
                            if (runner.isAliveAndUsable())
                            {
                                runner.requestShutdown();
                            }
                        }
                    }

                    @Override
                    public void onShutdown()
                    {
                        // At EOF the reader has already closed the container itself.
                        if (hasReachedEOF.get())
                        {

                            // The reader closed automatically when it
                            // reached EOF, so it must not be closed again.
                            return;
                        }

                        reader.close();
                    }
                });

        // Returned without the reader being closed; the reader is closed only in onShutdown or at
        // EOF.
        return runner;
    }
}
