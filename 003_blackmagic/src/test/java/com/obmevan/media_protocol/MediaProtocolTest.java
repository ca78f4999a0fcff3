package com.obmevan.media_protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.google.common.collect.ImmutableSet;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MediaProtocolTest {

	private static MediaProtocol.Frame audio() {
		MediaProtocol.Frame frame = new MediaProtocol.Frame();
		frame.setStreamType(MediaProtocol.Frame.TYPE.AUDIO);
		// only the first 4 of the 6 bytes are the payload
		frame.setData(new byte[]{1, 2, 3, 4, 5, 6});
		frame.setSize(4);
		frame.setSysTimestampNs(42L);
		AudioFormat format = new AudioFormat(48000, 2, 16, true);
		format.isSigned(true);
		frame.setAudioFormat(format);
		return frame;
	}

	private static MediaProtocol.Frame video() {
		byte[] picture = new byte[4 * 2 * 3 / 2];
		Arrays.fill(picture, (byte) 7);
		return MediaProtocol.Frame.fromVideoData(new WithVideoMetadata(picture, picture.length, 1000L, 5L,
				new Dimension(4, 2), WithVideoMetadata.PIX_FMT.YUV420p));
	}

	@Test
	void defaultFramesAreReadBackInOrderThenEndOfStream() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MediaWriter writer = new MediaWriter(out, new MediaProtocol.Default());
		writer.write(audio());
		writer.write(video());

		MediaReader reader = new MediaReader(new ByteArrayInputStream(out.toByteArray()));

		MediaProtocol.Frame a = reader.read();
		assertEquals(MediaProtocol.Frame.TYPE.AUDIO, a.getStreamType());
		assertArrayEquals(new byte[]{1, 2, 3, 4}, a.getData());
		assertEquals(42L, a.getSysTimestampNs());
		AudioFormat expected = audio().getAudioFormat();
		assertEquals(expected.asAudioFormat().toString(), a.getAudioFormat().asAudioFormat().toString());

		MediaProtocol.Frame v = reader.read();
		assertEquals(MediaProtocol.Frame.TYPE.VIDEO, v.getStreamType());
		assertEquals(12, v.getSize());
		assertArrayEquals(video().getData(), v.getData());
		assertEquals(1000L, v.getElapsedTimestampNs());
		assertEquals(5L, v.getSysTimestampNs());
		assertEquals(4, v.getVideoFormat().getWidth());
		assertEquals(2, v.getVideoFormat().getHeight());
		assertEquals(ImmutableSet.of("YUV420p"), v.getVideoFormat().getColorspaces());

		assertThrows(EOFException.class, reader::read);
	}

	@Test
	void truncatedOrForeignStreamsAreRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MediaProtocol.Default().serialize(video(), out);
		byte[] cut = Arrays.copyOf(out.toByteArray(), out.size() - 1);

		assertThrows(EOFException.class, () -> new MediaReader(new ByteArrayInputStream(cut)).read());
		assertThrows(java.io.IOException.class, () -> new MediaReader(new ByteArrayInputStream(new byte[]{9, 0, 0})).read());
	}

	@Test
	void rawWritesOnlyThePayloads() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MediaWriter writer = new MediaWriter(out, new MediaProtocol.Raw());
		writer.write(audio());
		writer.write(video());

		byte[] expected = new byte[4 + 12];
		System.arraycopy(new byte[]{1, 2, 3, 4}, 0, expected, 0, 4);
		Arrays.fill(expected, 4, 16, (byte) 7);
		assertArrayEquals(expected, out.toByteArray());
	}
}
