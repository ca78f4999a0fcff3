/*
 * Tests MediaDataUtils helpers over Xuggler objects. It covers colour-filled and composed
 * pictures, deep copies that survive changes to their source and take new timestamps, audio checks
 * and format lookups, and packets copied by sharing or by owning their bytes.
 */
package com.obmevan.share.xuggler_commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class MediaDataUtilsTest
{
	/**
	 * Reads one byte of the picture's buffer as 0 to 255; the mask is needed because Java bytes
	 * are signed.
	 */
	private static int at( final IVideoPicture $picture, final int $index )
	{
		final byte[] value = new byte[1];
		$picture.get( $index, value, 0, 1 );
		return value[0] & 0xFF;
	}

	@Test
	void picturesAreMadeCompleteFilledAndComposedAsPlanarYuv()
	{
		assertNull( MediaDataUtils.VideoPicture.Factory.make( IPixelFormat.Type.YUV420P, 0, 4 ) );

		final IVideoPicture canvas = MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, 8, 8, Color.BLACK ).get();
		final IVideoPicture red = MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, 4, 4, 255, 0, 0 ).get();
		assertTrue( canvas.isComplete() );
		// YUV420P holds a full luma plane and two quarter-size chroma planes, so 8x8 takes 64 + 16
		// + 16 = 96 bytes.
		assertEquals( 8 * 8 * 3 / 2, canvas.getSize() );
		// Red's luma byte is 76. Its V byte sits after 16 luma bytes and 4 U bytes and is 255.
		assertEquals( 76, at( red, 0 ) );
		assertEquals( 255, at( red, 16 + 4 ) );

		// Puts the 4x4 picture at column 4, row 2, so it covers rows 2 to 5 and columns 4 to 7 of
		// the luma plane.
		MediaDataUtils.VideoPicture.Util.compose( canvas, red, 4, 2 );

		// Column 3 of row 2 and row 6 lie just outside the patch and stay black. Rows 2 and 5, at
		// columns 4 and 7, take red's luma.
		assertEquals( 0, at( canvas, 2 * 8 + 3 ) );
		assertEquals( 76, at( canvas, 2 * 8 + 4 ) );
		assertEquals( 76, at( canvas, 5 * 8 + 7 ) );
		assertEquals( 0, at( canvas, 6 * 8 + 4 ) );
		// The V plane starts at 64 + 16. Chroma is halved, so the patch starts at chroma row 1,
		// column 2 of the 4-wide plane.
		assertEquals( 255, at( canvas, 64 + 16 + 1 * 4 + 2 ) );
	}

	@Test
	void deepCopiesOfPicturesAndSamplesKeepTheirDataAndTime()
	{
		final IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.make( IPixelFormat.Type.RGB24, 2, 2, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 } );
		// Timestamps are in microseconds, so 40 ms becomes 40000. The copy must keep byte 1 after
		// the source's first byte is overwritten.
		final IVideoPicture copy = MediaDataUtils.VideoPicture.copy( picture, 40, TimeUnit.MILLISECONDS );
		picture.put( new byte[] { 99 }, 0, 0, 1 );
		assertEquals( 1, at( copy, 0 ) );
		assertEquals( 40_000, copy.getTimeStamp() );
		assertEquals( picture.getTimeStamp(), MediaDataUtils.VideoPicture.copy( picture ).getTimeStamp() );

		final IAudioSamples samples = MediaDataUtils.AudioSamples.Factory.make( new short[] { 1, -1, 2, -2 }, 48000, 2, 1, 5, TimeUnit.MILLISECONDS );
		assertEquals( 4, samples.getNumSamples() );
		assertEquals( 5000, samples.getPts() );
		assertSame( IAudioSamples.Format.FMT_S16, samples.getFormat() );
		final IAudioSamples copied = MediaDataUtils.AudioSamples.copy( samples );
		final byte[] bytes = new byte[8];
		copied.get( 0, bytes, 0, 8 );
		// The shorts are stored as 16-bit little-endian pairs, so -1 is two 0xFF bytes, which Java
		// reads as -1, -1.
		assertArrayEquals( new byte[] { 1, 0, -1, -1, 2, 0, -2, -1 }, bytes );
		assertEquals( 48000, copied.getSampleRate() );
	}

	@Test
	void audioValidationFallsBackToTheCallersValuesOnlyWhenValid()
	{
		final IAudioSamples samples = IAudioSamples.make( 1024, 1 );
		// Freshly made samples fail the check. With the caller's values it passes and stamps the
		// samples with 10 microseconds.
		assertFalse( MediaDataUtils.AudioSamples.Validate.assureComplete( samples ) );
		assertTrue( MediaDataUtils.AudioSamples.Validate.assureComplete( samples, 10, TimeUnit.MICROSECONDS, -1, 44100, 1 ) );
		assertEquals( 10, samples.getTimeStamp() );

		assertEquals( 1024, MediaDataUtils.AudioSamples.Defaults.encoderFrameSizeInSamples( ICodec.ID.CODEC_ID_AAC ) );
		assertEquals( -1, MediaDataUtils.AudioSamples.Defaults.encoderFrameSizeInSamples( ICodec.ID.CODEC_ID_H264 ) );
		assertSame( IAudioSamples.Format.FMT_S32P, MediaDataUtils.AudioSamples.toAudioFormat( 32, true ).get() );
		assertFalse( MediaDataUtils.AudioSamples.toAudioFormat( 24, false ).isPresent() );
		assertEquals( -1, MediaDataUtils.AudioSamples.toByteDepth( IAudioSamples.Format.FMT_DBL ) );
	}

	@Test
	void packetsAreMadeFromBytesAndCopiedShallowOrDeep()
	{
		final byte[] data = { 9, 8, 7, 6, 5 };
		final IPacket packet = MediaDataUtils.Packet.Factory.make( data, 1, 3, 2, IRational.make( 1, 44100 ), 1, -1, true, 7, 7, 6 );
		assertTrue( packet.isComplete() );
		assertEquals( 3, packet.getSize() );
		assertEquals( 2, packet.getStreamIndex() );
		assertEquals( 6, packet.getDts() );
		assertEquals( 44100, packet.getTimeBase().getDenominator() );

		// true shares the backing bytes and false copies them. The packet was made from offset 1
		// with 3 bytes, so its first byte is 8.
		final IPacket shallow = MediaDataUtils.Packet.Factory.copy( packet, true );
		final IPacket deep = MediaDataUtils.Packet.Factory.copy( packet, false );
		packet.getBackingArray()[0] = 42;
		assertEquals( 42, shallow.getBackingArray()[0] );
		assertEquals( 8, deep.getBackingArray()[0] );
		assertEquals( 7, deep.getPts() );
	}
}
