// Stand-in for Xuggler's com.xuggle.xuggler.video.ConverterFactory: BufferedImage <-> IVideoPicture through BGR24 and FFmpeg's swscale.
package com.xuggle.xuggler.video;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;

public final class ConverterFactory
{
	private ConverterFactory()
	{
	}

	/**
	 * A converter between images of $image's type and pictures of $pixelType.
	 */
	public static IConverter createConverter( final BufferedImage $image, final IPixelFormat.Type $pixelType )
	{
		if ($image == null || $pixelType == null || IVideoPicture.sizeOf( $pixelType, 2, 2 ) < 0) { return null; }
		return new Converter( $image.getType(), $pixelType );
	}

	/**
	 * $image itself when it has $type, else a copy drawn into a new image of $type.
	 */
	public static BufferedImage convertToType( final BufferedImage $image, final int $type )
	{
		if ($image.getType() == $type) { return $image; }
		final BufferedImage converted = new BufferedImage( $image.getWidth(), $image.getHeight(), $type );
		final Graphics2D graphics = converted.createGraphics();
		graphics.drawImage( $image, 0, 0, null );
		graphics.dispose();
		return converted;
	}

	/**
	 * Goes through a tightly packed BGR24 picture, the byte layout of TYPE_3BYTE_BGR.
	 */
	private static final class Converter implements IConverter
	{
		private final int _imageType;
		private final IPixelFormat.Type _pixelType;
		private IVideoResampler _toPicture;
		private IVideoResampler _toImage;

		Converter( final int $imageType, final IPixelFormat.Type $pixelType )
		{
			_imageType = $imageType == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_3BYTE_BGR : $imageType;
			_pixelType = $pixelType;
		}

		/**
		 * Any image type is accepted here and drawn into BGR24 first, unlike Xuggler's converters,
		 * which throw IllegalArgumentException when the image is not of the converter's image
		 * type.
		 */
		@Override
		public synchronized IVideoPicture toPicture( final BufferedImage $image, final long $timestamp )
		{
			final int width = $image.getWidth(), height = $image.getHeight();
			BufferedImage bgr = convertToType( $image, BufferedImage.TYPE_3BYTE_BGR );
			if (!isTight( bgr ))
			{
				bgr = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
				final Graphics2D graphics = bgr.createGraphics();
				graphics.drawImage( $image, 0, 0, null );
				graphics.dispose();
			}
			final byte[] bytes = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
			final IVideoPicture picture = IVideoPicture.make( IPixelFormat.Type.BGR24, width, height );
			picture.put( bytes, 0, 0, width * height * 3 );
			picture.setComplete( true, IPixelFormat.Type.BGR24, width, height, $timestamp );
			if (_pixelType == IPixelFormat.Type.BGR24) { return picture; }
			_toPicture = resampler( _toPicture, width, height, _pixelType, width, height, IPixelFormat.Type.BGR24 );
			final IVideoPicture out = IVideoPicture.make( _pixelType, width, height );
			return _toPicture != null && _toPicture.resample( out, picture ) > 0 ? out : null;
		}

		/**
		 * Pictures of any pixel type are resampled to BGR24, and completeness is not checked,
		 * unlike Xuggler's converters, which throw IllegalArgumentException for an incomplete
		 * picture or one of another pixel type.
		 */
		@Override
		public synchronized BufferedImage toImage( final IVideoPicture $picture )
		{
			final int width = $picture.getWidth(), height = $picture.getHeight();
			IVideoPicture bgr = $picture;
			if ($picture.getPixelType() != IPixelFormat.Type.BGR24)
			{
				_toImage = resampler( _toImage, width, height, IPixelFormat.Type.BGR24, width, height, $picture.getPixelType() );
				bgr = IVideoPicture.make( IPixelFormat.Type.BGR24, width, height );
				if (_toImage == null || _toImage.resample( bgr, $picture ) <= 0) { return null; }
			}
			final BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_3BYTE_BGR );
			bgr.get( 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, width * height * 3 );
			return convertToType( image, _imageType );
		}

		@Override
		public synchronized void delete()
		{
			if (_toPicture != null) { _toPicture.delete(); }
			if (_toImage != null) { _toImage.delete(); }
			_toPicture = _toImage = null;
		}

		private static boolean isTight( final BufferedImage $image )
		{
			return $image.getRaster().getDataBuffer() instanceof DataBufferByte && $image.getRaster().getParent() == null
				&& ((DataBufferByte) $image.getRaster().getDataBuffer()).getData().length == $image.getWidth() * $image.getHeight() * 3;
		}

		private static IVideoResampler resampler( final IVideoResampler $current, final int $outWidth, final int $outHeight,
			final IPixelFormat.Type $outType, final int $inWidth, final int $inHeight, final IPixelFormat.Type $inType )
		{
			if ($current != null && $current.getInputWidth() == $inWidth && $current.getInputHeight() == $inHeight
				&& $current.getInputPixelFormat() == $inType && $current.getOutputPixelFormat() == $outType) { return $current; }
			if ($current != null) { $current.delete(); }
			return IVideoResampler.make( $outWidth, $outHeight, $outType, $inWidth, $inHeight, $inType );
		}
	}
}
