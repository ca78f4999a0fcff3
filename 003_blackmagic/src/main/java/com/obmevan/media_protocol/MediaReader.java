package com.obmevan.media_protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the frames that a {@link MediaWriter} wrote with the default protocol.
 */
public class MediaReader {

	private final InputStream _in;
	private final MediaProtocol _protocol = new MediaProtocol.Default();

	public MediaReader(InputStream $in) {
		_in = $in;
	}

	/**
	 * @throws java.io.EOFException at the end of the stream; never returns null
	 */
	public MediaProtocol.Frame read() throws IOException {
		return _protocol.deserialize(_in);
	}
}
