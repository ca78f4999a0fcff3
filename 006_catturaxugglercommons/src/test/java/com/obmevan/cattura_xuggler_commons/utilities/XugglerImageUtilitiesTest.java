/*
 * Tests XugglerImageUtilities' conversions between BufferedImage and IVideoPicture, PNG save and
 * load, the byte-array video chunk round trip, and resampling. A 64x48 test image with four
 * coloured quarters is compared back by sampling each quarter's centre within a tolerance.
 */
package com.obmevan.cattura_xuggler_commons.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XugglerImageUtilitiesTest
{
	/**
	 * Index i puts its colour in column i % 2 and row i / 2: red top left, green top right, blue
	 * bottom left, yellow bottom right.
	 */
	private static final Color[] QUARTERS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW };

	/** 64x48 in four coloured quarters. */
	private static BufferedImage quarters( final int $type )
	{
		final BufferedImage image = new BufferedImage( 64, 48, $type );
		final Graphics2D graphics = image.createGraphics();
		for (int i = 0; i < 4; i++)
		{
			graphics.setColor( QUARTERS[i] );
			graphics.fillRect( (i % 2) * 32, (i / 2) * 24, 32, 24 );
		}
		graphics.dispose();
		return image;
	}

	private static void assertQuarters( final BufferedImage $image )
	{
		assertEquals( 64, $image.getWidth() );
		assertEquals( 48, $image.getHeight() );
		for (int i = 0; i < 4; i++)
		{
			// Sampling each quarter's centre, e.g. (48, 36) for yellow, avoids the edges where
			// YUV420P's shared chroma mixes neighbouring colours.
			final Color expected = QUARTERS[i], actual = new Color( $image.getRGB( (i % 2) * 32 + 16, (i / 2) * 24 + 12 ) );
			// A tolerance of 12 per channel absorbs the rounding of the RGB–YUV round trip.
			assertEquals( expected.getRed(), actual.getRed(), 12, "red of quarter " + i );
			assertEquals( expected.getGreen(), actual.getGreen(), 12, "green of quarter " + i );
			assertEquals( expected.getBlue(), actual.getBlue(), 12, "blue of quarter " + i );
		}
	}

	@Test
	void anImageGoesToYuv420PAndComesBackClose()
	{
		final IVideoPicture picture = XugglerImageUtilities.getIVideoPictureFromBufferedImage( quarters( BufferedImage.TYPE_INT_RGB ),
			IPixelFormat.Type.YUV420P ).get();

		assertSame( IPixelFormat.Type.YUV420P, picture.getPixelType() );
		assertTrue( picture.isComplete() );
		assertQuarters( XugglerImageUtilities.getBufferedImageFromIVideoPicture( picture ).get() );
		// A null image throws rather than giving an empty result.
		assertThrows( RuntimeException.class, () -> XugglerImageUtilities.getIVideoPictureFromBufferedImage( null, IPixelFormat.Type.YUV420P ) );
	}

	@Test
	void aPictureIsSavedAsPngAndLoadedBack( @TempDir final File $dir )
	{
		// A BGR source checks a second byte layout on the way into YUV420P.
		final IVideoPicture picture = XugglerImageUtilities.getIVideoPictureFromBufferedImage( quarters( BufferedImage.TYPE_3BYTE_BGR ),
			IPixelFormat.Type.YUV420P ).get();

		assertTrue( XugglerImageUtilities.save( picture, $dir.getAbsolutePath(), "frame", "png" ) );
		// Passing 32 and 24 scales the picture while loading.
		final IVideoPicture loaded = XugglerImageUtilities.load( new File( $dir, "frame.png" ), IPixelFormat.Type.YUV420P, 32, 24 ).get();

		assertEquals( 32, loaded.getWidth() );
		assertEquals( 24, loaded.getHeight() );
		// Loading without a size keeps 64x48, so the quarters can be compared again.
		final BufferedImage back = XugglerImageUtilities.getBufferedImageFromIVideoPicture(
			XugglerImageUtilities.load( new File( $dir, "frame.png" ), IPixelFormat.Type.YUV420P ).get() ).get();
		assertQuarters( back );
		// A missing file gives an empty result rather than throwing.
		assertFalse( XugglerImageUtilities.load( new File( $dir, "missing.png" ), IPixelFormat.Type.YUV420P ).isPresent() );
	}

	@Test
	void videoDataCarriesThePictureBytesFormatAndTime()
	{
		final IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, 16, 8, Color.ORANGE ).get();
		// The 40_000 timestamp is in microseconds.
		picture.setComplete( true, IPixelFormat.Type.YUV420P, 16, 8, 40_000 );

		final Chunk.ByteArr.WithVideoMetadata chunk = XugglerImageUtilities.getVideoDataFromIVideoPicture( picture );
		assertSame( Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p, chunk.pixFmt );
		// 40_000 µs is carried as 40_000_000 ns in the chunk.
		assertEquals( 40_000_000L, chunk.elapsedNs );

		final IVideoPicture back = XugglerImageUtilities.getIVideoPictureFromVideoData( chunk );
		// The whole picture buffers are compared byte for byte, so the round trip must copy the
		// data exactly.
		final byte[] expected = new byte[picture.getSize()], actual = new byte[back.getSize()];
		picture.get( 0, expected, 0, expected.length );
		back.get( 0, actual, 0, actual.length );
		assertArrayEquals( expected, actual );
		assertEquals( 40_000, back.getTimeStamp() );
		assertEquals( 16, back.getWidth() );
	}

	@Test
	void resampleChangesSizeAndFormatOrHandsBackAMatchingPicture()
	{
		final IVideoPicture picture = XugglerImageUtilities.getIVideoPictureFromBufferedImage( quarters( BufferedImage.TYPE_INT_RGB ),
			IPixelFormat.Type.YUV420P ).get();

		// Resampling both scales to 32x24 and converts to RGB24, and the result comes back
		// complete.
		final IVideoPicture rgb = XugglerImageUtilities.resample( picture, 32, 24, IPixelFormat.Type.RGB24 ).get();
		assertEquals( 32, rgb.getWidth() );
		assertSame( IPixelFormat.Type.RGB24, rgb.getPixelType() );
		assertTrue( rgb.isComplete() );
		// With -1, -1 and the picture's own format, the same instance is returned.
		assertSame( picture, XugglerImageUtilities.resample( picture, -1, -1, IPixelFormat.Type.YUV420P ).get() );
		// A null target format gives an empty result.
		assertFalse( XugglerImageUtilities.resample( picture, 32, 24, null ).isPresent() );
	}
}
