// Stand-in for Xuggler's com.xuggle.xuggler.Xuggler: loads the FFmpeg natives (org.bytedeco) up front.
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;

public final class Xuggler
{
	private Xuggler()
	{
	}

	/**
	 * Loads the FFmpeg libraries for this machine and quiets FFmpeg's log to errors.
	 */
	public static void load()
	{
		Loader.load( avutil.class );
		Loader.load( avcodec.class );
		Loader.load( avformat.class );
		Loader.load( swscale.class );
		Loader.load( swresample.class );
		FFmpeg.init();
	}
}
