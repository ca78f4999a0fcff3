// Part of the Xuggler stand-in: shared FFmpeg helpers of the replacement itself (no Xuggler counterpart).
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avutil;

/**
 * Helpers shared by the replacement's classes.
 */
public final class FFmpeg
{
	/** AVERROR(EAGAIN) and AVERROR(EINVAL) on Linux. */
	public static final int EAGAIN = -11;
	public static final int EINVAL = -22;

	private static volatile boolean _initialised;

	private FFmpeg()
	{
	}

	/**
	 * Keeps FFmpeg's own log to errors (encoders print statistics otherwise).
	 */
	public static void init()
	{
		if (_initialised) { return; }
		_initialised = true;
		avutil.av_log_set_level( avutil.AV_LOG_ERROR );
	}

	public static AVRational rational( final IRational $rational )
	{
		return avutil.av_make_q( $rational.getNumerator(), $rational.getDenominator() );
	}

	public static IRational rational( final AVRational $rational )
	{
		return IRational.make( $rational.num(), $rational.den() );
	}

	/**
	 * Rescales a time stamp, keeping NO_PTS as it is.
	 */
	public static long rescale( final long $value, final AVRational $from, final AVRational $to )
	{
		if ($value == Global.NO_PTS) { return Global.NO_PTS; }
		return avutil.av_rescale_q_rnd( $value, $from, $to, avutil.AV_ROUND_NEAR_INF | avutil.AV_ROUND_PASS_MINMAX );
	}
}
