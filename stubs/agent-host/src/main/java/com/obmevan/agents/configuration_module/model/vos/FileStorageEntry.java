// Stand-in for the capture agent host's stored-file entry.
package com.obmevan.agents.configuration_module.model.vos;

import java.io.File;

public class FileStorageEntry {

	private final File _file;

	public FileStorageEntry(File $file) {
		_file = $file;
	}

	public File getFile() {
		return _file;
	}
}
