// Stand-in for Xuggler's com.xuggle.xuggler.IContainer: an FFmpeg demuxer or muxer (AVFormatContext) on a file or url.
package com.xuggle.xuggler;

import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.PointerPointer;

/**
 * READ opens the input and finds its streams, each with a decoder. WRITE opens the output; streams
 * come from the media writer, and the header is written (opening every stream's coder first) on
 * the first packet unless written before. writePacket rescales packets from their time base to
 * the stream's and drops packets that arrive late for their stream.
 */
public final class IContainer extends com.xuggle.ferry.RefCounted
{
	private static final Logger LOGGER = Logger.getLogger( IContainer.class.getName() );

	public enum Type
	{
		READ, WRITE
	}

	private AVFormatContext _ctx;
	private Cleaner.Cleanable _free;
	private volatile Type _type;
	private volatile String _url;
	private volatile IMetaData _metaData = IMetaData.make();
	private final List<IStream> _streams = new ArrayList<IStream>();
	private volatile boolean _headerWritten;
	private long[] _lastDts = new long[0];

	private IContainer()
	{
		FFmpeg.init();
	}

	public static IContainer make()
	{
		return new IContainer();
	}

	/**
	 * @return >= 0, or a negative FFmpeg error.
	 */
	public synchronized int open( final String $url, final Type $type, final IContainerFormat $format )
	{
		if (_ctx != null || $url == null || $type == null) { return FFmpeg.EINVAL; }
		_url = $url;
		_type = $type;
		return $type == Type.READ ? openForReading( $format ) : openForWriting( $format );
	}

	private int openForReading( final IContainerFormat $format )
	{
		final AVFormatContext ctx = new AVFormatContext( null );
		final AVDictionary options = FFmpeg.dictionary( _metaData );
		int result = avformat.avformat_open_input( ctx, _url, $format == null ? null : $format.getInputFormat(), options );
		avutil.av_dict_free( options );
		if (result < 0) { return result; }
		result = avformat.avformat_find_stream_info( ctx, (PointerPointer<?>) null );
		if (result < 0)
		{
			avformat.avformat_close_input( ctx );
			return result;
		}
		_ctx = ctx;
		_free = freeWhenUnreachable( () -> avformat.avformat_close_input( ctx ) );
		for (int i = 0; i < ctx.nb_streams(); i++)
		{
			final AVStream stream = ctx.streams( i );
			_streams.add( new IStream( stream, IStreamCoder.makeDecoder( stream ) ) );
		}
		return 0;
	}

	private int openForWriting( final IContainerFormat $format )
	{
		final AVFormatContext ctx = new AVFormatContext( null );
		int result = avformat.avformat_alloc_output_context2( ctx, $format == null ? null : $format.getOutputFormat(), (String) null, _url );
		if (result < 0) { return result; }
		if ((ctx.oformat().flags() & avformat.AVFMT_NOFILE) == 0)
		{
			final AVIOContext io = new AVIOContext( null );
			result = avformat.avio_open( io, _url, avformat.AVIO_FLAG_WRITE );
			if (result < 0)
			{
				avformat.avformat_free_context( ctx );
				return result;
			}
			ctx.pb( io );
		}
		_ctx = ctx;
		_free = freeWhenUnreachable( () ->
		{
			if ((ctx.oformat().flags() & avformat.AVFMT_NOFILE) == 0) { avformat.avio_closep( ctx.pb() ); }
			avformat.avformat_free_context( ctx );
		} );
		return 0;
	}

	public boolean isOpened()
	{
		return _ctx != null;
	}

	/**
	 * Writes the trailer when the header was written, then closes the file. The coders stay
	 * usable for reading their settings.
	 */
	public synchronized int close()
	{
		if (_ctx == null) { return 0; }
		int result = 0;
		for (final IStream stream : _streams)
		{
			if (stream.getStreamCoder() != null) { stream.getStreamCoder().close(); }
		}
		if (_type == Type.WRITE && _headerWritten) { result = avformat.av_write_trailer( _ctx ); }
		_free.clean();
		_ctx = null;
		return result;
	}

	/**
	 * Adds a stream to a container opened for writing, with $coder as its encoder.
	 */
	public synchronized IStream addNewStream( final IStreamCoder $coder )
	{
		if (_ctx == null || _type != Type.WRITE || _headerWritten || $coder == null) { return null; }
		final AVStream stream = avformat.avformat_new_stream( _ctx, null );
		if (stream == null || stream.isNull()) { return null; }
		final IStream added = new IStream( stream, $coder );
		$coder.attach( added, (_ctx.oformat().flags() & avformat.AVFMT_GLOBALHEADER) != 0 );
		_streams.add( added );
		return added;
	}

	/**
	 * Opens every stream's coder that is not open yet, then writes the header.
	 */
	public synchronized int writeHeader()
	{
		if (_ctx == null || _type != Type.WRITE) { return FFmpeg.EINVAL; }
		if (_headerWritten) { return 0; }
		for (final IStream stream : _streams)
		{
			final int result = stream.getStreamCoder().open();
			if (result < 0) { return result; }
		}
		if (!_metaData.getKeys().isEmpty()) { _ctx.metadata( FFmpeg.dictionary( _metaData ) ); }
		final int result = avformat.avformat_write_header( _ctx, (PointerPointer<?>) null );
		if (result < 0) { return result; }
		_headerWritten = true;
		_lastDts = new long[_streams.size()];
		java.util.Arrays.fill( _lastDts, Global.NO_PTS );
		return 0;
	}

	public boolean isHeaderWritten()
	{
		return _headerWritten;
	}

	public int writePacket( final IPacket $packet )
	{
		return writePacket( $packet, true );
	}

	/**
	 * @return the bytes written (> 0), or a negative FFmpeg error.
	 */
	public synchronized int writePacket( final IPacket $packet, final boolean $forceInterleave )
	{
		if (_ctx == null || _type != Type.WRITE || $packet == null || !$packet.isComplete() || $packet.getSize() <= 0) { return FFmpeg.EINVAL; }
		if (!_headerWritten)
		{
			final int result = writeHeader();
			if (result < 0) { return result; }
		}
		final int index = $packet.getStreamIndex();
		if (index < 0 || index >= _streams.size()) { return FFmpeg.EINVAL; }
		final AVStream stream = _ctx.streams( index );
		final AVRational from = FFmpeg.rational( $packet.getTimeBase() );
		final AVRational to = stream.time_base();
		final long pts = FFmpeg.rescale( $packet.getPts(), from, to );
		long dts = FFmpeg.rescale( $packet.getDts(), from, to );
		if (dts == Global.NO_PTS) { dts = pts; }
		if (dts != Global.NO_PTS && _lastDts[index] != Global.NO_PTS && dts <= _lastDts[index])
		{
			LOGGER.log( Level.FINE, "Dropping a late packet for stream {0} (dts {1} after {2}).", new Object[] { index, dts, _lastDts[index] } );
			return FFmpeg.EINVAL;
		}
		final AVPacket packet = avcodec.av_packet_alloc();
		try
		{
			final int size = $packet.getSize();
			int result = avcodec.av_new_packet( packet, size );
			if (result < 0) { return result; }
			packet.data().put( $packet.getBackingArray(), 0, size );
			packet.pts( pts );
			packet.dts( dts );
			packet.duration( FFmpeg.rescale( $packet.getDuration(), from, to ) );
			packet.stream_index( index );
			packet.flags( $packet.isKeyPacket() ? packet.flags() | avcodec.AV_PKT_FLAG_KEY : packet.flags() );
			result = $forceInterleave ? avformat.av_interleaved_write_frame( _ctx, packet ) : avformat.av_write_frame( _ctx, packet );
			if (result < 0) { return result; }
			if (dts != Global.NO_PTS) { _lastDts[index] = dts; }
			return Math.max( size, 1 );
		}
		finally
		{
			avcodec.av_packet_free( packet );
		}
	}

	/**
	 * Reads the next packet, used by the media reader.
	 */
	public synchronized int readPacket( final AVPacket $packet )
	{
		return _ctx == null || _type != Type.READ ? FFmpeg.EINVAL : avformat.av_read_frame( _ctx, $packet );
	}

	public void setMetaData( final IMetaData $metaData )
	{
		_metaData = $metaData == null ? IMetaData.make() : $metaData;
	}

	public IMetaData getMetaData()
	{
		return _metaData;
	}

	public synchronized int getNumStreams()
	{
		return _streams.size();
	}

	public synchronized IStream getStream( final long $index )
	{
		return $index < 0 || $index >= _streams.size() ? null : _streams.get( (int) $index );
	}

	public synchronized IContainerFormat getContainerFormat()
	{
		return _ctx == null ? null : IContainerFormat.of( _type == Type.READ ? _ctx.iformat() : null, _type == Type.WRITE ? _ctx.oformat() : null );
	}

	public IContainerFormat getFormat()
	{
		return getContainerFormat();
	}

	/**
	 * In microseconds, Global.NO_PTS when unknown.
	 */
	public synchronized long getDuration()
	{
		return _ctx == null || _ctx.duration() == avutil.AV_NOPTS_VALUE ? Global.NO_PTS : _ctx.duration();
	}

	public synchronized int getFlags()
	{
		return _ctx == null ? 0 : _ctx.flags();
	}

	public int getInputBufferLength()
	{
		// Fixed at 0 in this stub, whatever buffer length a caller wants; Xuggler reports the
		// length set through setInputBufferLength.
		return 0;
	}

	public synchronized int getMaxDelay()
	{
		return _ctx == null ? 0 : _ctx.max_delay();
	}

	public int getReadRetryCount()
	{
		// Fixed at 1 in this stub; Xuggler reports the count set through setReadRetryCount.
		return 1;
	}

	public Type getType()
	{
		return _type;
	}

	public String getURL()
	{
		return _url;
	}

	public synchronized Collection<String> getPropertyNames()
	{
		return _ctx == null ? new ArrayList<String>() : FFmpeg.optionNames( _ctx );
	}

	public synchronized String getPropertyAsString( final String $name )
	{
		return _ctx == null ? null : FFmpeg.option( _ctx, $name );
	}

	@Override
	public String toString()
	{
		return "IContainer[url:" + _url + ";type:" + _type + ";opened:" + isOpened() + ";streams:" + _streams.size() + "]";
	}
}
