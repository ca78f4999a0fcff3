/*
 * Checks that FileWrapper writes text and reads it back, and that reading a missing file throws
 * with the file's path as the message of the cause.
 */
package com.obmevan.cattura_commons.vos.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWrapperTest {

	@TempDir
	File dir;

	@Test
	void writesAndReadsFiles() {
		new FileWrapper(new File(dir, "notes.txt")).write("one\ntwo");
		// A second wrapper on the same path reads the text back, newline included.
		assertEquals("one\ntwo", new FileWrapper(new File(dir, "notes.txt")).read());
	}

	@Test
	void missingFilesFailWithTheirPath() {
		final FileWrapper missing = new FileWrapper(dir, "absent.txt");
		// The FileNotFoundException comes wrapped as the cause of an IllegalStateException, not
		// thrown directly.
		final IllegalStateException ex = assertThrows(IllegalStateException.class, missing::read);
		assertTrue(ex.getCause() instanceof FileNotFoundException);
		assertEquals(missing.getAbsolutePath(), ex.getCause().getMessage());
	}
}
