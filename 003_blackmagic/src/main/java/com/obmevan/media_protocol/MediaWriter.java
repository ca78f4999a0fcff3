package com.obmevan.media_protocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes frames to a stream in the given protocol, each one flushed as soon as it is written.
 */
public class MediaWriter {

	private final OutputStream _out;
	private final MediaProtocol _protocol;

	public MediaWriter(OutputStream $out, MediaProtocol $protocol) {
		_out = $out;
		_protocol = $protocol;
	}

	public void write(MediaProtocol.Frame $frame) throws IOException {
		_protocol.serialize($frame, _out);
		_out.flush();
	}
}
