/*
 * Buffers packets in a bounded, fair queue and drains them on a Runner: each onCycle reads one
 * head with a timed poll and passes it to unpackAndProcessPacket, which subclasses build on, while
 * they fill the queue through pushToFrameBuffer. Pause and resume halt and resume the runner and
 * add the paused span, in microseconds, to a running total that elapsedTimestampInMicros
 * subtracts, so timestamps skip paused time. startup replaces the runner. shutdown asks the runner
 * to stop, then starts a ten second timeout that notifies the runner's listener unless
 * hasBegunShutdown is true by then.
 */
package com.obmevan.cattura_xuggler_commons.helpers;

import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Base for stream coders that buffer packets and process them on a runner.
 */
public abstract class AbstractStreamCoder implements IPausable, Runner.Listener {

    // // // // // // // // // /
    // /// Time Constants /// //
    // // // // // // // // // /

    private static final Time.VO.Duration ASSURE_SHUTDOWN_CALLED_TIMEOUT = Time.VO.Duration.of(10, TimeUnit.SECONDS);


    // // // // // // // // // // // /
    // /// Technical Attributes /// //
    // // // // // // // // // // // /

    protected AtomicBoolean _isShutdown = new AtomicBoolean(false);

    private AtomicBoolean _isPaused = new AtomicBoolean(false);
    /**
     * System.nanoTime() at the last successful pause; only resumeProcessing reads it.
     */
    private long _pausedAt = 0;
    /**
     * Running total of all paused time in microseconds, subtracted from every elapsed timestamp;
     * it only grows.
     */
    protected long _pausedDeltaInMicros = 0;
    private Clock.MonotonicFromZero _elapsedTimestampClock;

    protected IStreamCoder _coder;
    /**
     * Holds at most the constructor's buffer size; fairness true makes threads blocked on it
     * proceed in FIFO order.
     */
    protected final ArrayBlockingQueue<PacketWithCallback> _frameBuffer;
    private final Logger _logger;

    /**
     * Starts as Runner.Option, so the first startup or shutdown has an object to call before a
     * real runner exists.
     */
    private Runner _runner = Runner.Option;

    protected final AbstractStreamCoder.Listener _listener;

    /**
     * Read by hasBegunShutdown and by the shutdown timeout, which skips its notification when this
     * is true.
     */
    protected final AtomicBoolean _hasCalledShutdown = new AtomicBoolean(false);
    private boolean _flushBufferBeforeReconfiguring = true;
    private boolean _deletePacketsAfterUse = false;

    // // // // // // // // // // /
    // /// Setup & Teardown /// //
    // // // // // // // // // // /
    
    protected long _waitDurationForFramesInMillis;

    /**
     * A null listener becomes Listener.NOOP so later calls need no null check; a buffer size below
     * one makes ArrayBlockingQueue throw IllegalArgumentException.
     */
    public AbstractStreamCoder(final int $bufferSize, final long $waitDurationInMillis, final Logger $logger, final Clock.MonotonicFromZero $elapsedTimestampClock, final AbstractStreamCoder.Listener $listener)
    {
        this._waitDurationForFramesInMillis = $waitDurationInMillis;
        this._logger = $logger;
        this._elapsedTimestampClock = $elapsedTimestampClock;
        this._listener = $listener == null ? Listener.NOOP : $listener;
        this._frameBuffer = new ArrayBlockingQueue<PacketWithCallback>($bufferSize, true);
    }

    // // // // // // // // // // /
    // /// Public Contract /// //
    // // // // // // // // // // /

    public abstract boolean pushToFrameBuffer(final Packets $frame, final Callback<Packets> $inCaseHeadreadsBeforeAbsoluteTimestampIsExtracted);

    public final void startup(final Runner.Listener $listener)
    {
        // Any previous runner is asked to stop first, so a repeated startup does not leave two
        // runners cycling.
        this._runner.requestShutdown();
        this._runner = new Runner.Atomic(this.getClass().getName() + "_Runner", false);
        // Callbacks go to the given listener, not necessarily this coder, so onCycle only runs
        // here if this coder is passed.
        this._runner.register($listener);
        this._runner.requestStartup();
    }

    public final synchronized boolean pauseProcessing()
    {
        // The compareAndSet makes a second pause return false without overwriting _pausedAt, which
        // would lose part of the paused span.
        if(this._isPaused.compareAndSet(false, true) == false) {
            return false;
        }

        this._logger.info("pauseProcessing()");
        this._runner.requestHalt();
        this._pausedAt = System.nanoTime();
        return true;
    }

    public final synchronized boolean resumeProcessing()
    {
        if(this._isPaused.compareAndSet(true, false) == false) {
            return false;
        }

        this._logger.info("resumeProcessing()");
        this._runner.requestResume();
        // Example: paused at 1,000,000,000 ns and resumed at 3,500,000,000 ns adds 2,500,000 µs;
        // integer division drops any sub-microsecond remainder.
        this._pausedDeltaInMicros += (System.nanoTime() - this._pausedAt) / 1000;
        return true;
    }

    public final void shutdown()
    {
        // The log and the timeout only happen when the runner accepts the shutdown request.
        if(this._runner.requestShutdown() == false) {
            return;
        }

        this._logger.log(Level.INFO, "{0}.shutdown()", this.getClass().getSimpleName());
        startAssureShutdownReceivedTimeout(AbstractStreamCoder.ASSURE_SHUTDOWN_CALLED_TIMEOUT);
    }

    public final boolean flushBufferBeforeReconfiguring()
    {
        return this._flushBufferBeforeReconfiguring;
    }

    public final void flushBufferBeforeReconfiguring(final boolean $flushBufferBeforeReconfiguring)
    {
        this._flushBufferBeforeReconfiguring = $flushBufferBeforeReconfiguring;
    }

    public final boolean deletePacketsAfterUse()
    {
        return this._deletePacketsAfterUse;
    }

    public final void deletePacketsAfterUse(final boolean $deletePacketsAfterUse)
    {
        this._deletePacketsAfterUse = $deletePacketsAfterUse;
    }

    public final boolean hasBegunShutdown()
    {
        // Reports _hasCalledShutdown, which is separate from the _isShutdown flag that isShutdown
        // reports.
        return this._hasCalledShutdown.get();
    }

    public final boolean isShutdown()
    {
        return this._isShutdown.get();
    }


    // // // // // /
    // /// ToString
    
    @Override
    public final String toString()
    {
        // Reflection includes every field, including the queue and the runner.
        return ToStringBuilder.reflectionToString(this);
    }

    // // // // // // // // // // // // // // /
    // /// Runner.Listener Implementation /// //
    // // // // // // // // // // // // // // /

    public void onCycle()
    {
        // Each cycle takes at most one packet, blocking up to the configured milliseconds when the
        // wait is positive.
        readHead(this._waitDurationForFramesInMillis, TimeUnit.MILLISECONDS);
    }

    public void onStart()
    {
    }

    @Override
    public void onShutdown()
    {
    }

    public void onHalt()
    {
    }

    public void onResume()
    {
    }


    // // // // // // // // // // /
    // /// Private Contract /// //
    // // // // // // // // // // /

    protected abstract MediaData.TYPE filterPrefferedType(final Packets $frame);

    protected abstract List<MediaData.TYPE> filterCorrectTypes(final Packets $frame);

    /**
     * Elapsed time of the given system timestamp, excluding the time spent paused.
     */
    protected final long elapsedTimestampInMicros(final long $timestampInNs)
    {
        // Example: if the clock reports 5,000,000 µs since its start and 2,500,000 µs were spent
        // paused, this returns 2,500,000.
        return (this._elapsedTimestampClock.elapsedFromSystem($timestampInNs, TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS) - this._pausedDeltaInMicros);
    }

    // // // // // /
    // /// Unpack
    
    protected boolean unpackAndProcessPacket(final Packets $packets, final Callback<Packets> $inCaseHeadreadsBeforeAbsoluteTimestampIsExtracted)
    {
        // This base version only screens packets: unpopulated ones are returned to the callback
        // and reported as false, and populated ones as true, without further work.
        if($packets.isPopulated() == false) {

            // Unpopulated packets are handed back to the callback.
            if($inCaseHeadreadsBeforeAbsoluteTimestampIsExtracted != null) {
                $inCaseHeadreadsBeforeAbsoluteTimestampIsExtracted.on($packets);
            }
            return false;
        }

        return true;
    }

    // // // // // // /
    // /// FrameBuffer
    
    /**
     * @return True if a frame was successfully acquired and processed, otherwise false.
     */
    protected final boolean readHead()
    {
        // A wait of -1 with no unit takes the non-blocking poll branch in the overload below.
        return readHead(-1, null);
    }

    protected final boolean readHead(final long $waitDuration, final TimeUnit $timeUnit)
    {
        final PacketWithCallback packetWithCallback;
        try {
            // A positive wait blocks up to that long; otherwise poll() returns at once, giving
            // null on an empty buffer.
            packetWithCallback = Time.VO.Timestamp.isPositive($waitDuration, $timeUnit)
                ? this._frameBuffer.poll($waitDuration, $timeUnit)
                : this._frameBuffer.poll();
        
            if(packetWithCallback == null) {
                
                // The reason depends only on the sign of the wait, not on the unit.
                final String justification = $waitDuration > 0
                        ? "failed to get new packets while reading before timeout." 
                        : "frame buffer is empty.";
                    
                this._logger.log(Level.WARNING
                                    , "{0} failed to retrieve packet from frame buffer because {1}"
                                    , new Object[] { this.getClass().getSimpleName(), justification });
                return false;
            }
            
        } catch (final InterruptedException $dropFrame) {
            // An interrupted wait drops this read and reports false, like an empty buffer.
            this._logger.log(Level.WARNING, "Failed to retrieve packet from frame buffer because read interrupted.", $dropFrame);
            return false;
        }

        // The callback is never null here because PacketWithCallback substitutes its NOOP.
        return unpackAndProcessPacket(packetWithCallback.getPacket(), packetWithCallback.getCallback());
    }

    protected final void readRemaining(final boolean $flushRemaining)
    {
        readRemaining(-1, null, $flushRemaining);
    }

    protected final void readRemaining(final long $timestamp, final TimeUnit $timeUnit, final boolean $flushRemaining)
    {
        // The size is captured once, so packets added while draining are not read in this call.
        // Example: with three queued, readHead runs three times, for counts 0, 1 and 2.
        int numbRemaining = this._frameBuffer.size();
        int numbProcessed = 0;
        while(numbProcessed++ < numbRemaining) {
            readHead($timestamp, $timeUnit);
        }

        if($flushRemaining) {
            // Clearing after the loop discards any packets that arrived during the drain.
            this._frameBuffer.clear();
        }
    }

    // // // // // // // // // // /
    // /// Private Functions /// //
    // // // // // // // // // // /

    // // // // // /
    // /// Timeouts

    /**
     * Notifies the runner's listener of shutdown if shutdown has not begun once the timeout elapses.
     */
    private void startAssureShutdownReceivedTimeout(final Time.VO.Duration $time)
    {
        // The duration is cast to int milliseconds, so ten seconds becomes 10000.
        Time.VO.Timeout.countdown((int)$time.toMillis(), new Time.VO.Timeout.Listener() {

            public void onTimeout()
            {
                if (hasBegunShutdown() == false) {
                    // This calls the runner's registered listener directly, which may be a
                    // different object from this coder.
                    AbstractStreamCoder.this._runner.getListener().onShutdown();
                }
            }
        });
    }

    // // // // // // // // /
    // /// Inner Classes /// //
    // // // // // // // // /


    // /// Listener Interface /// //

    public static interface Listener
    {
        /**
         * Callback for an encoded packet; NOOP ignores it.
         */
        void onEncode(final IPacket $packet);

        void onFlush();


        // // // // // // // // /
        // /// Composition /// //
        // // // // // // // // /

        public final Listener NOOP = new Mixin();

        // /// Implement Mixin /// //

        public static final class Mixin implements AbstractStreamCoder.Listener
        {
            @Override
            public void onEncode(final IPacket $packet)
            {
            }

            @Override
            public void onFlush()
            {
            }
        }
    }

    // // // // // // // // // // /
    // /// Inner Class Helper /// //
    // // // // // // // // // // /
    
    public static final class PacketWithCallback
    {
        /**
         * Used in place of a null callback so getCallback never returns null.
         */
        public static final Callback<Packets> NOOP = new Callback<Packets>() 
        {
            @Override
            public void on(final Packets $v, final Object... $options)
            {}
        };
        
        private final Packets _packet;
        private final Callback<Packets> _callback;
        
        public PacketWithCallback(final Packets $packet, final Callback<Packets> $callback)
        {
            this._packet = $packet;
            // The packet itself is stored as given, with no null check.
            this._callback = $callback == null ? NOOP : $callback;
        }

        public Packets getPacket()
        {
            return this._packet;
        }
        
        public Callback<Packets> getCallback()
        {
            return this._callback;
        }
    }
    
    /**
     * Measures elapsed time in microseconds from the first timestamp it receives.
     */
    @Deprecated
    public static final class ElapsedTimestampClock
    {
        /**
         * Zero means no timestamp seen yet; the first call stores its own time here.
         */
        private AtomicLong _startTimeInMicro = new AtomicLong(0L);

        public long elapsedtimestampInMicros(final long $timestampInNs)
        {
            // Only the first call wins the compareAndSet. If that first timestamp converts to 0
            // µs, the start stays zero and a later call sets it again.
            this._startTimeInMicro.compareAndSet(0L, TimeUnit.MICROSECONDS.convert($timestampInNs, TimeUnit.NANOSECONDS));

            final long elapsed = TimeUnit.MICROSECONDS.convert($timestampInNs, TimeUnit.NANOSECONDS) - this._startTimeInMicro.get();
            // Example: a first call at 2,000,000 ns sets the start to 2000 µs and returns 0; a
            // call at 5,000,000 ns then returns 3000. Timestamps earlier than the start give 0.
            return elapsed < 0 ? 0 : elapsed;
        }
    }
}
