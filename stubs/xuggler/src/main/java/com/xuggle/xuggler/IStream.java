// Stand-in for Xuggler's com.xuggle.xuggler.IStream: one stream (AVStream) of a container with its coder.
package com.xuggle.xuggler;

import org.bytedeco.ffmpeg.avformat.AVStream;

public final class IStream
{
	private final AVStream _stream;
	private final IStreamCoder _coder;

	IStream( final AVStream $stream, final IStreamCoder $coder )
	{
		_stream = $stream;
		_coder = $coder;
	}

	public IStreamCoder getStreamCoder()
	{
		return _coder;
	}

	public int getIndex()
	{
		return _stream.index();
	}

	public AVStream getAVStream()
	{
		return _stream;
	}
}
