// Stand-in for Xuggler's com.xuggle.xuggler.IAudioSamples: raw audio, interleaved, native (little-endian) byte order, on the Java heap.
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

public final class IAudioSamples extends IMediaData
{
	/**
	 * Sample formats with FFmpeg's AVSampleFormat number and bytes per sample.
	 */
	public enum Format
	{
		FMT_NONE( -1, 0 ), FMT_U8( 0, 1 ), FMT_S16( 1, 2 ), FMT_S32( 2, 4 ), FMT_FLT( 3, 4 ), FMT_DBL( 4, 8 ),
		FMT_U8P( 5, 1 ), FMT_S16P( 6, 2 ), FMT_S32P( 7, 4 ), FMT_FLTP( 8, 4 ), FMT_DBLP( 9, 8 );

		private final int _avSampleFormat;
		private final int _bytesPerSample;

		private Format( final int $avSampleFormat, final int $bytesPerSample )
		{
			_avSampleFormat = $avSampleFormat;
			_bytesPerSample = $bytesPerSample;
		}

		public int avSampleFormat()
		{
			return _avSampleFormat;
		}

		public int bytesPerSample()
		{
			return _bytesPerSample;
		}

		public static Format fromAVSampleFormat( final int $avSampleFormat )
		{
			for (final Format format : values())
			{
				if (format._avSampleFormat == $avSampleFormat) { return format; }
			}
			return FMT_NONE;
		}
	}

	private final byte[] _data;
	private final int _capacity;
	private volatile long _numSamples;
	private volatile int _channels;
	private volatile int _sampleRate;
	private volatile Format _format;
	private volatile boolean _complete;

	private IAudioSamples( final byte[] $data, final int $capacity, final long $numSamples, final int $channels, final Format $format )
	{
		_data = $data;
		_capacity = $capacity;
		_numSamples = $numSamples;
		_channels = $channels;
		_format = $format;
	}

	public static IAudioSamples make( final long $numSamples, final long $channels )
	{
		return make( $numSamples, $channels, Format.FMT_S16 );
	}

	/**
	 * Room for $numSamples samples of $channels channels.
	 */
	public static IAudioSamples make( final long $numSamples, final long $channels, final Format $format )
	{
		if ($numSamples < 0 || $channels <= 0 || $format == null || $format == Format.FMT_NONE) { return null; }
		final int size = (int) ($numSamples * $channels * $format.bytesPerSample());
		return new IAudioSamples( new byte[size], size, $numSamples, (int) $channels, $format );
	}

	/**
	 * Samples on the bytes of $buffer (shared, not copied).
	 */
	public static IAudioSamples make( final IBuffer $buffer, final int $channels, final Format $format )
	{
		if ($buffer == null || $channels <= 0 || $format == null || $format == Format.FMT_NONE) { return null; }
		final int size = $buffer.getBufferSize();
		return new IAudioSamples( $buffer.getBackingArray(), size, size / ($channels * $format.bytesPerSample()), $channels, $format );
	}

	/**
	 * Copies $length bytes of $src from $srcPos to byte $destPos of these samples.
	 */
	public void put( final byte[] $src, final int $srcPos, final int $destPos, final int $length )
	{
		System.arraycopy( $src, $srcPos, _data, $destPos, Math.min( $length, _capacity - $destPos ) );
	}

	/**
	 * Copies $length shorts of $src from $srcPos to sample value $destPos, little-endian.
	 */
	public void put( final short[] $src, final int $srcPos, final int $destPos, final int $length )
	{
		final int count = Math.min( $length, (_capacity - 2 * $destPos) / 2 );
		for (int i = 0; i < count; i++)
		{
			final short value = $src[$srcPos + i];
			final int at = 2 * ($destPos + i);
			_data[at] = (byte) value;
			_data[at + 1] = (byte) (value >> 8);
		}
	}

	/**
	 * Copies $length bytes from byte $srcPos of these samples into $dest.
	 */
	public void get( final int $srcPos, final byte[] $dest, final int $destPos, final int $length )
	{
		System.arraycopy( _data, $srcPos, $dest, $destPos, Math.min( $length, _capacity - $srcPos ) );
	}

	public void setComplete( final boolean $complete, final long $numSamples, final int $sampleRate, final int $channels,
		final Format $format, final long $pts )
	{
		_numSamples = $numSamples;
		_sampleRate = $sampleRate;
		_channels = $channels;
		_format = $format;
		_timeStamp = $pts;
		_complete = $complete;
	}

	public boolean isComplete()
	{
		return _complete;
	}

	public long getNumSamples()
	{
		return _numSamples;
	}

	public int getChannels()
	{
		return _channels;
	}

	public int getSampleRate()
	{
		return _sampleRate;
	}

	public Format getFormat()
	{
		return _format;
	}

	public long getSampleBitDepth()
	{
		return 8L * _format.bytesPerSample();
	}

	/**
	 * Bytes of the samples held: samples x channels x bytes per sample.
	 */
	public int getSize()
	{
		return (int) Math.min( _capacity, _numSamples * _channels * _format.bytesPerSample() );
	}

	/**
	 * Another reference to the same bytes.
	 */
	public IAudioSamples copyReference()
	{
		final IAudioSamples copy = new IAudioSamples( _data, _capacity, _numSamples, _channels, _format );
		copy.setComplete( _complete, _numSamples, _sampleRate, _channels, _format, _timeStamp );
		copy.setTimeBase( getTimeBase() );
		return copy;
	}

	/**
	 * The bytes behind these samples (shared), used by the replacement's coders.
	 */
	public byte[] getBackingArray()
	{
		return _data;
	}

	@Override
	public String toString()
	{
		return "IAudioSamples[sample rate:" + _sampleRate + ";channels:" + _channels + ";format:" + _format + ";time stamp:"
			+ _timeStamp + ";complete:" + _complete + ";num samples:" + _numSamples + ";size:" + getSize() + "]";
	}
}
