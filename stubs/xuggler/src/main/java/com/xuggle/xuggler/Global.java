// Stand-in for Xuggler's com.xuggle.xuggler.Global: time constants and the version of the FFmpeg build underneath.
package com.xuggle.xuggler;

import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.global.avcodec;

public final class Global
{
	/**
	 * "No time stamp", the same value as FFmpeg's AV_NOPTS_VALUE.
	 */
	public static final long NO_PTS = Long.MIN_VALUE;

	/**
	 * Time stamps of pictures and samples are in microseconds.
	 */
	public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.MICROSECONDS;

	private Global()
	{
	}

	/** Version of the libavcodec underneath. */
	public static int getVersionMajor()
	{
		return avcodec.avcodec_version() >>> 16;
	}

	public static int getVersionMinor()
	{
		return (avcodec.avcodec_version() >>> 8) & 0xFF;
	}

	public static int getVersionRevision()
	{
		return avcodec.avcodec_version() & 0xFF;
	}
}
