// Stand-in for Xuggler's com.xuggle.mediatool.IMediaWriter: encodes pictures and samples into a media file.
package com.xuggle.mediatool;

import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

/**
 * Streams are added after open(); the first encode opens every stream's coder and writes the
 * header; close() flushes the coders and writes the trailer. Failures throw RuntimeException.
 */
public interface IMediaWriter
{
	int addAudioStream( int $inputIndex, int $streamId, ICodec.ID $codecId, int $channelCount, int $sampleRate );

	int addVideoStream( int $inputIndex, int $streamId, ICodec.ID $codecId, int $width, int $height );

	void encodeAudio( int $streamIndex, IAudioSamples $samples );

	void encodeAudio( int $streamIndex, short[] $samples, long $timeStamp, TimeUnit $timeUnit );

	void encodeVideo( int $streamIndex, IVideoPicture $picture );

	void encodeVideo( int $streamIndex, BufferedImage $image, long $timeStamp, TimeUnit $timeUnit );

	IContainer getContainer();

	void open();

	void close();

	void setForceInterleave( boolean $forceInterleave );

	boolean willForceInterleave();

	boolean willMaskLateStreamExceptions();

	boolean addListener( IMediaListener $listener );

	boolean removeListener( IMediaListener $listener );

	Collection<IMediaListener> getListeners();

	IPixelFormat.Type getDefaultPixelType();

	IAudioSamples.Format getDefaultSampleFormat();

	IRational getDefaultTimebase();
}
