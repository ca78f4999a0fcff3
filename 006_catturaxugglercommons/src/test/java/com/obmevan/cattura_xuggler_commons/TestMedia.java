/*
 * Builds the short media file shared by the Xuggler reader and factory tests. One loop puts a
 * video picture and its matching slice of audio into a writer from the project's factory, at the
 * same microsecond timestamp, then closes the writer.
 */
package com.obmevan.cattura_xuggler_commons;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerFactory;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Writes the short H.264 + AAC file the media tests read, through the project's writer factory.
 */
public final class TestMedia
{
	/**
	 * Ten frames of 40_000 µs give 400,000 µs, or 0.4 s, of media.
	 */
	public static final int WIDTH = 64, HEIGHT = 48, FRAMES = 10, FRAME_US = 40_000, SAMPLE_RATE = 44100;

	private TestMedia()
	{
	}

	/**
	 * FRAMES pictures growing lighter, and the same span of a 440 Hz mono tone; returns the writer
	 * after close.
	 */
	public static IMediaWriter write( final File $file )
	{
		final IMediaWriter writer = XugglerFactory.Writer.makeMediaWriter( $file.getAbsolutePath(), XugglerFactory.MediaListener.option ).get();
		// The video stream is H.264 at 64x48; the audio stream is AAC with 1 channel at 44100 Hz.
		final int video = writer.addVideoStream( 0, 0, ICodec.ID.CODEC_ID_H264, WIDTH, HEIGHT );
		final int audio = writer.addAudioStream( 1, 0, ICodec.ID.CODEC_ID_AAC, 1, SAMPLE_RATE );
		// 44100 * 40_000 / 1_000_000 = 1764 samples per frame; the product 1,764,000,000 still
		// fits in an int.
		final int samplesPerFrame = SAMPLE_RATE * FRAME_US / 1_000_000;
		for (int i = 0; i < FRAMES; i++)
		{
			final IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.makeAndFill( IPixelFormat.Type.YUV420P, WIDTH, HEIGHT,
				new Color( 20 * i, 20 * i, 20 * i ) ).get();
			picture.setComplete( true, IPixelFormat.Type.YUV420P, WIDTH, HEIGHT, (long) i * FRAME_US );
			writer.encodeVideo( video, picture );
			final short[] tone = new short[samplesPerFrame];
			for (int s = 0; s < tone.length; s++)
			{
				// The phase uses the sample's index across the whole file, i * 1764 + s, so the
				// tone runs on unbroken from one frame to the next. The amplitude of 8000 stays
				// well inside the short range.
				tone[s] = (short) (8000 * Math.sin( 2 * Math.PI * 440 * (i * samplesPerFrame + s) / SAMPLE_RATE ));
			}
			// The audio slice carries the same timestamp as its picture, in microseconds.
			writer.encodeAudio( audio, tone, (long) i * FRAME_US, TimeUnit.MICROSECONDS );
		}
		// Closing finishes the file before any test opens it.
		writer.close();
		return writer;
	}
}
