// Stand-in for Xuggler's com.xuggle.xuggler.IPacket: one encoded packet with its time stamps, on the Java heap.
package com.xuggle.xuggler;

import com.xuggle.ferry.IBuffer;

public final class IPacket extends IMediaData
{
	private volatile byte[] _data;
	private volatile int _size;
	private volatile long _dts = Global.NO_PTS;
	private volatile long _duration;
	private volatile int _streamIndex;
	private volatile int _flags;
	private volatile long _position = -1;
	private volatile boolean _keyPacket;
	private volatile boolean _complete;

	private IPacket( final byte[] $data, final int $size )
	{
		_data = $data;
		_size = $size;
	}

	public static IPacket make()
	{
		return new IPacket( new byte[0], 0 );
	}

	/**
	 * A packet on the bytes of $buffer (shared).
	 */
	public static IPacket make( final IBuffer $buffer )
	{
		return $buffer == null ? null : new IPacket( $buffer.getBackingArray(), $buffer.getBufferSize() );
	}

	/**
	 * A packet with the fields of $packet; its bytes are copied when $copyData, else shared.
	 */
	public static IPacket make( final IPacket $packet, final boolean $copyData )
	{
		if ($packet == null) { return null; }
		final IPacket copy = make();
		copy.copyFrom( $packet, $copyData ? $packet._data.clone() : $packet._data );
		return copy;
	}

	/**
	 * Takes every field of $src, with $data as the bytes; the coders hand packets out this way.
	 */
	void copyFrom( final IPacket $src, final byte[] $data )
	{
		_data = $data;
		_size = $src._size;
		_timeStamp = $src._timeStamp;
		_dts = $src._dts;
		_duration = $src._duration;
		_streamIndex = $src._streamIndex;
		_flags = $src._flags;
		_position = $src._position;
		_keyPacket = $src._keyPacket;
		_complete = $src._complete;
		setTimeBase( $src.getTimeBase() );
	}

	public boolean isComplete()
	{
		return _complete;
	}

	public void setComplete( final boolean $complete, final int $size )
	{
		_complete = $complete;
		_size = Math.max( 0, Math.min( $size, _data.length ) );
	}

	public int getSize()
	{
		return _size;
	}

	public long getDts()
	{
		return _dts;
	}

	public void setPts( final long $pts )
	{
		_timeStamp = $pts;
	}

	public void setDts( final long $dts )
	{
		_dts = $dts;
	}

	public int getStreamIndex()
	{
		return _streamIndex;
	}

	public void setStreamIndex( final int $streamIndex )
	{
		_streamIndex = $streamIndex;
	}

	public void setFlags( final int $flags )
	{
		_flags = $flags;
	}

	public void setPosition( final long $position )
	{
		_position = $position;
	}

	public boolean isKeyPacket()
	{
		return _keyPacket;
	}

	public void setKeyPacket( final boolean $keyPacket )
	{
		_keyPacket = $keyPacket;
	}

	public long getDuration()
	{
		return _duration;
	}

	public void setDuration( final long $duration )
	{
		_duration = $duration;
	}

	/**
	 * The bytes behind this packet (shared); the first getSize() are the payload.
	 */
	public byte[] getBackingArray()
	{
		return _data;
	}

	/**
	 * Replaces the payload, used by the replacement's coders.
	 */
	public void setData( final byte[] $data, final int $size )
	{
		_data = $data;
		_size = $size;
	}

	@Override
	public String toString()
	{
		return "IPacket[stream index:" + _streamIndex + ";key:" + _keyPacket + ";complete:" + _complete + ";size:" + _size + ";pts:"
			+ _timeStamp + ";dts:" + _dts + ";time base:" + getTimeBase() + "]";
	}
}
