/*
 * Queues values from producer threads in a bounded, fair queue and hands each one to a listener
 * through a Runner whose hooks are registered in startup(). push() applies drop rules in turn: not
 * yet running, paused, refused by the listener, or full. On any refusal it hands the value back
 * through its callback, so the caller learns of every dropped value. Each runner cycle reads at
 * most one entry; on shutdown the rest are either flushed or dropped with their callbacks called.
 * The flags are volatile and may change while the buffer runs, but the thread name must be set
 * before startup() to reach the runner.
 */
package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Time;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A buffer backed by a Runner thread that generically does something with a
 * stream of data.
 * 
 * The data is processed on a separate thread from the threads that are
 * collecting the data.
 */
public final class FrameBuffer<V> implements IPausable {

	
    public static final String NAME = FrameBuffer.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * canEnque and beforeEnque run on the pushing thread inside push(). onRead is called from
     * readHead for each dequeued value. onFlush, onPause and onResume are driven by the runner's
     * shutdown, halt and resume hooks registered in startup().
     */
    public interface Listener<V> {
        public boolean canEnque(V val);
        public V beforeEnque(V val);
        public void onRead(V val, Callback<V> callback);
        public void onFlush();
        public void onPause();
        public void onResume();

        /**
         * Used when no listener is given; because canEnque returns false here, every push() into
         * such a buffer is rejected and its callback is called.
         */
        public static Listener noop = new Listener.Mixin() {
			@Override
			public boolean canEnque(Object val) { return false; }
		};
        
        /**
         * Base whose hooks accept everything or do nothing, so a subclass overrides only the hooks
         * it needs; beforeEnque passes the value through unchanged.
         */
        public static class Mixin<V> implements Listener<V> {
			@Override public boolean canEnque(V val) { return true; }
			@Override public V beforeEnque(V val) { return val; }
			@Override public void onRead(V val, Callback<V> callback) { }
			@Override public void onFlush() { };
			@Override public void onPause() { };
			@Override public void onResume() { };
        }
        
        /**
         * Accepts every value unchanged and prints one line to the given stream for each read,
         * flush, pause and resume.
         */
        public static class Debug<V> implements Listener<V> {
        	private final PrintStream _logger;
        	
        	public Debug(PrintStream logger) { _logger = logger; }

			@Override public boolean canEnque(V val) { return true; }
			@Override public V beforeEnque(V val) { return val; }
			@Override public void onRead(V val, Callback<V> callback) {
				_logger.println("FrameBuffer.Listener.onRead(val:"+val+")");
			}
			@Override 
			public void onFlush() {
				_logger.println("FrameBuffer.Listener.onFlush()");
			};
			@Override 
			public void onPause() {
				_logger.println("FrameBuffer.Listener.onPause()");
			};
			@Override 
			public void onResume() {
				_logger.println("FrameBuffer.Listener.onResume()");
			};
        }
    }


    /**
     * Pairs a queued value with the callback that receives it back when it is dropped; a null
     * callback is replaced by NOOP, so call() needs no null check.
     */
    public static final class WithCallback<V> {
        public static final Callback NOOP = new Callback() { @Override public void on(Object v, Object... options) {  } };

        private final V _val;
        private final Callback<V> _callback;

        public WithCallback(V val, Callback<V> callback) {
            _val = val;
            _callback = callback == null ? (Callback<V>)NOOP : callback;
        }
        public V getVal() { return _val; }
        public Callback<V> getCallback() {  return _callback; }

        public void call() { _callback.on(_val); }
    }




    /**
     * Starts as Runner.Option and is replaced by a new Runner.Atomic on each startup(); volatile
     * so push() on producer threads sees the current runner.
     */
    private volatile Runner _runner;
    private final Listener<V> _listener;
    protected final ArrayBlockingQueue<WithCallback<V>> _frameBuffer;
    protected final int _frameBufferSize;
    /**
     * Set true by the shutdown hook once the remaining entries were flushed or dropped.
     */
    private volatile boolean _hasFlushed = false;

    /**
     * When true, push() rejects values while the runner's thread is not running or waiting, for
     * example before startup() or after it has ended.
     */
    private volatile boolean _dropFramesUntilThreadRunning = false;
    private volatile boolean _dropFramesWhilePaused = true;
    private volatile boolean _flushBufferOnShutdown = true;
    private volatile boolean _logReadTimeouts = true;

    private final long _waitForNewFramesInMillis;
    private volatile String _threadName;
    private volatile Logger _logger = LOGGER;

    /**
     * Set by shutdown() and cleared by startup(); only used to log a cycle that still runs after
     * shutdown was requested.
     */
    private volatile boolean _hasRequestedShutdown = false;

    /**
     * Builds an idle buffer: the runner stays Runner.Option until startup(), and a null listener
     * becomes Listener.noop, which rejects every push.
     */
    public FrameBuffer(int bufferSize, long waitForNewFramesInMillis, Listener<V> listener) {
        _runner = Runner.Option;
        _waitForNewFramesInMillis = waitForNewFramesInMillis;
        _listener = listener == null ? Listener.noop : listener;
        _frameBufferSize = bufferSize;
        // Fair queue with capacity bufferSize; ArrayBlockingQueue throws IllegalArgumentException
        // for a capacity below one.
        _frameBuffer = new ArrayBlockingQueue(bufferSize, true);
    }






    /**
     * push(...)
     *
     * @param val *
     * @return true when val is pushed into the buffer
     */
    public boolean push(V val, Callback<V> callback) {
        // Each refusal below returns false only after handing val back through the callback, so a
        // null callback is first replaced by NOOP.
        if (callback == null) callback = (Callback<V>)WithCallback.NOOP;
        if(_dropFramesUntilThreadRunning && !_runner.isRunningOrWaiting()) {
            callback.on(val);
            _logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because hasn't yet started or is terminated.", _threadName);
            return false;
        }

        // Compares the target state, so a pause that was requested but not yet reached already
        // causes values to be dropped.
        if(_dropFramesWhilePaused && _runner.targetState() == Runner.Listener.STATE.PAUSED) {
            callback.on(val);
            _logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because paused and configured to drop frames while paused.", _threadName);
            return false;
        }

        if(!_listener.canEnque(val)) {
            callback.on(val);
            _logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because test failed to enque; will be dropped and callback called.", _threadName);
            return false;
        }

        // The size is checked before beforeEnque so a full buffer never runs the listener's
        // transform; another producer can still take the last slot before offer(), which is
        // handled below.
        if(_frameBufferSize ==_frameBuffer.size()) {            
            callback.on(val);
            _logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because frame buffer size is full" + (!_runner.isRunningOrWaiting() ? " (and frame buffer is not running)" : "") + "; will be dropped and callback called.", _threadName);
            return false;
        }

        // beforeEnque may return a different object; the queue then holds the altered value, and
        // the callback later receives that value instead of val.
        V altered = _listener.beforeEnque(val);
        if(!_frameBuffer.offer(new WithCallback(altered, callback))) {
            // If offer() fails, the callback gets the original value, plus the altered one when
            // beforeEnque returned a different object; an altered copy therefore leads to two
            // callback calls.
            boolean isValEqAltered = val == altered;
            callback.on(val);
            if(!isValEqAltered) {
                callback.on(altered);
            }

            _logger.log(Level.WARNING, "Cannot push anything to frame buffer \"{0}\" because offer() failed; will be dropped and callback called for each set of data.", _threadName);
            return false;
        }
        return true;
    }






    /**
     * The name is set first because startup() passes _threadName to the new runner when it creates
     * it.
     */
    public boolean startup(String threadName) {
        threadName(threadName);
        return startup();
    }

    public boolean startup() {
        // Asks the previous runner to shut down before the field is replaced; on the first start
        // this targets Runner.Option.
        _runner.requestShutdown();
        // Reset so that hasFlushed() and the shutdown flag report only on the runner created below.
        _hasFlushed = false;
        _hasRequestedShutdown = false;

        _runner = new Runner.Atomic(_threadName, false);
        // These hooks are the only path from the runner to the queue: each cycle reads at most one
        // entry, and the shutdown hook empties the rest.
        _runner.register(new Runner.Listener.Default() {
            @Override
            public void onCycle() {
                try {
                    if (_hasRequestedShutdown) {
                        _logger.log(Level.INFO, "Why am I still running?");
                    }

                    // The timed poll is used when Time.VO.Timestamp.isPositive accepts this wait,
                    // so an idle buffer blocks up to that long per cycle instead of returning at
                    // once.
                    readHead(_waitForNewFramesInMillis, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    LogRecord record = new LogRecord(Level.WARNING, "Exception occurred in FrameBuffer thread \"{0}\" while reading queue.");
                    record.setThrown(ex);
                    record.setParameters(new Object[]{_threadName});
                    LOGGER.log(record);
                }
            }
            @Override
            public void onShutdown() {
                // Flushing reads as many entries as were queued when shutdown began, then drops
                // and calls back any that arrived meanwhile; otherwise every entry is dropped with
                // its callback called.
                if (_flushBufferOnShutdown) {
                    readRemaining(_waitForNewFramesInMillis, TimeUnit.MILLISECONDS, true);
                } else {
                    dropBuffer(true);
                }
                // Set before onFlush so that a listener calling hasFlushed() from onFlush sees
                // true.
                _hasFlushed = true;
                _listener.onFlush();
            }
            @Override
            public void onHalt() {
                _listener.onPause();
            }

            @Override
            public void onResume() {
                _listener.onResume();
            }
        });
        return _runner.requestStartup();
    }

    @Override
    public boolean pauseProcessing() {
    	// Acts on the current runner, so before startup() the request goes to Runner.Option.
    	return _runner.requestHalt();
    }

    @Override
    public boolean resumeProcessing() {
    	return _runner.requestResume();
    }

    public boolean shutdown() {
        // The flag is set before the request so that a cycle which still runs afterwards is
        // logged.
        _hasRequestedShutdown = true;
        return _runner.requestShutdown();
    }

    public void shutdownAndJoin() throws InterruptedException {
    	shutdownAndJoin(0);
    }

    public void shutdownAndJoin(long ms) throws InterruptedException {
        shutdown();
        join(ms);
    }

    /**
     * drainTo empties the queue in one call, so values pushed afterwards stay queued; with
     * callCallback, each drained value is handed back in queue order.
     */
    public void dropBuffer(boolean callCallback) {
        List<WithCallback<V>> remaining = new ArrayList<>();
        _frameBuffer.drainTo(remaining);
        if (callCallback) {
            for (WithCallback<V> callback : remaining) {
                callback.call();
            }
        }
    }


    public void join() throws InterruptedException {
    	join(0);
    }

    public void join(long ms) throws InterruptedException {
        _runner.join(ms);
    }




    public boolean dropFramesUntilThreadRunning() { return _dropFramesUntilThreadRunning; }
    public void dropFramesUntilThreadRunning(boolean dropFramesUntilThreadRunning) {  _dropFramesUntilThreadRunning = dropFramesUntilThreadRunning; }

    public boolean dropFramesWhilePaused() { return _dropFramesWhilePaused; }
    public void dropFramesWhilePaused(boolean dropFramesWhilePaused) {  _dropFramesWhilePaused = dropFramesWhilePaused; }

    public boolean flushBufferOnShutdown() { return _flushBufferOnShutdown; }
    public void flushBufferOnShutdown(boolean flushBufferOnShutdown) {  _flushBufferOnShutdown = flushBufferOnShutdown; }

    public boolean logReadTimeouts() { return _logReadTimeouts; }
    public void logReadTimeouts(boolean logReadTimeouts) {  _logReadTimeouts = logReadTimeouts; }

    public Logger logger() { return _logger; }
    public void logger(Logger logger) {  _logger = logger; }
    public String threadName() { return _threadName; }
    public void threadName(String threadName) {  _threadName = threadName; }

    public Runner.Listener.STATE currState() { return _runner.state(); }
    public Runner.Listener.STATE targetState() { return _runner.targetState(); }
    public boolean isRunning() { return _runner.isRunning(); }
    /**
     * Reports the requested state, not the reached one; isShutdown checks the current state or
     * whether the thread is gone.
     */
    public boolean isShuttingDown() { return _runner.targetState() == Runner.Listener.STATE.IDLE; }
    public boolean isShutdown() { return _runner.state() == Runner.Listener.STATE.IDLE  || !_runner.isAliveAndUsable(); }
    public boolean hasFlushed() { return _hasFlushed; }
    /**
     * True only when the runner has reached PAUSED and still targets it, so a pending resume
     * already reports false.
     */
    public boolean isPaused() { return _runner.state() == Runner.Listener.STATE.PAUSED && isPausing(); }
    public boolean isPausing() { return _runner.targetState() == Runner.Listener.STATE.PAUSED; }
    public long pausedDurationInNs() { return _runner.pausedDurationInNs(); }
    public long pausedDuration(TimeUnit timeunit) { return _runner.pausedDuration(timeunit); }
    public int size() { return _frameBuffer.size(); }
    public int remainingCapacity() { return _frameBuffer.remainingCapacity(); }
    /**
     * For example, 3 queued entries in a buffer of 4 give 0.75.
     */
    public double filledRatio() { return (double)(size()) / (double)(_frameBufferSize); }

    @Override
    public String toString() {
    	return ToStringBuilder.reflectionToString(this);
    }

    /**
     * readHead()
     *
     * @return true when a value is read from the queue. False when none
     * arrived in time or the read was interrupted.
     */
    private boolean readHead() {
        return readHead(-1, null);
    }
    private boolean readHead(long waitDuration, TimeUnit timeUnit) {
        /**
         * read value from queue; else return false
         */
        WithCallback<V> valWithCallback;
        try {
            // Uses a timed poll when Time.VO.Timestamp.isPositive accepts the duration and unit,
            // otherwise an immediate poll that returns null on an empty queue.
            valWithCallback = Time.VO.Timestamp.isPositive(waitDuration, timeUnit) ? _frameBuffer.poll(waitDuration, timeUnit) : _frameBuffer.poll();
            if (valWithCallback == null) {
                if (_logReadTimeouts) {
                    // With a non-positive wait the poll returned at once, so null means the queue
                    // was empty; with a positive wait it means the timeout expired.
                    boolean frameBufferIsEmpty = waitDuration <= 0;
                    String justification = !frameBufferIsEmpty ? "failed to get new packets while reading before timeout." : "frame buffer is empty.";
                    _logger.log(Level.WARNING, "{0} failed to retrieve packet from frame buffer (name:{1}) because {2}", new Object[]{this.getClass().getSimpleName(), _threadName, justification});
                }
                return false;
            }
        } catch (InterruptedException ex) {
            // An interrupted read takes nothing from the queue and reports false, the same as a
            // timeout.
            _logger.log(Level.WARNING, "Failed to retrieve packet from frame buffer (name:{0}) because read interrupted.", _threadName);
            return false;
        }

        /**
         * hand the value to the listener regardless of whether it is null/empty, because it carries a callback
         */
        _listener.onRead(valWithCallback.getVal(), valWithCallback.getCallback());
        return true;
    }

    private void readRemaining(boolean dropRemaining) {
        readRemaining(-1, null, dropRemaining);
    }

    private void readRemaining(long waitDuration, TimeUnit timeUnit, boolean dropRemaining) {
        // A snapshot of the size bounds the loop, so producers pushing during shutdown cannot keep
        // it going; for example, 3 queued entries give exactly 3 reads, with counter values 0, 1
        // and 2.
        int numbRemaining = _frameBuffer.size();
        int numbProcessed = 0;

        /**
         * attempts to flush as many entries as were queued when flushing started
         */
        while (numbProcessed++ < numbRemaining) {
            // A read that finds nothing still counts as one pass and may block for the whole wait
            // duration.
            readHead(waitDuration, timeUnit);
        }

        /**
         * drop anything still queued, calling each callback
         */
        if (dropRemaining) {
            dropBuffer(true);
        }
    }

}
