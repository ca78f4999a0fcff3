/*
 * Tests three video resampling helpers by feeding them solid red YUV420P pictures and checking
 * that red RGB24 output comes back. XugglerSafeVideoResamplerCache keeps one resampler per input
 * shape and refuses work while paused or before it has an output size. SafeFrameResampler keeps
 * one resampler and follows size updates. Resampler.SingleUse only accepts the input shape it was
 * built with, and it reports each try to its listeners.
 */
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_xuggler_commons.helpers.Resampler;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResamplersTest
{
	/**
	 * Builds a picture filled with red and marks it complete at timestamp 1234, which the
	 * SingleUse test expects to carry over to its target.
	 */
	private static IVideoPicture red( final int $width, final int $height )
	{
		final IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, $width, $height, Color.RED ).get();
		picture.setComplete( true, IPixelFormat.Type.YUV420P, $width, $height, 1234 );
		return picture;
	}

	/** A 160x120 RGB24 output, red like its source. */
	private static void assertRedRgb( final IVideoPicture $output )
	{
		assertEquals( 160, $output.getWidth() );
		assertEquals( 120, $output.getHeight() );
		assertSame( IPixelFormat.Type.RGB24, $output.getPixelType() );
		assertTrue( $output.isComplete() );
		final byte[] pixel = new byte[3];
		// The offset is (60 * 160 + 80) * 3 = 28880, the three bytes of the pixel at row 60,
		// column 80, the centre of a packed 160x120 RGB24 frame.
		$output.get( (60 * 160 + 80) * 3, pixel, 0, 3 );
		// Each byte is masked with 0xFF to read it unsigned, and the bounds leave room for colour
		// conversion shifting pure red slightly.
		assertTrue( (pixel[0] & 0xFF) > 230 && (pixel[1] & 0xFF) < 25 && (pixel[2] & 0xFF) < 25, "not red" );
	}

	@Test
	void cacheResamplesEachInputShapeIntoItsOutput()
	{
		final XugglerSafeVideoResamplerCache cache = new XugglerSafeVideoResamplerCache( 160, 120, IPixelFormat.Type.RGB24 );

		assertTrue( cache.resample( red( 64, 48 ) ) );
		assertRedRgb( cache.getOutputVideoPicture() );
		assertTrue( cache.resample( red( 32, 16 ) ) );
		// The two distinct input shapes, 64x48 and 32x16, each got their own resampler.
		assertEquals( 2, cache.getResamplers().size() );

		cache.pauseProcessing();
		// Once paused, the cache refuses even an input shape it already has a resampler for.
		assertFalse( cache.resample( red( 64, 48 ) ) );
	}

	@Test
	void cacheWithoutASizeResamplesOnceItHasOne()
	{
		final XugglerSafeVideoResamplerCache cache = new XugglerSafeVideoResamplerCache( IPixelFormat.Type.RGB24 );

		// With no output size yet, resampling fails rather than guessing one.
		assertFalse( cache.resample( red( 64, 48 ) ) );
		cache.updateSize( 160, 120 );
		// Both updateSize and resumeProcessing come before the first successful resample here.
		cache.resumeProcessing();
		assertTrue( cache.resample( red( 64, 48 ) ) );
		assertRedRgb( cache.getOutputVideoPicture() );
	}

	@Test
	void safeFrameResamplerBuildsItsOutputAndFollowsSizeChanges()
	{
		final SafeFrameResampler resampler = new SafeFrameResampler( 160, 120, IPixelFormat.Type.RGB24 );

		assertTrue( resampler.resample( red( 64, 48 ) ) );
		assertRedRgb( resampler.getOutput() );

		resampler.updateSize( 80, 60 );
		assertTrue( resampler.resample( red( 64, 48 ) ) );
		assertEquals( 80, resampler.getOutput().getWidth() );
		// The new output size reuses the one resampler, since the input shape is unchanged.
		assertEquals( 1, resampler.getResamplers().size() );
	}

	@Test
	void singleUseResamplesFromItsInputToTheUpdatedOutput()
	{
		final List<String> events = new ArrayList<String>();
		final Resampler.SingleUse resampler = new Resampler.SingleUse( red( 64, 48 ) );
		resampler.addListener( new Resampler.Listener()
		{
			@Override
			public void onResampleAttempt( final boolean $willResample )
			{
				events.add( "attempt " + $willResample );
			}

			@Override
			public void onResampleComplete( final boolean $wasSuccessful, final IVideoPicture $resampledPicture )
			{
				events.add( "complete " + $wasSuccessful );
			}
		} );
		resampler.updateOutput( 160, 120, IPixelFormat.Type.RGB24 );
		final IVideoPicture target = MediaDataUtils.VideoPicture.Factory.make( IPixelFormat.Type.RGB24, 160, 120 );

		assertTrue( resampler.resample( red( 64, 48 ), target ) );
		assertRedRgb( target );
		assertEquals( 1234, target.getTimeStamp() );
		// A 32x16 input does not match the 64x48 shape this SingleUse was built with, so the call
		// returns false and listeners get an attempt with no completion.
		assertFalse( resampler.resample( red( 32, 16 ), target ) );
		assertEquals( List.of( "attempt true", "complete true", "attempt false" ), events );
		assertEquals( 64, resampler.getInputWidth() );
	}
}
