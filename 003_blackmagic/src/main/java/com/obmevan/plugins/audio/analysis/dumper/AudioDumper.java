/*
 * Opens one file in append mode at construction and appends each array passed to dump. If opening
 * fails, the stream stays null and both dump and close do nothing. Both methods synchronize on the
 * dumper, so writes from several threads neither interleave with each other nor overlap a close.
 */
package com.obmevan.plugins.audio.analysis.dumper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Appends raw audio bytes to a file. Write errors are logged, never thrown, since the dumper is
 * used from capture callbacks.
 */
public class AudioDumper {

	private static final Logger LOGGER = Logger.getLogger(AudioDumper.class.getName());

	private final File _file;
	private OutputStream _out;

	public AudioDumper(File $file) {
		_file = $file;
		try {
			_out = new FileOutputStream($file, true);
		} catch (IOException exception) {
			LOGGER.log(Level.WARNING, "Cannot open audio dump {0}: {1}", new Object[]{$file, exception.getMessage()});
		}
	}

	public synchronized void dump(byte[] $data) {
		if (_out == null) {
			return;
		}

		try {
			_out.write($data);
		} catch (IOException exception) {
			LOGGER.log(Level.WARNING, "Cannot write audio dump {0}: {1}", new Object[]{_file, exception.getMessage()});
		}
	}

	public synchronized void close() {
		if (_out == null) {
			return;
		}

		try {
			_out.close();
		} catch (IOException exception) {
			LOGGER.log(Level.WARNING, "Cannot close audio dump {0}: {1}", new Object[]{_file, exception.getMessage()});
		}
		// Nulling the stream makes any later dump or close a no-op, even when close itself failed.
		_out = null;
	}
}
