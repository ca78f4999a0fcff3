/*
 * Checks MediaData's audio arithmetic and type tests, then the in-place byte-pair swap of chunks
 * and the re-chunking of a bounded short buffer, each against values worked out by hand.
 */
package com.obmevan.share.media.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class MediaDataTest {

	/**
	 * 44.1 kHz, 16-bit, stereo, signed, little-endian: 44100 × 2 × 2 = 176,400 bytes a second.
	 */
	private static final AudioFormat CD = new AudioFormat(44100f, 16, 2, true, false);

	@Test
	void audioMathConvertsBytesToTimeAndFrames() {
		// 176,400 bytes is exactly one second of this format, so 1,000,000,000 ns.
		assertEquals(1_000_000_000L, MediaData.Utils.Audio.bytesToNs(176400, CD));
		// Both expected counts match division rounded down: 10 / (2 × 2) = 2.5 gives 2, and 7 / 2
		// = 3.5 gives 3.
		assertEquals(2, MediaData.Utils.Audio.numbFrames(10, 2, 2));
		assertEquals(3, MediaData.Utils.Audio.numbSamples(7, 2));
		AudioFormat copy = MediaData.Utils.Audio.copy(CD);
		assertTrue(copy.matches(CD));
		// CD is little-endian, so the swapped format must report big-endian.
		assertTrue(MediaData.Utils.Audio.swapEndianness(CD).isBigEndian());
	}

	@Test
	void typesClassifyAudioVideoAndEncoded() {
		assertTrue(MediaData.TYPE.isAudioFrame(MediaData.TYPE.AUDIO_SHORT_ARRAY));
		assertTrue(MediaData.TYPE.isAudio(MediaData.TYPE.ENCODED_AUDIO_PACKET));
		// An encoded audio packet counts as audio but not as a decoded audio frame.
		assertFalse(MediaData.TYPE.isAudioFrame(MediaData.TYPE.ENCODED_AUDIO_PACKET));
		assertTrue(MediaData.TYPE.isVideo(MediaData.TYPE.BUFFERED_IMAGE));
		assertTrue(MediaData.TYPE.isEncodedData(MediaData.TYPE.ENCODED_VIDEO_PACKET));
	}

	@Test
	void chunksSwapEndiannessInPlace() {
		byte[] data = {1, 2, 3, 4};
		PrimitiveStruct.Chunk.ByteArr.WithEndian chunk = new PrimitiveStruct.Chunk.ByteArr.WithEndian(data, 4, 0L, false);
		// Each byte pair is swapped, so {1, 2, 3, 4} becomes {2, 1, 4, 3}, and the chunk's flag
		// flips to big-endian.
		assertTrue(chunk.swapEndianness());
		assertArrayEquals(new byte[] {2, 1, 4, 3}, data);
		assertTrue(chunk.isBigEndian);
		assertFalse(new PrimitiveStruct.Chunk.ByteArr.WithEndian(null, 0, 0L, false).swapEndianness());

		byte[] audio = {1, 2, 3, 4};
		PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata withFmt = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(audio, 4, 0L, CD);
		assertTrue(withFmt.swapEndianness());
		assertArrayEquals(new byte[] {2, 1, 4, 3}, audio);
		assertTrue(withFmt.fmt.isBigEndian());
		// Built without an audio format, the chunk's swap returns false.
		assertFalse(new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(audio, 4, 0L).swapEndianness());
	}

	@Test
	void boundedBufferRechunksIntoFixedSizes() {
		PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr buffer = new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ShortArr(4);
		// Three samples are fewer than the chunk size of 4, so nothing comes out yet.
		assertTrue(buffer.put(new short[] {1, 2, 3}).isEmpty());
		// 3 held plus 7 new is 10 samples: two full chunks of 4, leaving 9 and 10 behind, hence
		// outPosition 2.
		List<short[]> out = buffer.put(new short[] {4, 5, 6, 7, 8, 9, 10});
		assertEquals(2, out.size());
		assertArrayEquals(new short[] {1, 2, 3, 4}, out.get(0));
		assertArrayEquals(new short[] {5, 6, 7, 8}, out.get(1));
		// Each chunk is its own array, not a reused buffer.
		assertNotSame(out.get(0), out.get(1));
		assertEquals(2, buffer.outPosition());
	}
}
