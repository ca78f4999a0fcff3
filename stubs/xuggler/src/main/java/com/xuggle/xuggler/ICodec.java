// Stand-in for Xuggler's com.xuggle.xuggler.ICodec: an FFmpeg codec (AVCodec) from the libavcodec registry.
package com.xuggle.xuggler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecDescriptor;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;

public final class ICodec
{
	/**
	 * Codec ids by FFmpeg codec name (CODEC_ID_H264 = "h264"); any other FFmpeg id reads as
	 * CODEC_ID_NONE.
	 */
	public enum ID
	{
		/**
		 * Only four ids exist in this stub, whereas Xuggler's ICodec.ID has a member for each
		 * codec id of its FFmpeg build, so codecs such as VP8 or FLAC come back here as
		 * CODEC_ID_NONE from getID.
		 */
		CODEC_ID_NONE, CODEC_ID_H264, CODEC_ID_AAC, CODEC_ID_MP3;

		private static final int UNRESOLVED = Integer.MIN_VALUE;
		private volatile int _avCodecId = UNRESOLVED;

		public int avCodecId()
		{
			int id = _avCodecId;
			if (id == UNRESOLVED)
			{
				final AVCodecDescriptor descriptor = this == CODEC_ID_NONE ? null
					: avcodec.avcodec_descriptor_get_by_name( name().substring( "CODEC_ID_".length() ).toLowerCase( Locale.ROOT ) );
				id = descriptor == null ? avcodec.AV_CODEC_ID_NONE : descriptor.id();
				_avCodecId = id;
			}
			return id;
		}

		public static ID fromAVCodecId( final int $avCodecId )
		{
			for (final ID id : values())
			{
				if (id.avCodecId() == $avCodecId) { return id; }
			}
			return CODEC_ID_NONE;
		}
	}

	/**
	 * Media types with FFmpeg's AVMediaType number; data and subtitles read as UNKNOWN.
	 */
	public enum Type
	{
		/**
		 * Xuggler's ICodec.Type also has members for subtitle, data and attachment streams, which
		 * this stub lacks, so fromAVMediaType folds those media types into CODEC_TYPE_UNKNOWN.
		 */
		CODEC_TYPE_UNKNOWN( -1 ), CODEC_TYPE_VIDEO( 0 ), CODEC_TYPE_AUDIO( 1 );

		private final int _avMediaType;

		private Type( final int $avMediaType )
		{
			_avMediaType = $avMediaType;
		}

		public int avMediaType()
		{
			return _avMediaType;
		}

		public static Type fromAVMediaType( final int $avMediaType )
		{
			for (final Type type : values())
			{
				if (type._avMediaType == $avMediaType) { return type; }
			}
			return CODEC_TYPE_UNKNOWN;
		}
	}

	private final AVCodec _codec;

	private ICodec( final AVCodec $codec )
	{
		_codec = $codec;
	}

	static ICodec wrap( final AVCodec $codec )
	{
		return $codec == null || $codec.isNull() ? null : new ICodec( $codec );
	}

	/**
	 * Every encoder of the FFmpeg build (its only caller, the writer's App, codes with them).
	 */
	public static ICodec[] getInstalledCodecs()
	{
		FFmpeg.init();
		final List<ICodec> codecs = new ArrayList<ICodec>();
		final PointerPointer<Pointer> opaque = new PointerPointer<Pointer>( 1 );
		opaque.put( 0, (Pointer) null );
		for (AVCodec codec = avcodec.av_codec_iterate( opaque ); codec != null && !codec.isNull(); codec = avcodec.av_codec_iterate( opaque ))
		{
			// Decoders are skipped here, unlike Xuggler's getInstalledCodecs, which lists decoders
			// as well as encoders.
			if (avcodec.av_codec_is_encoder( codec ) != 0)
			{
				codecs.add( new ICodec( codec ) );
			}
		}
		opaque.close();
		return codecs.toArray( new ICodec[codecs.size()] );
	}

	public static ICodec findEncodingCodecByName( final String $name )
	{
		return $name == null ? null : wrap( avcodec.avcodec_find_encoder_by_name( $name ) );
	}

	/**
	 * The encoder for an id; H.264 prefers libx264 and MP3 libmp3lame.
	 */
	public static ICodec findEncodingCodec( final ID $id )
	{
		return $id == null ? null : findEncoder( $id.avCodecId() );
	}

	static ICodec findEncoder( final int $avCodecId )
	{
		FFmpeg.init();
		if ($avCodecId == avcodec.AV_CODEC_ID_NONE) { return null; }
		final ICodec preferred = $avCodecId == ID.CODEC_ID_H264.avCodecId() ? findEncodingCodecByName( "libx264" )
			: $avCodecId == ID.CODEC_ID_MP3.avCodecId() ? findEncodingCodecByName( "libmp3lame" ) : null;
		return preferred != null ? preferred : wrap( avcodec.avcodec_find_encoder( $avCodecId ) );
	}

	/**
	 * Guesses the encoder of $type for a container format, or for the format guessed from the
	 * short name, url (its extension) or mime type.
	 */
	public static ICodec guessEncodingCodec( final IContainerFormat $format, final String $shortName, final String $url,
		final String $mimeType, final Type $type )
	{
		FFmpeg.init();
		AVOutputFormat format = $format == null ? null : $format.getOutputFormat();
		if (format == null) { format = avformat.av_guess_format( $shortName, $url, $mimeType ); }
		if (format == null || format.isNull() || $type == null) { return null; }
		return findEncoder( avformat.av_guess_codec( format, $shortName, $url, $mimeType, $type.avMediaType() ) );
	}

	public AVCodec getAVCodec()
	{
		return _codec;
	}

	public ID getID()
	{
		return ID.fromAVCodecId( _codec.id() );
	}

	public Type getType()
	{
		return Type.fromAVMediaType( _codec.type() );
	}

	public String getName()
	{
		return _codec.name().getString();
	}

	public boolean isEncoder()
	{
		return avcodec.av_codec_is_encoder( _codec ) != 0;
	}

	public Collection<Long> getSupportedAudioChannelLayouts()
	{
		final List<Long> layouts = new ArrayList<Long>();
		final AVChannelLayout layout = _codec.ch_layouts();
		if (layout == null || layout.isNull()) { return layouts; }
		for (int i = 0; layout.getPointer( i ).nb_channels() != 0; i++)
		{
			layouts.add( layout.getPointer( i ).u_mask() );
		}
		return layouts;
	}

	public Collection<IAudioSamples.Format> getSupportedAudioSampleFormats()
	{
		final List<IAudioSamples.Format> formats = new ArrayList<IAudioSamples.Format>();
		final IntPointer list = _codec.sample_fmts();
		if (list == null || list.isNull()) { return formats; }
		for (int i = 0; list.get( i ) != -1; i++)
		{
			formats.add( IAudioSamples.Format.fromAVSampleFormat( list.get( i ) ) );
		}
		return formats;
	}

	public Collection<Integer> getSupportedAudioSampleRates()
	{
		final List<Integer> rates = new ArrayList<Integer>();
		final IntPointer list = _codec.supported_samplerates();
		if (list == null || list.isNull()) { return rates; }
		for (int i = 0; list.get( i ) != 0; i++)
		{
			rates.add( list.get( i ) );
		}
		return rates;
	}

	public Collection<IRational> getSupportedVideoFrameRates()
	{
		final List<IRational> rates = new ArrayList<IRational>();
		final AVRational list = _codec.supported_framerates();
		if (list == null || list.isNull()) { return rates; }
		for (int i = 0; list.getPointer( i ).num() != 0; i++)
		{
			rates.add( FFmpeg.rational( list.getPointer( i ) ) );
		}
		return rates;
	}

	public Collection<IPixelFormat.Type> getSupportedVideoPixelFormats()
	{
		final List<IPixelFormat.Type> formats = new ArrayList<IPixelFormat.Type>();
		final IntPointer list = _codec.pix_fmts();
		if (list == null || list.isNull()) { return formats; }
		for (int i = 0; list.get( i ) != -1; i++)
		{
			formats.add( IPixelFormat.Type.fromAVPixelFormat( list.get( i ) ) );
		}
		return formats;
	}

	@Override
	public boolean equals( final Object $other )
	{
		return $other instanceof ICodec && ((ICodec) $other)._codec.address() == _codec.address();
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode( _codec.address() );
	}

	/**
	 * Names the type, id and FFmpeg name, e.g. "ICodec[type=CODEC_TYPE_AUDIO;id=CODEC_ID_AAC;name=aac;encoder]".
	 */
	@Override
	public String toString()
	{
		return "ICodec[type=" + getType() + ";id=" + getID() + ";name=" + getName() + ";" + (isEncoder() ? "encoder" : "decoder") + "]";
	}
}
