// Stand-in for Xuggler's com.xuggle.xuggler.IStreamCoder: an FFmpeg encoder or decoder (AVCodecContext) for one stream.
package com.xuggle.xuggler;

import java.lang.ref.Cleaner;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swresample;
import org.bytedeco.ffmpeg.swresample.SwrContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Encoding: pictures must match the coder's size and pixel type; audio comes in as the reported
 * sample format (S16 unless set otherwise), interleaved, and is converted and cut into the
 * encoder's frames inside. Each encode call yields at most one packet; packets the encoder
 * returns on top wait for the next call. Packets carry the coder's time base and, once the coder
 * belongs to a container stream, that stream's index. Decoding is used by the media reader.
 */
public final class IStreamCoder extends com.xuggle.ferry.RefCounted implements IConfigurable
{
	private static final Logger LOGGER = Logger.getLogger( IStreamCoder.class.getName() );
	private static final IRational MICROSECONDS = IRational.make( 1, 1000000 );

	public enum Direction
	{
		ENCODING, DECODING
	}

	public enum CodecStandardsCompliance
	{
		/**
		 * Only the experimental level exists in this stub, whereas Xuggler's enum also names the
		 * very strict, strict, normal and unofficial levels.
		 */
		COMPLIANCE_EXPERIMENTAL( avcodec.FF_COMPLIANCE_EXPERIMENTAL );

		private final int _value;

		private CodecStandardsCompliance( final int $value )
		{
			_value = $value;
		}
	}

	public enum Flags
	{
		/**
		 * Only the qscale flag exists in this stub, whereas Xuggler's Flags enum lists many more
		 * codec flags, such as the global-header flag.
		 */
		FLAG_QSCALE( avcodec.AV_CODEC_FLAG_QSCALE );

		private final int _value;

		private Flags( final int $value )
		{
			_value = $value;
		}
	}

	private final Direction _direction;
	private final AVCodec _codec;
	private final AVCodecContext _ctx;
	private volatile IStream _stream;
	private volatile IAudioSamples.Format _sampleFormat = IAudioSamples.Format.FMT_S16;
	private volatile boolean _open;
	private final StringBuilder _x264Params = new StringBuilder();
	private final ArrayDeque<IPacket> _pending = new ArrayDeque<IPacket>();

	// audio encoding
	private SwrContext _swr;
	private Cleaner.Cleanable _swrFree;
	private int _frameSize;
	private byte[] _fifo;
	private int _fifoSamples;
	private long _fifoPts;
	private long _nextPts = Global.NO_PTS;
	private boolean _flushSent;

	// video encoding
	private long _lastVideoPts = Global.NO_PTS;
	private long _lastVideoDuration;

	// decoding
	private AVRational _packetTimeBase;
	private SwrContext _decodeSwr;
	private Cleaner.Cleanable _decodeSwrFree;
	private int _decodeSwrFormat = -1;

	private IStreamCoder( final Direction $direction, final AVCodec $codec )
	{
		FFmpeg.init();
		_direction = $direction;
		_codec = $codec;
		final AVCodecContext ctx = _ctx = avcodec.avcodec_alloc_context3( $codec );
		freeWhenUnreachable( () -> avcodec.avcodec_free_context( ctx ) );
		if ($direction == Direction.ENCODING && $codec != null)
		{
			if ($codec.type() == avutil.AVMEDIA_TYPE_VIDEO)
			{
				_ctx.pix_fmt( preferred( $codec.pix_fmts(), IPixelFormat.Type.YUV420P.avPixelFormat() ) );
				_ctx.time_base( avutil.av_make_q( 1, 1000000 ) );
				_ctx.framerate( avutil.av_make_q( 30, 1 ) );
			}
			else if ($codec.type() == avutil.AVMEDIA_TYPE_AUDIO)
			{
				_ctx.sample_fmt( preferred( $codec.sample_fmts(), avutil.AV_SAMPLE_FMT_S16 ) );
			}
		}
	}

	private static int preferred( final IntPointer $list, final int $wanted )
	{
		if ($list == null || $list.isNull() || $list.get( 0 ) == -1) { return $wanted; }
		for (int i = 0; $list.get( i ) != -1; i++)
		{
			if ($list.get( i ) == $wanted) { return $wanted; }
		}
		return $list.get( 0 );
	}

	/**
	 * A coder for $codec; for ENCODING a decoder entry is swapped for the encoder of that name or id.
	 */
	public static IStreamCoder make( final Direction $direction, final ICodec $codec )
	{
		if ($direction == null || $codec == null) { return null; }
		ICodec codec = $codec;
		if ($direction == Direction.ENCODING && !codec.isEncoder())
		{
			codec = ICodec.findEncodingCodecByName( $codec.getName() );
			if (codec == null) { codec = ICodec.findEncoder( $codec.getAVCodec().id() ); }
			if (codec == null) { return null; }
		}
		return new IStreamCoder( $direction, codec.getAVCodec() );
	}

	/**
	 * A decoder for a stream read from a container.
	 */
	static IStreamCoder makeDecoder( final AVStream $stream )
	{
		final AVCodec codec = avcodec.avcodec_find_decoder( $stream.codecpar().codec_id() );
		final IStreamCoder coder = new IStreamCoder( Direction.DECODING, codec == null || codec.isNull() ? null : codec );
		avcodec.avcodec_parameters_to_context( coder._ctx, $stream.codecpar() );
		coder._ctx.pkt_timebase( $stream.time_base() );
		coder._packetTimeBase = avutil.av_make_q( $stream.time_base().num(), $stream.time_base().den() );
		return coder;
	}

	void attach( final IStream $stream, final boolean $globalHeader )
	{
		_stream = $stream;
		if ($globalHeader) { _ctx.flags( _ctx.flags() | avcodec.AV_CODEC_FLAG_GLOBAL_HEADER ); }
	}

	public int open()
	{
		return open( null, null );
	}

	/**
	 * Opens the codec with the properties set so far and $options as extra FFmpeg options.
	 */
	public synchronized int open( final IMetaData $options, final IMetaData $unsetOptions )
	{
		if (_open) { return 0; }
		if (_codec == null) { return FFmpeg.EINVAL; }
		if (_direction == Direction.ENCODING)
		{
			if (getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO)
			{
				if (_ctx.sample_rate() <= 0) { return FFmpeg.EINVAL; }
				if (_ctx.ch_layout().nb_channels() <= 0) { setChannels( 1 ); }
				_ctx.time_base( avutil.av_make_q( 1, _ctx.sample_rate() ) );
			}
		}
		final AVDictionary options = FFmpeg.dictionary( $options );
		if (_x264Params.length() > 0) { avutil.av_dict_set( options, "x264-params", _x264Params.toString(), 0 ); }
		final int result = avcodec.avcodec_open2( _ctx, _codec, options );
		avutil.av_dict_free( options );
		if (result < 0)
		{
			LOGGER.warning( "Could not open " + getCodec() + ": " + IError.make( result ).getDescription() );
			return result;
		}
		if (_direction == Direction.ENCODING)
		{
			if (_stream != null)
			{
				avcodec.avcodec_parameters_from_context( _stream.getAVStream().codecpar(), _ctx );
				// A hint the muxer may change: samples for audio, the usual 1/90000 for video (MP4
				// drops a file's last frame from its edit list at a 1/1000000 track time scale).
				_stream.getAVStream().time_base( getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO ? avutil.av_make_q( 1, 90000 ) : _ctx.time_base() );
			}
			if (getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO)
			{
				_frameSize = _ctx.frame_size() > 0 ? _ctx.frame_size() : 1024;
				_fifo = new byte[_frameSize * getChannels() * _sampleFormat.bytesPerSample()];
				final SwrContext swr = new SwrContext( null );
				int swrResult = swresample.swr_alloc_set_opts2( swr, _ctx.ch_layout(), _ctx.sample_fmt(), _ctx.sample_rate(),
					_ctx.ch_layout(), _sampleFormat.avSampleFormat(), _ctx.sample_rate(), 0, null );
				if (swrResult >= 0) { swrResult = swresample.swr_init( swr ); }
				if (swrResult < 0) { return swrResult; }
				_swr = swr;
				_swrFree = freeWhenUnreachable( () -> swresample.swr_free( swr ) );
			}
		}
		_open = true;
		return result;
	}

	public boolean isOpen()
	{
		return _open;
	}

	public synchronized int close()
	{
		if (!_open) { return 0; }
		_open = false;
		if (_swr != null)
		{
			_swrFree.clean();
			_swr = null;
		}
		if (_decodeSwr != null)
		{
			_decodeSwrFree.clean();
			_decodeSwr = null;
		}
		_pending.clear();
		return 0;
	}

	// ------------------------------------------------------------------------------------------
	// Encoding
	// ------------------------------------------------------------------------------------------

	/**
	 * Takes samples from $samples starting at sample $sampleOffset, up to one encoder frame.
	 *
	 * @return the number of samples consumed, or a negative error; $packet is complete only when
	 *         a packet came out. Null samples flush the encoder, one packet per call.
	 */
	public synchronized int encodeAudio( final IPacket $packet, final IAudioSamples $samples, final long $sampleOffset )
	{
		if (!_open || _direction != Direction.ENCODING || _swr == null) { return FFmpeg.EINVAL; }
		if ($packet != null) { $packet.setComplete( false, 0 ); }
		if ($samples == null)
		{
			flushEncoder();
			pollPacket( $packet );
			return 0;
		}
		final long remaining = $samples.getNumSamples() - $sampleOffset;
		if (remaining < 0 || $samples.getFormat() != _sampleFormat || $samples.getChannels() != getChannels()) { return FFmpeg.EINVAL; }
		final int take = (int) Math.min( remaining, _frameSize - _fifoSamples );
		if (take > 0)
		{
			if (_fifoSamples == 0) { _fifoPts = nextAudioPts( $samples, $sampleOffset ); }
			final int frameBytes = getChannels() * _sampleFormat.bytesPerSample();
			System.arraycopy( $samples.getBackingArray(), (int) ($sampleOffset * frameBytes), _fifo, _fifoSamples * frameBytes, take * frameBytes );
			_fifoSamples += take;
			if (_fifoSamples == _frameSize)
			{
				final int result = encodeFifo();
				if (result < 0) { return result; }
			}
		}
		pollPacket( $packet );
		return take;
	}

	private long nextAudioPts( final IAudioSamples $samples, final long $sampleOffset )
	{
		long pts = _nextPts;
		if ($samples.getTimeStamp() != Global.NO_PTS)
		{
			final long fromStamp = IRational.make( 1, _ctx.sample_rate() ).rescale( $samples.getTimeStamp(), MICROSECONDS ) + $sampleOffset;
			if (pts == Global.NO_PTS || fromStamp > pts) { pts = fromStamp; }
		}
		return pts == Global.NO_PTS ? 0 : pts;
	}

	private int encodeFifo()
	{
		final AVFrame frame = avutil.av_frame_alloc();
		try
		{
			frame.nb_samples( _frameSize );
			frame.format( _ctx.sample_fmt() );
			frame.sample_rate( _ctx.sample_rate() );
			avutil.av_channel_layout_copy( frame.ch_layout(), _ctx.ch_layout() );
			int result = avutil.av_frame_get_buffer( frame, 0 );
			if (result < 0) { return result; }
			try (BytePointer in = new BytePointer( _fifo ); PointerPointer<BytePointer> inPlanes = new PointerPointer<BytePointer>( 1 ).put( 0, in ))
			{
				result = swresample.swr_convert( _swr, frame.extended_data(), _frameSize, inPlanes, _frameSize );
			}
			if (result < 0) { return result; }
			frame.pts( _fifoPts );
			_nextPts = _fifoPts + _frameSize;
			_fifoSamples = 0;
			result = avcodec.avcodec_send_frame( _ctx, frame );
			if (result < 0 && result != FFmpeg.EAGAIN) { return result; }
			drainPackets();
			return 0;
		}
		finally
		{
			avutil.av_frame_free( frame );
		}
	}

	/**
	 * Encodes $picture, which must have the coder's size and pixel type; a null picture flushes.
	 *
	 * @return >= 0, or a negative error; $packet is complete only when a packet came out.
	 */
	public synchronized int encodeVideo( final IPacket $packet, final IVideoPicture $picture, final int $suggestedBufferSize )
	{
		if (!_open || _direction != Direction.ENCODING) { return FFmpeg.EINVAL; }
		if ($packet != null) { $packet.setComplete( false, 0 ); }
		if ($picture == null)
		{
			flushEncoder();
		}
		else
		{
			if ($picture.getWidth() != _ctx.width() || $picture.getHeight() != _ctx.height()
				|| $picture.getPixelType().avPixelFormat() != _ctx.pix_fmt()) { return FFmpeg.EINVAL; }
			final AVFrame frame = avutil.av_frame_alloc();
			try
			{
				frame.width( _ctx.width() );
				frame.height( _ctx.height() );
				frame.format( _ctx.pix_fmt() );
				int result = avutil.av_frame_get_buffer( frame, 0 );
				if (result < 0) { return result; }
				try (BytePointer data = new BytePointer( $picture.getBackingArray() );
					PointerPointer<BytePointer> planes = new PointerPointer<BytePointer>( 4 );
					IntPointer lines = new IntPointer( 4 ))
				{
					avutil.av_image_fill_arrays( planes, lines, data, _ctx.pix_fmt(), _ctx.width(), _ctx.height(), 1 );
					avutil.av_image_copy( frame.data(), frame.linesize(), planes, lines, _ctx.pix_fmt(), _ctx.width(), _ctx.height() );
				}
				long pts = FFmpeg.rational( _ctx.time_base() ).rescale( $picture.getTimeStamp(), MICROSECONDS );
				if (pts == Global.NO_PTS) { pts = _lastVideoPts == Global.NO_PTS ? 0 : _lastVideoPts + 1; }
				if (_lastVideoPts != Global.NO_PTS && pts <= _lastVideoPts) { pts = _lastVideoPts + 1; }
				if (_lastVideoPts != Global.NO_PTS) { _lastVideoDuration = pts - _lastVideoPts; }
				_lastVideoPts = pts;
				frame.pts( pts );
				result = avcodec.avcodec_send_frame( _ctx, frame );
				if (result < 0 && result != FFmpeg.EAGAIN) { return result; }
				drainPackets();
			}
			finally
			{
				avutil.av_frame_free( frame );
			}
		}
		pollPacket( $packet );
		return $packet != null && $packet.isComplete() ? $packet.getSize() : 0;
	}

	/**
	 * Encodes what the coder still holds (audio padded with silence to a whole frame) and returns
	 * every packet left, used by the media writer on close.
	 */
	public synchronized List<IPacket> flush()
	{
		final List<IPacket> packets = new ArrayList<IPacket>();
		if (!_open || _direction != Direction.ENCODING) { return packets; }
		flushEncoder();
		packets.addAll( _pending );
		_pending.clear();
		return packets;
	}

	private void flushEncoder()
	{
		if (_flushSent) { return; }
		if (_fifoSamples > 0)
		{
			final int frameBytes = getChannels() * _sampleFormat.bytesPerSample();
			java.util.Arrays.fill( _fifo, _fifoSamples * frameBytes, _fifo.length, (byte) 0 );
			_fifoSamples = _frameSize;
			encodeFifo();
		}
		_flushSent = true;
		avcodec.avcodec_send_frame( _ctx, null );
		drainPackets();
	}

	private void drainPackets()
	{
		final AVPacket packet = avcodec.av_packet_alloc();
		try
		{
			while (avcodec.avcodec_receive_packet( _ctx, packet ) >= 0)
			{
				final byte[] data = new byte[packet.size()];
				packet.data().get( data );
				final IPacket out = IPacket.make();
				out.setData( data, data.length );
				out.setPts( packet.pts() );
				out.setDts( packet.dts() );
				// Encoders like libx264 leave the duration out; the muxer needs it for a file's last
				// picture (MP4 ends its edit list there), so take the spacing of the last pictures.
				final boolean guessDuration = packet.duration() <= 0 && getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO;
				out.setDuration( guessDuration ? _lastVideoDuration : packet.duration() );
				out.setKeyPacket( (packet.flags() & avcodec.AV_PKT_FLAG_KEY) != 0 );
				out.setFlags( packet.flags() );
				out.setTimeBase( FFmpeg.rational( _ctx.time_base() ) );
				out.setStreamIndex( _stream == null ? 0 : _stream.getIndex() );
				out.setComplete( true, data.length );
				_pending.add( out );
				avcodec.av_packet_unref( packet );
			}
		}
		finally
		{
			avcodec.av_packet_free( packet );
		}
	}

	private void pollPacket( final IPacket $target )
	{
		if ($target == null) { return; }
		final IPacket next = _pending.poll();
		if (next == null) { return; }
		$target.copyFrom( next, next.getBackingArray() );
	}

	/**
	 * Packets the encoder returned that no encode call has handed out yet.
	 */
	public synchronized boolean pollPendingPacket( final IPacket $target )
	{
		if (_pending.isEmpty()) { return false; }
		pollPacket( $target );
		return true;
	}

	// ------------------------------------------------------------------------------------------
	// Decoding (media reader)
	// ------------------------------------------------------------------------------------------

	/**
	 * Decodes one packet (null drains the decoder) into pictures (the decoder's pixel type) and
	 * samples (S16, interleaved), time-stamped in microseconds.
	 */
	public synchronized List<IMediaData> decode( final AVPacket $packet )
	{
		final List<IMediaData> out = new ArrayList<IMediaData>();
		if (_direction != Direction.DECODING || _codec == null) { return out; }
		if (!_open && open() < 0) { return out; }
		final AVFrame frame = avutil.av_frame_alloc();
		try
		{
			int sent;
			do
			{
				sent = avcodec.avcodec_send_packet( _ctx, $packet );
				while (avcodec.avcodec_receive_frame( _ctx, frame ) >= 0)
				{
					final IMediaData data = getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO ? toPicture( frame ) : toSamples( frame );
					if (data != null) { out.add( data ); }
					avutil.av_frame_unref( frame );
				}
			}
			while (sent == FFmpeg.EAGAIN);
		}
		finally
		{
			avutil.av_frame_free( frame );
		}
		return out;
	}

	private long frameTimeStamp( final AVFrame $frame )
	{
		long stamp = $frame.best_effort_timestamp();
		if (stamp == avutil.AV_NOPTS_VALUE) { stamp = $frame.pts(); }
		return stamp == avutil.AV_NOPTS_VALUE ? Global.NO_PTS : MICROSECONDS.rescale( stamp, FFmpeg.rational( _packetTimeBase ) );
	}

	private IVideoPicture toPicture( final AVFrame $frame )
	{
		final IPixelFormat.Type type = IPixelFormat.Type.fromAVPixelFormat( $frame.format() );
		final IVideoPicture picture = IVideoPicture.make( type, $frame.width(), $frame.height() );
		if (picture == null) { return null; }
		final int size = picture.getSize();
		try (BytePointer buffer = new BytePointer( size ))
		{
			avutil.av_image_copy_to_buffer( buffer, size, $frame.data(), $frame.linesize(), $frame.format(), $frame.width(), $frame.height(), 1 );
			buffer.get( picture.getBackingArray(), 0, size );
		}
		picture.setComplete( true, type, $frame.width(), $frame.height(), frameTimeStamp( $frame ) );
		return picture;
	}

	private IAudioSamples toSamples( final AVFrame $frame )
	{
		final int channels = $frame.ch_layout().nb_channels();
		if (_decodeSwr == null || _decodeSwrFormat != $frame.format())
		{
			if (_decodeSwr != null) { _decodeSwrFree.clean(); }
			final SwrContext swr = new SwrContext( null );
			if (swresample.swr_alloc_set_opts2( swr, $frame.ch_layout(), avutil.AV_SAMPLE_FMT_S16, $frame.sample_rate(), $frame.ch_layout(),
				$frame.format(), $frame.sample_rate(), 0, null ) < 0 || swresample.swr_init( swr ) < 0)
			{
				_decodeSwr = null;
				return null;
			}
			_decodeSwr = swr;
			_decodeSwrFree = freeWhenUnreachable( () -> swresample.swr_free( swr ) );
			_decodeSwrFormat = $frame.format();
		}
		final int room = swresample.swr_get_out_samples( _decodeSwr, $frame.nb_samples() );
		final IAudioSamples samples = IAudioSamples.make( room, channels );
		try (BytePointer buffer = new BytePointer( (long) room * channels * 2 );
			PointerPointer<BytePointer> planes = new PointerPointer<BytePointer>( 1 ).put( 0, buffer ))
		{
			final int converted = swresample.swr_convert( _decodeSwr, planes, room, $frame.extended_data(), $frame.nb_samples() );
			if (converted < 0) { return null; }
			buffer.get( samples.getBackingArray(), 0, converted * channels * 2 );
			samples.setComplete( true, converted, $frame.sample_rate(), channels, IAudioSamples.Format.FMT_S16, frameTimeStamp( $frame ) );
		}
		return samples;
	}

	// ------------------------------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------------------------------

	/**
	 * Sets an FFmpeg option of the codec context or codec (e.g. "b", "preset", "tune"). For
	 * libx264, an unknown hyphenated x264 name (e.g. "vbv-bufsize") is passed on in x264-params.
	 */
	@Override
	public synchronized int setProperty( final String $name, final String $value )
	{
		if ($name == null || $value == null) { return FFmpeg.EINVAL; }
		final int result = avutil.av_opt_set( _ctx, $name, $value, avutil.AV_OPT_SEARCH_CHILDREN );
		if (result == avutil.AVERROR_OPTION_NOT_FOUND && _codec != null && "libx264".equals( _codec.name().getString() )
			&& $name.matches( "[a-z0-9]+(-[a-z0-9]+)+" ) && $value.matches( "[^:=]+" ))
		{
			_x264Params.append( _x264Params.length() > 0 ? ":" : "" ).append( $name ).append( '=' ).append( $value );
			return 0;
		}
		return result;
	}

	public int setProperty( final String $name, final long $value )
	{
		return setProperty( $name, Long.toString( $value ) );
	}

	public synchronized Collection<String> getPropertyNames()
	{
		return FFmpeg.optionNames( _ctx );
	}

	public synchronized String getPropertyAsString( final String $name )
	{
		return FFmpeg.option( _ctx, $name );
	}

	// ------------------------------------------------------------------------------------------
	// Setters
	// ------------------------------------------------------------------------------------------

	public void setChannels( final int $channels )
	{
		avutil.av_channel_layout_uninit( _ctx.ch_layout() );
		avutil.av_channel_layout_default( _ctx.ch_layout(), $channels );
	}

	public void setSampleRate( final int $sampleRate )
	{
		_ctx.sample_rate( $sampleRate );
	}

	/**
	 * The format audio samples come in; the encoder's own format is converted to inside.
	 */
	public void setSampleFormat( final IAudioSamples.Format $format )
	{
		if ($format != null && $format != IAudioSamples.Format.FMT_NONE) { _sampleFormat = $format; }
	}

	public int setStandardsCompliance( final CodecStandardsCompliance $compliance )
	{
		if ($compliance == null) { return FFmpeg.EINVAL; }
		_ctx.strict_std_compliance( $compliance._value );
		return 0;
	}

	public void setGlobalQuality( final int $quality )
	{
		_ctx.global_quality( $quality );
	}

	public void setWidth( final int $width )
	{
		_ctx.width( $width );
	}

	public void setHeight( final int $height )
	{
		_ctx.height( $height );
	}

	public void setFlag( final Flags $flag, final boolean $value )
	{
		_ctx.flags( $value ? _ctx.flags() | $flag._value : _ctx.flags() & ~$flag._value );
	}

	public void setBitRate( final int $bitRate )
	{
		_ctx.bit_rate( $bitRate );
	}

	// ------------------------------------------------------------------------------------------
	// Getters
	// ------------------------------------------------------------------------------------------

	public int getAudioFrameSize()
	{
		return _ctx.frame_size();
	}

	public int getDefaultAudioFrameSize()
	{
		return _frameSize > 0 ? _frameSize : 1024;
	}

	public int getBitRate()
	{
		return (int) _ctx.bit_rate();
	}

	public int getBitRateTolerance()
	{
		return _ctx.bit_rate_tolerance();
	}

	public int getChannels()
	{
		return _ctx.ch_layout().nb_channels();
	}

	public ICodec getCodec()
	{
		return ICodec.wrap( _codec );
	}

	public ICodec.ID getCodecID()
	{
		return ICodec.ID.fromAVCodecId( _ctx.codec_id() != avcodec.AV_CODEC_ID_NONE || _codec == null ? _ctx.codec_id() : _codec.id() );
	}

	public int getCodecTag()
	{
		return _ctx.codec_tag();
	}

	public char[] getCodecTagArray()
	{
		final int tag = _ctx.codec_tag();
		return new char[] { (char) (tag & 0xFF), (char) ((tag >> 8) & 0xFF), (char) ((tag >> 16) & 0xFF), (char) ((tag >> 24) & 0xFF) };
	}

	public ICodec.Type getCodecType()
	{
		return ICodec.Type.fromAVMediaType( _codec != null ? _codec.type() : _ctx.codec_type() );
	}

	public int getFlags()
	{
		return _ctx.flags();
	}

	/**
	 * For encoders the format samples come in (S16 unless set otherwise), for decoders S16.
	 */
	public IAudioSamples.Format getSampleFormat()
	{
		return _direction == Direction.ENCODING ? _sampleFormat : IAudioSamples.Format.FMT_S16;
	}

	public int getSampleRate()
	{
		return _ctx.sample_rate();
	}

	public long getNextPredictedPts()
	{
		if (getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO)
		{
			return _nextPts == Global.NO_PTS || _ctx.sample_rate() <= 0 ? Global.NO_PTS
				: MICROSECONDS.rescale( _nextPts, IRational.make( 1, _ctx.sample_rate() ) );
		}
		return _lastVideoPts == Global.NO_PTS ? Global.NO_PTS : MICROSECONDS.rescale( _lastVideoPts, FFmpeg.rational( _ctx.time_base() ) );
	}

	public long getNumDroppedFrames()
	{
		// Always 0 in this stub, unlike Xuggler, which reports the number of frames the coder has
		// dropped.
		return 0;
	}

	public int getWidth()
	{
		return _ctx.width();
	}

	public int getHeight()
	{
		return _ctx.height();
	}

	public boolean getAutomaticallyStampPacketsForStream()
	{
		// Always true in this stub, and there is no setter. In Xuggler this value can be changed
		// with setAutomaticallyStampPacketsForStream, and it only defaults to true.
		return true;
	}

	public Direction getDirection()
	{
		return _direction;
	}

	public IRational getFrameRate()
	{
		return FFmpeg.rational( _ctx.framerate() );
	}

	public int getGlobalQuality()
	{
		return _ctx.global_quality();
	}

	public int getNumPicturesInGroupOfPictures()
	{
		return _ctx.gop_size();
	}

	public IPixelFormat.Type getPixelType()
	{
		return IPixelFormat.Type.fromAVPixelFormat( _ctx.pix_fmt() );
	}

	public IStream getStream()
	{
		return _stream;
	}

	@Override
	public String toString()
	{
		return "IStreamCoder[direction:" + _direction + ";codec:" + getCodec() + ";open:" + _open + ";"
			+ (getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO ? "size:" + getWidth() + "x" + getHeight() + ";pixel type:" + getPixelType()
				: "channels:" + getChannels() + ";sample rate:" + getSampleRate() + ";sample format:" + getSampleFormat())
			+ "]";
	}
}
