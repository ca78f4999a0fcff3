// Part of the Xuggler stand-in: the IMediaReader that ToolFactory.makeReader returns, on FFmpeg's demuxers and decoders.
package com.xuggle.mediatool;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.global.avcodec;

import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMediaData;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

/**
 * Opens the file on the first readPacket and fires onOpen; each packet of an audio or video
 * stream is decoded and fired as onAudioSamples (S16) / onVideoPicture. At the end of the file
 * the decoders are drained; with close-on-EOF-only the reader then closes itself (firing onClose)
 * and stays closed. Other read errors close it only without close-on-EOF-only.
 */
final class MediaReader implements IMediaReader
{
	private final String _url;
	private final IContainer _container = IContainer.make();
	private final Collection<IMediaListener> _listeners = new CopyOnWriteArrayList<IMediaListener>();
	private volatile boolean _closeOnEofOnly;
	private volatile boolean _finished;

	MediaReader( final String $url )
	{
		_url = $url;
	}

	/**
	 * Stream information is always read on open.
	 */
	@Override
	public void setQueryMetaData( final boolean $queryMetaData )
	{
	}

	@Override
	public void setCloseOnEofOnly( final boolean $closeOnEofOnly )
	{
		_closeOnEofOnly = $closeOnEofOnly;
	}

	@Override
	public boolean addListener( final IMediaListener $listener )
	{
		return $listener != null && _listeners.add( $listener );
	}

	@Override
	public IContainer getContainer()
	{
		return _container;
	}

	@Override
	public synchronized IError readPacket()
	{
		if (_finished) { return IError.make( avutil_EOF() ); }
		if (!_container.isOpened())
		{
			final int result = _container.open( _url, IContainer.Type.READ, null );
			if (result < 0) { return IError.make( result ); }
			for (final IMediaListener listener : _listeners)
			{
				listener.onOpen( new IOpenEvent() {} );
			}
		}
		final AVPacket packet = avcodec.av_packet_alloc();
		try
		{
			final int result = _container.readPacket( packet );
			if (result < 0)
			{
				for (int i = 0; i < _container.getNumStreams(); i++)
				{
					fire( _container.getStream( i ).getStreamCoder().decode( null ) );
				}
				if (_closeOnEofOnly ? result == avutil_EOF() : true)
				{
					_finished = result == avutil_EOF();
					close();
				}
				return IError.make( result );
			}
			final IStream stream = _container.getStream( packet.stream_index() );
			final IStreamCoder coder = stream == null ? null : stream.getStreamCoder();
			if (coder != null) { fire( coder.decode( packet ) ); }
			return null;
		}
		finally
		{
			avcodec.av_packet_free( packet );
		}
	}

	private static int avutil_EOF()
	{
		return org.bytedeco.ffmpeg.global.avutil.AVERROR_EOF;
	}

	private void fire( final List<IMediaData> $decoded )
	{
		for (final IMediaData data : $decoded)
		{
			for (final IMediaListener listener : _listeners)
			{
				if (data instanceof IVideoPicture)
				{
					listener.onVideoPicture( new IVideoPictureEvent() {
						@Override
						public IVideoPicture getMediaData()
						{
							return (IVideoPicture) data;
						}
					} );
				}
				else if (data instanceof IAudioSamples)
				{
					listener.onAudioSamples( new IAudioSamplesEvent() {
						@Override
						public IAudioSamples getMediaData()
						{
							return (IAudioSamples) data;
						}
					} );
				}
			}
		}
	}

	@Override
	public synchronized void close()
	{
		if (!_container.isOpened()) { return; }
		_container.close();
		for (final IMediaListener listener : _listeners)
		{
			listener.onClose( new ICloseEvent() {} );
		}
	}
}
