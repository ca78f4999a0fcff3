// Stand-in for the third-party AACEncoder (not served here): its Config, and an AAC-LC engine that hands on to FFmpeg's own "aac" encoder.
package com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder;

import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.FloatPointer;

/**
 * Encodes frames of interleaved float PCM into raw AAC-LC access units (no ADTS header), as many
 * samples per frame as FFmpeg's aac encoder takes (1024). Used by {@link AudioFrameEncoder} on its
 * worker thread only.
 */
public class AACEncoder
{
	/** Frees the engine's and resamplers' FFmpeg state once they are unreachable, if close() has not. */
	static final Cleaner CLEANER = Cleaner.create();

	/**
	 * The PCM the encoder is set up for: sample rate, channels, sample size and byte order of the
	 * input, and the bit rate of the AAC stream.
	 */
	public static class Config
	{
		private int _bitRate = 128000;
		private boolean _isBigEndian = false;
		private int _numbChannels = 1;
		private int _numBytesPerSample = 2;
		private int _sampleRate = 44100;

		public void setBitRate(final int $bitRate)
		{ _bitRate = $bitRate; }

		public void isBigEndian(final boolean $isBigEndian)
		{ _isBigEndian = $isBigEndian; }

		public void setNumbChannels(final int $numbChannels)
		{ _numbChannels = $numbChannels; }

		public void setNumBytesPerSample(final int $numBytesPerSample)
		{ _numBytesPerSample = $numBytesPerSample; }

		public void setSampleRate(final int $sampleRate)
		{ _sampleRate = $sampleRate; }

		/** Signed interleaved PCM as configured; chunks that carry no format are read this way. */
		AudioFormat toAudioFormat()
		{ return new AudioFormat(_sampleRate, _numBytesPerSample * 8, _numbChannels, true, _isBigEndian); }
	}

	private final Config _config;
	private final AVCodecContext _ctx;
	private final AVFrame _frame;
	private final AVPacket _packet;
	private final Cleaner.Cleanable _free;
	private long _nextPts = 0;

	/** Opens FFmpeg's aac encoder for the config's rate, channels and bit rate; throws when it can't. */
	AACEncoder(final Config $config)
	{
		_config = $config;
		final AVCodec codec = avcodec.avcodec_find_encoder_by_name("aac");
		if (codec == null)
		{ throw new IllegalStateException("FFmpeg has no aac encoder"); }

		_ctx = avcodec.avcodec_alloc_context3(codec);
		_ctx.sample_fmt(avutil.AV_SAMPLE_FMT_FLTP);
		_ctx.sample_rate($config._sampleRate);
		avutil.av_channel_layout_default(_ctx.ch_layout(), $config._numbChannels);
		_ctx.bit_rate($config._bitRate);
		_ctx.profile(avcodec.AV_PROFILE_AAC_LOW);
		_ctx.time_base(avutil.av_make_q(1, $config._sampleRate));
		final int ret = avcodec.avcodec_open2(_ctx, codec, (org.bytedeco.ffmpeg.avutil.AVDictionary)null);
		if (ret < 0)
		{
			avcodec.avcodec_free_context(_ctx);
			throw new IllegalStateException("Could not open the aac encoder: " + errorText(ret));
		}

		_frame = avutil.av_frame_alloc();
		_frame.nb_samples(_ctx.frame_size());
		_frame.format(avutil.AV_SAMPLE_FMT_FLTP);
		_frame.sample_rate($config._sampleRate);
		avutil.av_channel_layout_copy(_frame.ch_layout(), _ctx.ch_layout());
		avutil.av_frame_get_buffer(_frame, 0);
		_packet = avcodec.av_packet_alloc();
		final AVCodecContext ctx = _ctx;
		final AVFrame frame = _frame;
		final AVPacket packet = _packet;
		_free = CLEANER.register(this, () ->
		{
			avutil.av_frame_free(frame);
			avcodec.av_packet_free(packet);
			avcodec.avcodec_free_context(ctx);
		});
	}

	int frameSize()
	{ return _ctx.frame_size(); }

	int channels()
	{ return _config._numbChannels; }

	int sampleRate()
	{ return _config._sampleRate; }

	/**
	 * Encodes one frame ({@link #frameSize()} samples per channel, interleaved). Returns the access
	 * units that came out, each with its pts in samples: the encoder holds one frame back, and its
	 * first unit (pts -1024) only primes the decoder.
	 */
	List<Unit> encode(final float[] $interleaved)
	{
		final int channels = channels();
		final int numbSamples = frameSize();
		avutil.av_frame_make_writable(_frame);
		final float[] plane = new float[numbSamples];
		for (int c = 0; c < channels; c++)
		{
			for (int i = 0; i < numbSamples; i++)
			{ plane[i] = $interleaved[i * channels + c]; }
			new FloatPointer(_frame.extended_data(c)).put(plane, 0, numbSamples);
		}
		_frame.pts(_nextPts);
		_nextPts += numbSamples;
		return send(_frame);
	}

	/** Drains the frames the encoder still holds. */
	List<Unit> flush()
	{ return send(null); }

	void close()
	{ _free.clean(); }

	private List<Unit> send(final AVFrame $frame)
	{
		final List<Unit> units = new ArrayList<>();
		final int ret = avcodec.avcodec_send_frame(_ctx, $frame);
		if (ret < 0)
		{ throw new IllegalStateException("aac encoder refused a frame: " + errorText(ret)); }

		// EAGAIN (wants the next frame) or EOF (drained) both end the loop
		while (avcodec.avcodec_receive_packet(_ctx, _packet) >= 0)
		{
			final byte[] data = new byte[_packet.size()];
			_packet.data().get(data);
			units.add(new Unit(data, _packet.pts()));
			avcodec.av_packet_unref(_packet);
		}
		return units;
	}

	static String errorText(final int $error)
	{
		final byte[] buf = new byte[256];
		avutil.av_strerror($error, buf, buf.length);
		int len = 0;
		while (len < buf.length && buf[len] != 0)
		{ len++; }
		return new String(buf, 0, len) + " (" + $error + ")";
	}

	/** One raw AAC access unit and its pts in samples. */
	static final class Unit
	{
		final byte[] data;
		final long pts;

		Unit(final byte[] $data, final long $pts)
		{
			data = $data;
			pts = $pts;
		}
	}
}
