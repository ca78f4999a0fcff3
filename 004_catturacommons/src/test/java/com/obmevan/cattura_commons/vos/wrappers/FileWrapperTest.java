package com.obmevan.cattura_commons.vos.wrappers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
	void writesReadsAndRunsFiles() {
		final FileWrapper notes = new FileWrapper(dir).getChild("notes.txt");
		notes.write("one\ntwo");
		assertEquals("one\ntwo", new FileWrapper(dir.getPath(), null, "notes.txt").read());
		assertArrayEquals(new String[] {"one", "two"}, notes.readLines());
		assertEquals("txt", notes.extension());
		assertEquals("text/plain", notes.type());

		final FileWrapper script = new FileWrapper(dir, "greet.sh");
		script.write("#!/bin/sh\necho hello $1\n");
		assertTrue(script.setExecutable(true));
		assertEquals("hello there", script.run("there"));
	}

	@Test
	void missingFilesFailWithTheirPath() {
		final FileWrapper missing = new FileWrapper(dir, "absent.txt");
		final IllegalStateException ex = assertThrows(IllegalStateException.class, missing::read);
		assertTrue(ex.getCause() instanceof FileNotFoundException);
		assertEquals(missing.getAbsolutePath(), ex.getCause().getMessage());
		assertThrows(IllegalStateException.class, missing::readBytes);
	}
}
