/*
 * Checks that the video dimension and audio format value objects clamp values into their bounds,
 * report whether a setter changed anything, and turn back into AWT and javax.sound types.
 */
package com.obmevan.cattura_media_commons.vos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_media_commons.vos.audio.BaseAudioFormatVO;
import com.obmevan.cattura_media_commons.vos.video.BaseVideoDimensionVO;

import java.awt.Dimension;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class FormatVOTest {

	@Test
	void videoDimensionsStayWithinBounds() {
		final BaseVideoDimensionVO dimension = new BaseVideoDimensionVO(100, 5000);
		// Width 100 is raised to 320 and height 5000 is lowered to 2048.
		assertEquals(new Dimension(320, 2048), dimension.getDimensions());
		assertTrue(dimension.updateDimensions(1280, 720));
		// Setting the same size again returns false, since nothing changed.
		assertFalse(dimension.updateDimensions(1280, 720));
		// 9999 is clamped to 2560, and the call still counts as a change.
		assertTrue(dimension.setWidth(9999));
		assertEquals(2560, dimension.getWidth());
		assertEquals(new BaseVideoDimensionVO(2560, 720), dimension);
	}

	@Test
	void audioFormatsAreClampedAndConverted() {
		// The 96000 Hz, six-channel source is clamped to 48000 Hz and 2 channels.
		final BaseAudioFormatVO format = new BaseAudioFormatVO(new AudioFormat(96000f, 16, 6, true, true));
		assertEquals(48000, format.getSampleRate());
		assertEquals(2, format.getChannels());
		assertTrue(format.isSigned());
		assertTrue(format.setSampleRate(44100));
		// The rebuilt AudioFormat takes the new rate and the clamped channel count, and keeps
		// 16-bit big-endian samples.
		final AudioFormat javaFormat = format.getAudioFormat();
		assertEquals(44100f, javaFormat.getSampleRate());
		assertEquals(2, javaFormat.getChannels());
		assertEquals(16, javaFormat.getSampleSizeInBits());
		assertTrue(javaFormat.isBigEndian());
	}
}
