// Stand-in for Xuggler's com.xuggle.xuggler.IVideoPicture: a picture as tightly packed planes (no line padding) on the Java heap.
package com.xuggle.xuggler;

import java.util.Arrays;

import org.bytedeco.ffmpeg.global.avutil;

public final class IVideoPicture extends IMediaData
{
	private volatile byte[] _data;
	private volatile IPixelFormat.Type _pixelType;
	private volatile int _width;
	private volatile int _height;
	private volatile boolean _complete;
	private volatile int _quality;

	private IVideoPicture( final byte[] $data, final IPixelFormat.Type $pixelType, final int $width, final int $height )
	{
		_data = $data;
		_pixelType = $pixelType;
		_width = $width;
		_height = $height;
	}

	/**
	 * The bytes a tightly packed picture of this shape takes, negative when FFmpeg has no such
	 * format.
	 */
	public static int sizeOf( final IPixelFormat.Type $pixelType, final int $width, final int $height )
	{
		if ($pixelType == null || $width <= 0 || $height <= 0) { return -1; }
		final int format = $pixelType.avPixelFormat();
		return format == avutil.AV_PIX_FMT_NONE ? -1 : avutil.av_image_get_buffer_size( format, $width, $height, 1 );
	}

	/**
	 * An incomplete picture of this shape, or null when the shape is invalid.
	 */
	public static IVideoPicture make( final IPixelFormat.Type $pixelType, final int $width, final int $height )
	{
		final int size = sizeOf( $pixelType, $width, $height );
		return size < 0 ? null : new IVideoPicture( new byte[size], $pixelType, $width, $height );
	}

	/**
	 * A deep copy of $src.
	 */
	public static IVideoPicture make( final IVideoPicture $src )
	{
		if ($src == null) { return null; }
		final IVideoPicture copy = new IVideoPicture( $src._data.clone(), $src._pixelType, $src._width, $src._height );
		copy._complete = $src._complete;
		copy._timeStamp = $src._timeStamp;
		copy._quality = $src._quality;
		copy.setTimeBase( $src.getTimeBase() );
		return copy;
	}

	/**
	 * Copies the bytes and state of a picture of the same shape.
	 */
	public boolean copy( final IVideoPicture $src )
	{
		if ($src == null || $src._pixelType != _pixelType || $src._width != _width || $src._height != _height) { return false; }
		System.arraycopy( $src._data, 0, _data, 0, Math.min( _data.length, $src._data.length ) );
		_complete = $src._complete;
		_timeStamp = $src._timeStamp;
		return true;
	}

	public void put( final byte[] $src, final int $srcOffset, final int $destOffset, final int $length )
	{
		System.arraycopy( $src, $srcOffset, _data, $destOffset, Math.min( $length, _data.length - $destOffset ) );
	}

	public void get( final int $srcOffset, final byte[] $dest, final int $destOffset, final int $length )
	{
		System.arraycopy( _data, $srcOffset, $dest, $destOffset, Math.min( $length, _data.length - $srcOffset ) );
	}

	/**
	 * Marks the picture (in)complete with its shape and time stamp; a larger shape grows the buffer.
	 */
	public void setComplete( final boolean $complete, final IPixelFormat.Type $pixelType, final int $width, final int $height,
		final long $pts )
	{
		final int size = sizeOf( $pixelType, $width, $height );
		if (size > _data.length) { _data = Arrays.copyOf( _data, size ); }
		_pixelType = $pixelType;
		_width = $width;
		_height = $height;
		_timeStamp = $pts;
		_complete = $complete;
	}

	public boolean isComplete()
	{
		return _complete;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public IPixelFormat.Type getPixelType()
	{
		return _pixelType;
	}

	public int getSize()
	{
		final int size = sizeOf( _pixelType, _width, _height );
		return size < 0 ? _data.length : Math.min( size, _data.length );
	}

	public void setQuality( final int $quality )
	{
		_quality = $quality;
	}

	/**
	 * Another reference to the same bytes.
	 */
	public IVideoPicture copyReference()
	{
		final IVideoPicture copy = new IVideoPicture( _data, _pixelType, _width, _height );
		copy._complete = _complete;
		copy._timeStamp = _timeStamp;
		copy._quality = _quality;
		copy.setTimeBase( getTimeBase() );
		return copy;
	}

	/**
	 * The bytes behind this picture (shared), used by the replacement's converters and coders.
	 */
	public byte[] getBackingArray()
	{
		return _data;
	}

	@Override
	public String toString()
	{
		return "IVideoPicture[pixel type:" + _pixelType + ";width:" + _width + ";height:" + _height + ";time stamp:" + _timeStamp
			+ ";complete:" + _complete + ";size:" + getSize() + "]";
	}
}
