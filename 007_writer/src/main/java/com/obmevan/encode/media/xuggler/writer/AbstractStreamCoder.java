package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IStreamCoder;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Purpose: 
 * Holds media packets on an internally managed queue ({@link #_frameBuffer}) so that they can be read and
 * processed by a {@link Runner} owned by this coder.
 * </br></br>
 * Transformation Description:
 * Source packets are wrapped in {@link PacketWithCallback} and then passed onto the {@link #_frameBuffer},
 * from which they are read by {@link #readHead(long, TimeUnit)} and handed to {@link #unpackAndProcessPacket(Packets, Callback)}.
 */
public abstract class AbstractStreamCoder implements IPausable {

    /**
     * Whether this coder has flushed; reset to false on {@link #startup(Runner.Listener)}.
     */
    protected volatile boolean _hasFlushed = false;
    
    /**
     * The timestamp used to generate all timestamps for Packets and Samples for this device. This guarantees that 
	 * timestamps are relative to the same base time. (in NS)
     */
    private AtomicLong _startTimeNs = new AtomicLong(-1);
    
    protected final IMediaWriter _mediaWriter;
    
    protected final IStreamCoder _coder;
    
    protected final int _streamIndex;
    
    protected final Object _muxerLock;
    
    protected final ArrayBlockingQueue<PacketWithCallback> _frameBuffer;
    
    protected final Logger _logger;
    /** The runner driving this coder's processing */
    private Runner _runner = Runner.Option;
    
    protected final XugglerMediaWriter.Listener _listener;
    /** Whether the {@link #_frameBuffer} should be flushed before reconfiguring */
    private boolean _flushBufferBeforeReconfiguring = true;
    /** Whether packets are deleted after use */
    private boolean _deletePacketsAfterUse = false;
    /** Whether packets are copied before use rather than using the original packet */
    private boolean _copyPackets = true;
    private boolean _isDebug = false;
    /** Whether to log when a read from the {@link #_frameBuffer} either times out or finds no packets available */
    private boolean _logReadFailures = false;
    
    /**
     * @param $writer
     * @param $coder 
     * @param $streamIndex
     * @param $muxerLock
     * @param $bufferSize 		capacity of the {@link #_frameBuffer}
     * @param $logger
     * @param $listener 		If null, then {@link XugglerMediaWriter.Listener#NOOP} will be used by default
     */
    public AbstractStreamCoder(IMediaWriter $writer, IStreamCoder $coder, int $streamIndex, Object $muxerLock, int $bufferSize, Logger $logger, XugglerMediaWriter.Listener $listener) {
		super();
		this._mediaWriter = $writer;
		this._coder = $coder;
		this._streamIndex = $streamIndex;
		this._muxerLock = $muxerLock;
		this._logger = $logger;
		this._listener = $listener == null ? XugglerMediaWriter.Listener.NOOP : $listener;
		// Fair mode hands out access in FIFO order to threads blocked on a full or empty buffer.
		// ArrayBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so
		// $bufferSize must be at least 1.
		this._frameBuffer = new ArrayBlockingQueue<>($bufferSize, true);
	}
    
    /**
     * This is the main entry point into this buffer: pushes the packet, together with its callback, towards the {@link #_frameBuffer}.
     * @param $packet
     * @param $callback
     * @return
     */
	public abstract boolean pushToFrameBuffer(final Packets $packet, final Callback<Packets> $callback);
	
	/** Starts this coder's runner with the coder itself as its listener. */
	public abstract void startup();

	public final void startup(final Runner.Listener $listener) {
		// Any earlier runner is asked to shut down before it is replaced, so a repeated startup()
		// does not leave two runners driving the same buffer.
		_runner.requestShutdown();
		_runner = new Runner.Atomic(this.getClass().getSimpleName() + "Runner", false);
		// The listener is registered before requestStartup() so it sees the startup transition of
		// the new runner.
		_runner.register($listener);
		// The flag is cleared before the runner starts, so hasFlushed() cannot report a flush from
		// the previous run.
		_hasFlushed = false;
		_runner.requestStartup();
	}

	/**
	 * @return 	False if the {@link #_runner} refuses to halt
	 */
	public final boolean pauseProcessing() {
		if(!_runner.requestHalt()) return false;
		_logger.info("pauseProcessing()");
		return true;
	}
	
	/**
	 * @return 
	 * 	False if {@link #_runner} refuses to resume
	 */
	public final boolean resumeProcessing() {
		if(!_runner.requestResume()) return false;
		_logger.info("resumeProcessing()");
		return true;
	}

	/**
	 * @return 
	 * 	False if {@link #_runner} refuses to shutdown
	 */
	public final boolean shutdown() {
		if(!_runner.requestShutdown()) return false;
		_logger.log(Level.INFO, "{0}.shutdown()", this.getClass().getSimpleName());		
		return true;
	}
	
	public final boolean flushBufferBeforeReconfiguring() {
		return _flushBufferBeforeReconfiguring;
	}

	public final void flushBufferBeforeReconfiguring(boolean $flushBufferBeforeReconfiguring) {
		this._flushBufferBeforeReconfiguring = $flushBufferBeforeReconfiguring;
	}

	public final boolean deletePacketsAfterUse() {
		return _deletePacketsAfterUse;
	}

	public final void deletePacketsAfterUse(boolean $deletePacketsAfterUse) {
		this._deletePacketsAfterUse = $deletePacketsAfterUse;
	}

	public final boolean copyPackets() {
		return _copyPackets;
	}

	public final void copyPackets(boolean $copyPackets) {
		this._copyPackets = $copyPackets;
	}

	/** @return 	{@link #_hasFlushed} */
	public final boolean hasFlushed() {
		return _hasFlushed;
	}
	
	public final boolean isShutdown() {
		// A runner that is no longer alive or usable counts as shut down, whatever its reported
		// state.
		return !_runner.isAliveAndUsable() || _runner.state() == Runner.Listener.STATE.IDLE;
	}

	public final boolean isShuttingDown() {
		// This reports the requested state, so it is true while the runner is still winding down
		// toward IDLE.
		return _runner.targetState() == Runner.Listener.STATE.IDLE;
	}

	public final boolean isDebug() {
		return _isDebug;
	}

	public final void isDebug(boolean $isDebug) {
		this._isDebug = $isDebug;
	}

	public final boolean isLoggingReadFailures() {
		return _logReadFailures;
	}

	public final void isLoggingReadFailures(boolean $logReadFailures) {
		this._logReadFailures = $logReadFailures;
	}

	/** @return 	{@link ToStringBuilder#reflectionToString(Object)} */
	@Override public final String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
	
	
	
	
	
	//===========================================================
	// Abstract Constraints
	//===========================================================
	protected abstract MediaData.TYPE filterPrefferedType(final Packets $packets);
	
	protected abstract List<MediaData.TYPE> filterCorrectTypes(final Packets $packets);
	
	//===========================================================
	// Subclass Access
	//===========================================================
	/**
	 * Returns the time elapsed, in microseconds, since the first timestamp passed in; the first call returns 0.
	 */
	protected final long elapsedTimestampInMicros(final long $timestampInNs) {
		// The first caller sets the shared base with compareAndSet and gets 0, and -1 marks that
		// no base is set yet. With a base of 1,000,000 ns, a later 3,500,999 ns gives 2,500 µs,
		// because the conversion truncates. Timestamps before the base give negative results.
		if(_startTimeNs.compareAndSet(-1, $timestampInNs)) return 0;
		return TimeUnit.MICROSECONDS.convert($timestampInNs - _startTimeNs.get(), TimeUnit.NANOSECONDS);
	}

	/**
	 * Checks whether the packet is populated. If not, the callback (when present) is notified with the packet.
	 * @param $packet The original packet to check
	 * @param $callback Notified when the packet is not populated
	 * @return
	 * 	True if the packet is populated, false otherwise
	 */
	protected boolean unpackAndProcessPacket(final Packets $packet, final Callback<Packets> $callback) {
		// A populated packet returns true without notifying the callback. Only unpopulated packets
		// reach the callback here.
		if($packet.isPopulated()) return true;
		if($callback != null) $callback.on($packet);
		return false;
	}
	
	/**
	 * @return 
	 * 	Whether or not the {@link #unpackAndProcessPacket(Packets, Callback)} succeeded or failed
	 */
	protected final boolean readHead() { 
		return readHead(-1, null);
	}
	
	/**
	 * This will attempt to read from the {@link #_frameBuffer} head of the recently pushed packets onto the internal buffer.
	 * If the packet was null, then it will <b>WARN</b> log it (when read failures are logged) and return; otherwise will call {@link #unpackAndProcessPacket(Packets, Callback)}
	 * @param $waitDuration 	The value to wait.  If this is not positive then it will just take whatever is currently in the {@link #_frameBuffer} head.
	 * @return 
	 * 	Whether or not the {@link #unpackAndProcessPacket(Packets, Callback)} succeeded or failed
	 */
	@SuppressWarnings("null")
	protected final boolean readHead(final long $waitDuration, final TimeUnit $timeUnit) {
		final PacketWithCallback packetWithCallback;
		try {
			// A positive wait blocks up to that long. Otherwise poll() returns at once, which is
			// how readHead() works with -1 and a null unit.
			packetWithCallback = Time.VO.Timestamp.isPositive($waitDuration, $timeUnit) ?_frameBuffer.poll($waitDuration, $timeUnit) : _frameBuffer.poll();
			if(packetWithCallback == null) {
				if(_logReadFailures) {
					String justification = $waitDuration > 0 ? "failed to get new packets while reading before timeout." : "frame buffer is empty.";
					_logger.log(Level.WARNING, "{0} failed to retrieve packet from frame buffer because {1}", new Object[] {this.getClass().getSimpleName(), justification });
				}
				return false;
			}
		} catch(InterruptedException $dropFrame) {
			_logger.log(Level.WARNING, "Failed to retrieve packet from frame buffer because read interrupted.", $dropFrame);
			return false;
		}
		return unpackAndProcessPacket(packetWithCallback.getPacket(), packetWithCallback.getCallback());
	}
	
	/**
	 * This will attempt read all of the remaining packets inside of the {@link #_frameBuffer}
	 * @param $flushRemaining 	Whether or not the {@link #_frameBuffer} queue will be cleared afterwards
	 */
	protected final void readRemaining(final boolean $flushRemaining) { 
		readRemaining(-1, null, $flushRemaining);
	}
	
	/**
	 * This will attempt read all of the remaining packets inside of the {@link #_frameBuffer}
	 * @param $timestamp 		The value to wait for in preperation of {@link #readHead(long, TimeUnit)}.
	 * @param $flushRemaining 	Whether or not the {@link #_frameBuffer} queue will be cleared afterwards
	 */
	protected final void readRemaining(final long $timestamp, final TimeUnit $timeUnit, final boolean $flushRemaining) { 
		// The size is read once, so packets pushed while draining are not read in this pass and
		// the loop always ends. With a wait, each empty read can block for the full timeout.
		final int numbRemaining = _frameBuffer.size();
		int numbProcessed = 0;
		while(numbProcessed++ < numbRemaining) readHead($timestamp, $timeUnit);
		// Clearing also discards anything pushed during the loop above.
		if($flushRemaining) _frameBuffer.clear();
	}
	
	/**
	 * This class will contain the packet, and the {@link Callback} to notify users about the packet.
	 * A null callback is replaced by {@link #NOOP}.
	 */
	public final static class PacketWithCallback {
		
		public static final Callback<Packets> NOOP = new Callback<Packets>() {
			@Override public void on(Packets $v, Object... $options) {}
		};
		
		private final Packets _packet;

		private final Callback<Packets> _callback;

		PacketWithCallback(Packets $packet, Callback<Packets> $callback) {
			this._packet = $packet;
			// The callback is never null, so callers of getCallback() need no null check.
			this._callback = $callback == null ? NOOP : $callback;
		}

		public Packets getPacket() {
			return _packet;
		}

		public Callback<Packets> getCallback() {
			return _callback;
		}
		
	}
	
}
