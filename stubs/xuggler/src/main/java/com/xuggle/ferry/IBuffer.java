// Stand-in for Xuggler's com.xuggle.ferry.IBuffer: a byte buffer that audio samples and packets are built on.
package com.xuggle.ferry;

/**
 * Wraps a Java byte array. A buffer made from the whole start of an array shares it; any other
 * range, or a length beyond the array, gets its own zero-padded copy.
 */
public final class IBuffer extends RefCounted
{
	private final byte[] _data;
	private final int _size;

	private IBuffer( final byte[] $data, final int $size )
	{
		_data = $data;
		_size = $size;
	}

	public static IBuffer make( final RefCounted $requestor, final byte[] $buffer, final int $offset, final int $length )
	{
		if ($buffer == null || $offset < 0 || $length < 0) { return null; }
		if ($offset == 0 && $length <= $buffer.length) { return new IBuffer( $buffer, $length ); }
		final byte[] copy = new byte[$length];
		final int available = Math.max( 0, Math.min( $length, $buffer.length - $offset ) );
		System.arraycopy( $buffer, $offset, copy, 0, available );
		return new IBuffer( copy, $length );
	}

	/**
	 * The number of usable bytes.
	 */
	public int getBufferSize()
	{
		return _size;
	}

	/**
	 * The array behind this buffer (shared, not copied); the first getBufferSize() bytes are valid.
	 */
	public byte[] getBackingArray()
	{
		return _data;
	}
}
