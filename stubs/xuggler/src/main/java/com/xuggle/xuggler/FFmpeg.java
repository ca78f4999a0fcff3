// Part of the Xuggler stand-in: shared FFmpeg helpers of the replacement itself (no Xuggler counterpart).
package com.xuggle.xuggler;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVOption;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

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

	/**
	 * The values of $metaData (none when null) as an FFmpeg dictionary; the caller frees it or hands it on.
	 */
	static AVDictionary dictionary( final IMetaData $metaData )
	{
		final AVDictionary dictionary = new AVDictionary( null );
		if ($metaData == null) { return dictionary; }
		for (final String key : $metaData.getKeys())
		{
			avutil.av_dict_set( dictionary, key, $metaData.getValue( key ), 0 );
		}
		return dictionary;
	}

	/**
	 * The option names of an FFmpeg object with options (a codec or format context).
	 */
	static List<String> optionNames( final Pointer $object )
	{
		final List<String> names = new ArrayList<String>();
		for (AVOption option = avutil.av_opt_next( $object, null ); option != null && !option.isNull(); option = avutil.av_opt_next( $object, option ))
		{
			if (option.type() != avutil.AV_OPT_TYPE_CONST && !names.contains( option.name().getString() )) { names.add( option.name().getString() ); }
		}
		return names;
	}

	/**
	 * An option of an FFmpeg object as text, null when it has none of that name.
	 */
	static String option( final Pointer $object, final String $name )
	{
		try (PointerPointer<BytePointer> value = new PointerPointer<BytePointer>( 1 ); BytePointer name = new BytePointer( $name ))
		{
			value.put( 0, (Pointer) null );
			if (avutil.av_opt_get( $object, name, avutil.AV_OPT_SEARCH_CHILDREN, value ) < 0) { return null; }
			final BytePointer text = value.get( BytePointer.class, 0 );
			if (text == null || text.isNull()) { return null; }
			final String string = text.getString();
			avutil.av_free( text );
			return string;
		}
	}
}
