// Stand-in for Xuggler's com.xuggle.xuggler.IContainerFormat: an FFmpeg input or output format (AVInputFormat / AVOutputFormat).
package com.xuggle.xuggler;

import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;

public final class IContainerFormat
{
	private volatile AVInputFormat _inputFormat;
	private volatile AVOutputFormat _outputFormat;

	private IContainerFormat()
	{
	}

	public static IContainerFormat make()
	{
		FFmpeg.init();
		return new IContainerFormat();
	}

	static IContainerFormat of( final AVInputFormat $input, final AVOutputFormat $output )
	{
		final IContainerFormat format = new IContainerFormat();
		format._inputFormat = $input == null || $input.isNull() ? null : $input;
		format._outputFormat = $output == null || $output.isNull() ? null : $output;
		return format;
	}

	/**
	 * @return 0, or a negative value when FFmpeg has no demuxer of this name.
	 */
	public int setInputFormat( final String $shortName )
	{
		final AVInputFormat format = $shortName == null ? null : avformat.av_find_input_format( $shortName );
		if (format == null || format.isNull()) { return FFmpeg.EINVAL; }
		_inputFormat = format;
		return 0;
	}

	/**
	 * @return 0, or a negative value when no muxer matches the short name, url or mime type.
	 */
	public int setOutputFormat( final String $shortName, final String $url, final String $mimeType )
	{
		final AVOutputFormat format = avformat.av_guess_format( $shortName, $url, $mimeType );
		if (format == null || format.isNull()) { return FFmpeg.EINVAL; }
		_outputFormat = format;
		return 0;
	}

	/**
	 * The codec ids named by ICodec.ID that the output format can hold.
	 */
	public List<ICodec.ID> getOutputCodecsSupported()
	{
		final List<ICodec.ID> ids = new ArrayList<ICodec.ID>();
		if (_outputFormat == null) { return ids; }
		for (final ICodec.ID id : ICodec.ID.values())
		{
			if (id != ICodec.ID.CODEC_ID_NONE && avformat.avformat_query_codec( _outputFormat, id.avCodecId(), avcodec.FF_COMPLIANCE_NORMAL ) == 1)
			{
				ids.add( id );
			}
		}
		return ids;
	}

	public AVInputFormat getInputFormat()
	{
		return _inputFormat;
	}

	public AVOutputFormat getOutputFormat()
	{
		return _outputFormat;
	}

	@Override
	public String toString()
	{
		return "IContainerFormat[input:" + (_inputFormat == null ? null : _inputFormat.name().getString()) + ";output:"
			+ (_outputFormat == null ? null : _outputFormat.name().getString()) + "]";
	}
}
