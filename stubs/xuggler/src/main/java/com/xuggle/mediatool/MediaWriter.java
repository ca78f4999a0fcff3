// Part of the Xuggler stand-in: the IMediaWriter that ToolFactory.makeWriter returns, on FFmpeg's muxers and encoders.
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

/**
 * Writes one media file through an IContainer: each add*Stream call opens the container and adds
 * an encoding stream, the first encode call writes the header, and close flushes the coders only
 * once a header exists, then writes the trailer. Unlike Xuggler's MediaWriter, which sends
 * add-stream, header, packet and close events to its listeners, this one keeps its listeners but
 * never calls them.
 */
final class MediaWriter implements IMediaWriter
{
	private static final Logger LOGGER = Logger.getLogger( MediaWriter.class.getName() );

	private final String _url;
	private final IContainer _container = IContainer.make();
	private final Collection<IMediaListener> _listeners = new CopyOnWriteArrayList<IMediaListener>();
	private volatile boolean _forceInterleave = true;

	MediaWriter( final String $url )
	{
		_url = $url;
	}

	@Override
	public synchronized void open()
	{
		if (_container.isOpened()) { return; }
		final int result = _container.open( _url, IContainer.Type.WRITE, null );
		if (result < 0) { throw new RuntimeException( "Could not open " + _url + ": " + IError.make( result ).getDescription() ); }
	}

	@Override
	public synchronized int addAudioStream( final int $inputIndex, final int $streamId, final ICodec.ID $codecId, final int $channelCount,
		final int $sampleRate )
	{
		// Xuggler keys later encode calls by $inputIndex and gives $streamId to the new stream;
		// here both are ignored, and encode calls must pass the container index that add returns.
		final IStreamCoder coder = IStreamCoder.make( IStreamCoder.Direction.ENCODING, encoder( $codecId ) );
		coder.setChannels( $channelCount );
		coder.setSampleRate( $sampleRate );
		coder.setSampleFormat( IAudioSamples.Format.FMT_S16 );
		return add( coder );
	}

	@Override
	public synchronized int addVideoStream( final int $inputIndex, final int $streamId, final ICodec.ID $codecId, final int $width,
		final int $height )
	{
		final IStreamCoder coder = IStreamCoder.make( IStreamCoder.Direction.ENCODING, encoder( $codecId ) );
		coder.setWidth( $width );
		coder.setHeight( $height );
		return add( coder );
	}

	private static ICodec encoder( final ICodec.ID $codecId )
	{
		final ICodec codec = ICodec.findEncodingCodec( $codecId );
		if (codec == null) { throw new IllegalArgumentException( "No encoder for " + $codecId ); }
		return codec;
	}

	private int add( final IStreamCoder $coder )
	{
		open();
		final IStream stream = _container.addNewStream( $coder );
		if (stream == null) { throw new IllegalStateException( "Could not add a stream to " + _url ); }
		return stream.getIndex();
	}

	private IStreamCoder coder( final int $streamIndex, final ICodec.Type $type )
	{
		final IStream stream = _container.getStream( $streamIndex );
		if (stream == null || stream.getStreamCoder().getCodecType() != $type)
		{
			throw new IllegalArgumentException( "No " + $type + " stream at index " + $streamIndex );
		}
		final int result = _container.writeHeader();
		if (result < 0) { throw new RuntimeException( "Could not write the header of " + _url + ": " + IError.make( result ).getDescription() ); }
		return stream.getStreamCoder();
	}

	@Override
	public synchronized void encodeAudio( final int $streamIndex, final IAudioSamples $samples )
	{
		final IStreamCoder coder = coder( $streamIndex, ICodec.Type.CODEC_TYPE_AUDIO );
		final IPacket packet = IPacket.make();
		for (long consumed = 0; consumed < $samples.getNumSamples();)
		{
			final int result = coder.encodeAudio( packet, $samples, consumed );
			if (result < 0) { throw new RuntimeException( "Could not encode audio: " + IError.make( result ).getDescription() ); }
			consumed += result;
			writeAll( coder, packet );
		}
	}

	@Override
	public synchronized void encodeAudio( final int $streamIndex, final short[] $samples, final long $timeStamp, final TimeUnit $timeUnit )
	{
		final IStreamCoder coder = coder( $streamIndex, ICodec.Type.CODEC_TYPE_AUDIO );
		final int channels = coder.getChannels();
		final IAudioSamples samples = IAudioSamples.make( $samples.length / channels, channels );
		samples.put( $samples, 0, 0, $samples.length );
		samples.setComplete( true, $samples.length / channels, coder.getSampleRate(), channels, IAudioSamples.Format.FMT_S16,
			TimeUnit.MICROSECONDS.convert( $timeStamp, $timeUnit ) );
		encodeAudio( $streamIndex, samples );
	}

	@Override
	public synchronized void encodeVideo( final int $streamIndex, final IVideoPicture $picture )
	{
		final IStreamCoder coder = coder( $streamIndex, ICodec.Type.CODEC_TYPE_VIDEO );
		final IPacket packet = IPacket.make();
		final int result = coder.encodeVideo( packet, $picture, 0 );
		if (result < 0) { throw new RuntimeException( "Could not encode " + $picture + ": " + IError.make( result ).getDescription() ); }
		writeAll( coder, packet );
	}

	@Override
	public synchronized void encodeVideo( final int $streamIndex, final BufferedImage $image, final long $timeStamp, final TimeUnit $timeUnit )
	{
		final IStreamCoder coder = coder( $streamIndex, ICodec.Type.CODEC_TYPE_VIDEO );
		final IConverter converter = ConverterFactory.createConverter( ConverterFactory.convertToType( $image, BufferedImage.TYPE_3BYTE_BGR ),
			coder.getPixelType() );
		try
		{
			encodeVideo( $streamIndex, converter.toPicture( $image, TimeUnit.MICROSECONDS.convert( $timeStamp, $timeUnit ) ) );
		}
		finally
		{
			converter.delete();
		}
	}

	private void writeAll( final IStreamCoder $coder, final IPacket $packet )
	{
		if ($packet.isComplete()) { write( $packet ); }
		while ($coder.pollPendingPacket( $packet ))
		{
			write( $packet );
		}
	}

	private void write( final IPacket $packet )
	{
		final int result = _container.writePacket( $packet, _forceInterleave );
		if (result < 0)
		{
			LOGGER.log( Level.FINE, "Could not write {0}: {1}", new Object[] { $packet, IError.make( result ).getDescription() } );
		}
	}

	/**
	 * Flushes every coder, writes the trailer and closes the file.
	 */
	@Override
	public synchronized void close()
	{
		if (_container.isHeaderWritten())
		{
			for (int i = 0; i < _container.getNumStreams(); i++)
			{
				for (final IPacket packet : _container.getStream( i ).getStreamCoder().flush())
				{
					write( packet );
				}
			}
		}
		final int result = _container.close();
		if (result < 0) { throw new RuntimeException( "Could not finish " + _url + ": " + IError.make( result ).getDescription() ); }
	}

	@Override
	public IContainer getContainer()
	{
		return _container;
	}

	@Override
	public void setForceInterleave( final boolean $forceInterleave )
	{
		_forceInterleave = $forceInterleave;
	}

	@Override
	public boolean willForceInterleave()
	{
		return _forceInterleave;
	}

	/**
	 * Late packets are dropped by the container, never thrown.
	 */
	@Override
	public boolean willMaskLateStreamExceptions()
	{
		return true;
	}

	@Override
	public boolean addListener( final IMediaListener $listener )
	{
		return $listener != null && _listeners.add( $listener );
	}

	@Override
	public boolean removeListener( final IMediaListener $listener )
	{
		return _listeners.remove( $listener );
	}

	@Override
	public Collection<IMediaListener> getListeners()
	{
		return _listeners;
	}

	@Override
	public IPixelFormat.Type getDefaultPixelType()
	{
		return IPixelFormat.Type.YUV420P;
	}

	@Override
	public IAudioSamples.Format getDefaultSampleFormat()
	{
		return IAudioSamples.Format.FMT_S16;
	}

	@Override
	public IRational getDefaultTimebase()
	{
		return IRational.make( 1, 1000000 );
	}
}
