/*
 * Checks that the raw protocol writes each frame's payload, cut to its size, back to back with no
 * headers.
 */
package com.obmevan.media_protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class MediaProtocolTest {

	// format=raw: the payloads back to back, audio and video alike
	@Test
	void rawWritesOnlyThePayloads() throws Exception {
		MediaProtocol.Frame audio = new MediaProtocol.Frame();
		audio.setStreamType(MediaProtocol.Frame.TYPE.AUDIO);
		// only the first 4 of the 6 bytes are the payload
		audio.setData(new byte[]{1, 2, 3, 4, 5, 6});
		audio.setSize(4);
		byte[] picture = {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};
		// fromVideoData takes the size from the given length, 12, so all twelve bytes are written;
		// the timestamps and the 4 by 2 size never reach raw output.
		MediaProtocol.Frame video = MediaProtocol.Frame.fromVideoData(new WithVideoMetadata(picture, picture.length, 1000L, 5L,
				new Dimension(4, 2), WithVideoMetadata.PIX_FMT.YUV420p));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MediaWriter writer = new MediaWriter(out, new MediaProtocol.Raw());
		writer.write(audio);
		writer.write(video);

		// 4 bytes of audio and then 12 of video make 16 bytes; bytes 5 and 6 of the audio array
		// are dropped.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, out.toByteArray());
	}
}
