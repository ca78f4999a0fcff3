// Stand-in for Xuggler's com.xuggle.mediatool.IMediaListener: the callbacks of a media reader or writer.
package com.xuggle.mediatool;

import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IFlushEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IReadPacketEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.IWriteHeaderEvent;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.mediatool.event.IWriteTrailerEvent;

public interface IMediaListener
{
	void onAddStream( IAddStreamEvent $event );

	void onAudioSamples( IAudioSamplesEvent $event );

	void onClose( ICloseEvent $event );

	void onCloseCoder( ICloseCoderEvent $event );

	void onFlush( IFlushEvent $event );

	void onOpen( IOpenEvent $event );

	void onOpenCoder( IOpenCoderEvent $event );

	void onReadPacket( IReadPacketEvent $event );

	void onVideoPicture( IVideoPictureEvent $event );

	void onWriteHeader( IWriteHeaderEvent $event );

	void onWritePacket( IWritePacketEvent $event );

	void onWriteTrailer( IWriteTrailerEvent $event );
}
