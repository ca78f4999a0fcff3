/*
 * Writes a three-key preset file, applies it to a libx264 encoding coder through
 * Configuration.configure, and checks the split between accepted and rejected keys. Accepted keys
 * must also be set on the coder. The rejected key must keep its value, a negative error code and a
 * non-empty message.
 */
package com.obmevan.encode.media.xuggler.writer.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationTest
{
	@TempDir
	File _dir;

	@Test
	void appliesAPresetFileAndReportsAcceptedAndRejectedKeys() throws Exception
	{
		final File preset = new File(_dir, "x264.preset");
		// bf is given a non-numeric value so exactly one key is rejected.
		Files.write(preset.toPath(), "preset=ultrafast\ng=12\nbf=none-at-all\n".getBytes(StandardCharsets.UTF_8));
		final IStreamCoder coder = IStreamCoder.make(IStreamCoder.Direction.ENCODING, ICodec.findEncodingCodecByName("libx264"));

		final Configuration.PresetValidationResult result = Configuration.configure(preset, coder);

		assertEquals("ultrafast", result.getValidParameters().get("preset"));
		assertEquals("12", result.getValidParameters().get("g"));
		// Reading the property back from the coder shows the preset was applied, not only
		// validated.
		assertEquals("12", coder.getPropertyAsString("g"));
		assertEquals(1, result.getInvalidParameters().size());
		final Configuration.PresetValidationResult.InvalidValue rejected = result.getInvalidParameters().get("bf");
		assertEquals("none-at-all", rejected.getValue());
		assertTrue(rejected.getError() < 0);
		assertFalse(rejected.getErrorString().isEmpty());
	}
}
