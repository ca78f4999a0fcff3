// Stand-in for the third-party AudioFrameEncoder (not served here): queues PCM chunks and encodes them into AAC-LC frames on its own thread through AACEncoder (FFmpeg's aac).
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import com.obmevan.share.media.commons.PrimitiveStruct;

import java.lang.ref.Cleaner;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Chunks handed to {@link #enque} are converted from their own format (rate, channels, sample size,
 * byte order; the Config's format when they carry none) to the configured rate and channels, cut
 * into frames and encoded. Each raw AAC access unit goes to {@link Listener#onEncode} with the time
 * of its frame's first sample in {@code elapsedNs}; the first unit only primes the decoder and is
 * stamped one frame before the first sample. {@link #stop()} encodes what is queued, pads the last
 * frame with silence, drains the encoder, sets {@link #hasFlushed()} and then calls
 * {@link Listener#onFlush()}.
 */
public class AudioFrameEncoder
{
	public interface Listener
	{
		void onEncode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $encoded);

		void onFlush();
	}

	private static final Logger LOGGER = Logger.getLogger(AudioFrameEncoder.class.getName());

	private static final int QUEUE_CAPACITY = 1000;

	private static final long POLL_MILLIS = 100;

	private final Listener _listener;

	private final LinkedBlockingQueue<PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata> _queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

	private final Object _stateLock = new Object();

	private final AtomicBoolean _hasStopped = new AtomicBoolean(false);

	private AACEncoder _engine;

	private AudioFormat _inDefault;

	private AudioFormat _outFormat;

	private Thread _worker;

	private volatile boolean _dropWhilePaused = false;

	private volatile boolean _flushOnStop = true;

	private volatile boolean _isPaused = false;

	private volatile boolean _isShuttingDown = false;

	private volatile boolean _isShutdown = false;

	private volatile boolean _hasFlushed = false;

	// worker-thread state: the frame being filled and the clock of the converted samples
	private float[] _frameBuf;

	private int _framePos = 0;

	private long _anchorNs = -1;

	private long _samplesSinceAnchor = 0;

	private long _frameStartNs = 0;

	private final TreeMap<Long, Long> _frameTimes = new TreeMap<>();

	private long _framePts = 0;

	private Resampler _resampler;

	public AudioFrameEncoder(final Listener $listener)
	{
		_listener = $listener;
	}

	/**
	 * Opens the AAC engine for the config. FFmpeg's aac takes 1024 samples per frame only, so any
	 * other frame size is refused.
	 */
	public boolean init(final AACEncoder.Config $config, final int $frameSizeInSamples)
	{
		try
		{
			final AACEncoder engine = new AACEncoder($config);
			if (engine.frameSize() != $frameSizeInSamples)
			{
				LOGGER.log(Level.WARNING, "AAC frames hold {0} samples, not {1}.", new Object[] {engine.frameSize(), $frameSizeInSamples});
				engine.close();
				return false;
			}
			_engine = engine;
			_inDefault = $config.toAudioFormat();
			_outFormat = new AudioFormat(new AudioFormat.Encoding("AAC"), engine.sampleRate(), AudioSystem.NOT_SPECIFIED, engine.channels(),
			                             AudioSystem.NOT_SPECIFIED, engine.sampleRate() / (float)engine.frameSize(), false);
			_frameBuf = new float[engine.frameSize() * engine.channels()];
			return true;
		}
		catch (RuntimeException $ex)
		{
			LOGGER.log(Level.SEVERE, "Could not open the AAC encoder.", $ex);
			return false;
		}
	}

	/** Queues a chunk without blocking; false when stopped, paused with dropping on, or full. */
	public boolean enque(final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $pcm)
	{
		if ($pcm == null || _isShuttingDown)
		{ return false; }
		if (_dropWhilePaused && _isPaused)
		{ return false; }
		if (!_queue.offer($pcm))
		{
			LOGGER.warning("AAC encoder queue is full; dropping a chunk.");
			return false;
		}
		return true;
	}

	/**
	 * Starts the worker thread.
	 *
	 * @param $dropWhilePaused chunks enqueued while paused are dropped rather than kept for resume
	 * @param $flushOnStop     stop() encodes what is still queued rather than discarding it
	 */
	public boolean start(final boolean $dropWhilePaused, final boolean $flushOnStop)
	{
		synchronized (_stateLock)
		{
			if (_worker != null || _isShuttingDown)
			{ return false; }
			_dropWhilePaused = $dropWhilePaused;
			_flushOnStop = $flushOnStop;
			_worker = new Thread(this::run, "AudioFrameEncoder");
			_worker.start();
			return true;
		}
	}

	public boolean pause()
	{
		synchronized (_stateLock)
		{
			_isPaused = true;
			return true;
		}
	}

	public boolean resume()
	{
		synchronized (_stateLock)
		{
			_isPaused = false;
			_stateLock.notifyAll();
			return true;
		}
	}

	/** Asks the worker to finish; without a started worker the flush runs on the caller. */
	public boolean stop()
	{
		final Thread worker;
		synchronized (_stateLock)
		{
			_isShuttingDown = true;
			_stateLock.notifyAll();
			worker = _worker;
		}
		if (worker == null)
		{ finish(); }
		return true;
	}

	public boolean hasFlushed()
	{ return _hasFlushed; }

	public boolean isShuttingDown()
	{ return _isShuttingDown; }

	public boolean isShutdown()
	{ return _isShutdown; }

	private void run()
	{
		try
		{
			while (true)
			{
				synchronized (_stateLock)
				{
					while (_isPaused && !_isShuttingDown)
					{ _stateLock.wait(); }
				}
				if (_isShuttingDown)
				{ break; }
				final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = _queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
				if (chunk != null)
				{ process(chunk); }
			}
		}
		catch (InterruptedException $ex)
		{
			LOGGER.warning("AAC encoder thread interrupted; flushing.");
		}
		finish();
	}

	/** Encodes or drops what is queued, drains everything, then reports the flush once. */
	private void finish()
	{
		if (!_hasStopped.compareAndSet(false, true))
		{ return; }
		try
		{
			PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk;
			while ((chunk = _queue.poll()) != null)
			{
				if (_flushOnStop)
				{ process(chunk); }
			}
			if (_engine != null)
			{
				try
				{
					endRun();
					emit(_engine.flush());
				}
				catch (RuntimeException $ex)
				{
					LOGGER.log(Level.WARNING, "Flushing the AAC encoder failed.", $ex);
				}
				_engine.close();
			}
			_hasFlushed = true;
			if (_listener != null)
			{ _listener.onFlush(); }
		}
		finally
		{
			_isShutdown = true;
		}
	}

	private void process(final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata $chunk)
	{
		if (_engine == null || $chunk.data == null || $chunk.length <= 0)
		{ return; }
		try
		{
			final AudioFormat fmt = $chunk.fmt != null ? $chunk.fmt : _inDefault;
			final float[] samples = toFloat($chunk.data, Math.min($chunk.length, $chunk.data.length), fmt);
			if (samples == null)
			{ return; }

			// a chunk that starts well after the samples so far (pause, drops) begins a new run at its own time
			final int outRate = _engine.sampleRate();
			if (_anchorNs < 0 || $chunk.elapsedNs - expectedNs() > 2 * frameNs())
			{
				if (_anchorNs >= 0)
				{ endRun(); }
				_anchorNs = $chunk.elapsedNs;
				_samplesSinceAnchor = 0;
			}

			final int outChannels = _engine.channels();
			final float[] mixed = remix(samples, fmt.getChannels(), outChannels);
			final int inRate = Math.round(fmt.getSampleRate());
			if (inRate == outRate)
			{
				drainResampler();
				append(mixed);
			}
			else
			{
				if (_resampler != null && _resampler.inRate != inRate)
				{ drainResampler(); }
				if (_resampler == null)
				{ _resampler = new Resampler(inRate, outRate, outChannels); }
				append(_resampler.convert(mixed));
			}
		}
		catch (RuntimeException $ex)
		{
			LOGGER.log(Level.WARNING, "Dropping an audio chunk the AAC encoder could not take.", $ex);
		}
	}

	private long frameNs()
	{ return _frameBuf.length / _engine.channels() * 1000000000L / _engine.sampleRate(); }

	private long expectedNs()
	{ return _anchorNs + _samplesSinceAnchor * 1000000000L / _engine.sampleRate(); }

	/** Ends a run (before a gap, or at stop): the resampler's rest, then the part frame padded with silence. */
	private void endRun()
	{
		drainResampler();
		if (_framePos > 0)
		{
			Arrays.fill(_frameBuf, _framePos, _frameBuf.length, 0f);
			_framePos = _frameBuf.length;
			encodeFrame();
		}
	}

	private void drainResampler()
	{
		if (_resampler == null)
		{ return; }
		final Resampler resampler = _resampler;
		_resampler = null;
		append(resampler.drain());
		resampler.close();
	}

	private void append(final float[] $interleaved)
	{
		final int channels = _engine.channels();
		int pos = 0;
		while (pos < $interleaved.length)
		{
			if (_framePos == 0)
			{ _frameStartNs = expectedNs(); }
			final int amount = Math.min(_frameBuf.length - _framePos, $interleaved.length - pos);
			System.arraycopy($interleaved, pos, _frameBuf, _framePos, amount);
			_framePos += amount;
			pos += amount;
			_samplesSinceAnchor += amount / channels;
			if (_framePos == _frameBuf.length)
			{ encodeFrame(); }
		}
	}

	private void encodeFrame()
	{
		_frameTimes.put(_framePts, _frameStartNs);
		_framePts += _frameBuf.length / _engine.channels();
		_framePos = 0;
		emit(_engine.encode(_frameBuf));
	}

	private void emit(final List<AACEncoder.Unit> $units)
	{
		for (final AACEncoder.Unit unit : $units)
		{
			// a unit stands for the frame with its pts; the priming unit comes before the first frame
			final Long frameNs = _frameTimes.get(unit.pts);
			final long elapsedNs;
			if (frameNs != null)
			{ elapsedNs = frameNs; }
			else
			{
				final Map.Entry<Long, Long> next = _frameTimes.ceilingEntry(unit.pts);
				elapsedNs = next != null
				            ? next.getValue() - (next.getKey() - unit.pts) * 1000000000L / _engine.sampleRate()
				            : _frameStartNs;
			}
			_frameTimes.headMap(unit.pts, true).clear();
			if (_listener != null)
			{
				_listener.onEncode(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(unit.data, unit.data.length, elapsedNs, _outFormat));
			}
		}
	}

	/** Interleaved samples scaled to [-1, 1]; null for encodings other than integer PCM. */
	static float[] toFloat(final byte[] $data, final int $length, final AudioFormat $fmt)
	{
		final int bytesPerSample = ($fmt.getSampleSizeInBits() + 7) / 8;
		final int channels = $fmt.getChannels();
		if (bytesPerSample <= 0 || channels <= 0)
		{ return null; }
		final int count = $length / (bytesPerSample * channels) * channels;
		final float[] out = new float[count];
		final AudioFormat.Encoding enc = $fmt.getEncoding();
		final boolean isUnsigned = AudioFormat.Encoding.PCM_UNSIGNED.equals(enc);
		if (!isUnsigned && !AudioFormat.Encoding.PCM_SIGNED.equals(enc))
		{
			LOGGER.log(Level.WARNING, "Cannot read {0} audio.", enc);
			return null;
		}
		for (int i = 0; i < count; i++)
		{
			final int at = i * bytesPerSample;
			// gather the sample big-endian first, sign-extend, then scale
			long v = 0;
			for (int b = 0; b < bytesPerSample; b++)
			{
				final int idx = $fmt.isBigEndian() ? at + b : at + bytesPerSample - 1 - b;
				v = (v << 8) | ($data[idx] & 0xFF);
			}
			final int bits = bytesPerSample * 8;
			if (isUnsigned)
			{ v -= 1L << (bits - 1); }
			else if ((v & (1L << (bits - 1))) != 0)
			{ v -= 1L << bits; }
			out[i] = (float)(v / (double)(1L << (bits - 1)));
		}
		return out;
	}

	/** Output channel k averages the input channels i with i % out == k; fewer inputs repeat. */
	static float[] remix(final float[] $in, final int $inChannels, final int $outChannels)
	{
		if ($inChannels == $outChannels)
		{ return $in; }
		final int frames = $in.length / $inChannels;
		final float[] out = new float[frames * $outChannels];
		for (int f = 0; f < frames; f++)
		{
			for (int k = 0; k < $outChannels; k++)
			{
				if ($inChannels < $outChannels)
				{
					out[f * $outChannels + k] = $in[f * $inChannels + k % $inChannels];
					continue;
				}
				float sum = 0;
				int n = 0;
				for (int i = k; i < $inChannels; i += $outChannels)
				{
					sum += $in[f * $inChannels + i];
					n++;
				}
				out[f * $outChannels + k] = sum / n;
			}
		}
		return out;
	}

	/** Sample-rate conversion of interleaved float through FFmpeg's swresample. */
	private static final class Resampler
	{
		final int inRate;
		private final int _channels;
		private SwrContext _swr;
		private final Cleaner.Cleanable _free;

		Resampler(final int $inRate, final int $outRate, final int $channels)
		{
			inRate = $inRate;
			_channels = $channels;
			final AVChannelLayout layout = new AVChannelLayout();
			avutil.av_channel_layout_default(layout, $channels);
			final SwrContext swr = _swr = swresample.swr_alloc();
			_free = AACEncoder.CLEANER.register(this, () -> swresample.swr_free(swr));
			int ret = swresample.swr_alloc_set_opts2(_swr, layout, avutil.AV_SAMPLE_FMT_FLT, $outRate, layout, avutil.AV_SAMPLE_FMT_FLT, $inRate, 0, null);
			if (ret < 0 || (ret = swresample.swr_init(_swr)) < 0)
			{ throw new IllegalStateException("Could not set up resampling " + $inRate + " -> " + $outRate + ": " + AACEncoder.errorText(ret)); }
		}

		float[] convert(final float[] $interleaved)
		{ return run($interleaved, $interleaved.length / _channels); }

		float[] drain()
		{ return run(null, 0); }

		private float[] run(final float[] $in, final int $inSamples)
		{
			final int max = swresample.swr_get_out_samples(_swr, $inSamples);
			if (max <= 0)
			{ return new float[0]; }
			try (FloatPointer out = new FloatPointer((long)max * _channels);
			     PointerPointer<FloatPointer> outs = new PointerPointer<>(1);
			     FloatPointer in = $in == null ? null : new FloatPointer($in);
			     PointerPointer<FloatPointer> ins = $in == null ? null : new PointerPointer<>(1))
			{
				outs.put(0, out);
				if (ins != null)
				{ ins.put(0, in); }
				final int n = swresample.swr_convert(_swr, outs, max, ins, $inSamples);
				if (n < 0)
				{ throw new IllegalStateException("Resampling failed: " + AACEncoder.errorText(n)); }
				final float[] result = new float[n * _channels];
				out.get(result);
				return result;
			}
		}

		void close()
		{
			_free.clean();
			_swr = null;
		}
	}
}
