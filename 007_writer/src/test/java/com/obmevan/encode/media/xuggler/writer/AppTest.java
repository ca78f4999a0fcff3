/*
 * Runs App.main with stderr captured, then restores it in finally so later tests print normally.
 * It checks that the output names an installed aac codec and coder details, and contains no
 * exception or encoding failure.
 */
package com.obmevan.encode.media.xuggler.writer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppTest
{
	@Test
	void encodesSilentFramesWithEveryInstalledAacEncoder()
	{
		final PrintStream err = System.err;
		final ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try
		{
			App.main(new String[0]);
		}
		finally
		{
			System.setErr(err);
		}
		final String text = captured.toString();
		assertTrue(text.contains("Installed codec:") && text.contains("aac"), text);
		assertTrue(text.contains("Coder details:"), text);
		assertFalse(text.contains("Exception") || text.contains("Failed to encode"), text);
	}
}
