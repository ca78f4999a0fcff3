// Stand-in for Xuggler's com.xuggle.xuggler.IVideoResampler: scales and converts pictures through FFmpeg's swscale.
package com.xuggle.xuggler;

import java.lang.ref.Cleaner;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

public final class IVideoResampler extends com.xuggle.ferry.RefCounted
{
	private final int _outputWidth, _outputHeight, _inputWidth, _inputHeight;
	private final IPixelFormat.Type _outputPixelFormat, _inputPixelFormat;
	private SwsContext _context;
	private final Cleaner.Cleanable _free;

	private IVideoResampler( final SwsContext $context, final int $outputWidth, final int $outputHeight, final IPixelFormat.Type $outputPixelFormat,
		final int $inputWidth, final int $inputHeight, final IPixelFormat.Type $inputPixelFormat )
	{
		_context = $context;
		_free = freeWhenUnreachable( () -> swscale.sws_freeContext( $context ) );
		_outputWidth = $outputWidth;
		_outputHeight = $outputHeight;
		_outputPixelFormat = $outputPixelFormat;
		_inputWidth = $inputWidth;
		_inputHeight = $inputHeight;
		_inputPixelFormat = $inputPixelFormat;
	}

	/**
	 * @return a resampler from the input to the output shape, or null when FFmpeg cannot convert
	 *         between them.
	 */
	public static IVideoResampler make( final int $outputWidth, final int $outputHeight, final IPixelFormat.Type $outputPixelFormat,
		final int $inputWidth, final int $inputHeight, final IPixelFormat.Type $inputPixelFormat )
	{
		FFmpeg.init();
		if (IVideoPicture.sizeOf( $outputPixelFormat, $outputWidth, $outputHeight ) < 0
			|| IVideoPicture.sizeOf( $inputPixelFormat, $inputWidth, $inputHeight ) < 0) { return null; }
		final SwsContext context = swscale.sws_getContext( $inputWidth, $inputHeight, $inputPixelFormat.avPixelFormat(), $outputWidth, $outputHeight,
			$outputPixelFormat.avPixelFormat(), swscale.SWS_BICUBIC, null, null, (DoublePointer) null );
		if (context == null || context.isNull()) { return null; }
		return new IVideoResampler( context, $outputWidth, $outputHeight, $outputPixelFormat, $inputWidth, $inputHeight, $inputPixelFormat );
	}

	/**
	 * Scales $in (of the input shape) into $out (of the output shape) and marks $out complete with
	 * the output shape and the time stamp of $in.
	 *
	 * @return the height of the output (> 0), or a negative error.
	 */
	public synchronized int resample( final IVideoPicture $out, final IVideoPicture $in )
	{
		if (_context == null || $out == null || $in == null) { return FFmpeg.EINVAL; }
		if ($in.getWidth() != _inputWidth || $in.getHeight() != _inputHeight || $in.getPixelType() != _inputPixelFormat
			|| $out.getWidth() != _outputWidth || $out.getHeight() != _outputHeight || $out.getPixelType() != _outputPixelFormat) { return FFmpeg.EINVAL; }
		final int inFormat = _inputPixelFormat.avPixelFormat(), outFormat = _outputPixelFormat.avPixelFormat();
		final int outSize = IVideoPicture.sizeOf( _outputPixelFormat, _outputWidth, _outputHeight );
		final int result;
		try (BytePointer in = new BytePointer( $in.getBackingArray() ); BytePointer out = new BytePointer( outSize );
			PointerPointer<BytePointer> inPlanes = new PointerPointer<BytePointer>( 4 ); IntPointer inLines = new IntPointer( 4 );
			PointerPointer<BytePointer> outPlanes = new PointerPointer<BytePointer>( 4 ); IntPointer outLines = new IntPointer( 4 ))
		{
			avutil.av_image_fill_arrays( inPlanes, inLines, in, inFormat, _inputWidth, _inputHeight, 1 );
			avutil.av_image_fill_arrays( outPlanes, outLines, out, outFormat, _outputWidth, _outputHeight, 1 );
			result = swscale.sws_scale( _context, inPlanes, inLines, 0, _inputHeight, outPlanes, outLines );
			if (result <= 0) { return result < 0 ? result : FFmpeg.EINVAL; }
			out.get( $out.getBackingArray(), 0, Math.min( outSize, $out.getBackingArray().length ) );
		}
		$out.setComplete( true, _outputPixelFormat, _outputWidth, _outputHeight, $in.getTimeStamp() );
		return result;
	}

	public int getInputWidth()
	{
		return _inputWidth;
	}

	public int getInputHeight()
	{
		return _inputHeight;
	}

	public IPixelFormat.Type getInputPixelFormat()
	{
		return _inputPixelFormat;
	}

	public int getOutputWidth()
	{
		return _outputWidth;
	}

	public int getOutputHeight()
	{
		return _outputHeight;
	}

	public IPixelFormat.Type getOutputPixelFormat()
	{
		return _outputPixelFormat;
	}

	@Override
	public synchronized void delete()
	{
		_context = null;
		_free.clean();
	}
}
