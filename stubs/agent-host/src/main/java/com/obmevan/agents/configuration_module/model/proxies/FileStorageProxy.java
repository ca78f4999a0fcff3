// Stand-in for the capture agent host's file storage proxy: files under one folder.
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.model.vos.FileStorageEntry;

import java.io.File;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class FileStorageProxy extends Proxy {

	public static final String NAME = FileStorageProxy.class.getSimpleName();

	private final File _root;

	public FileStorageProxy(File $root) {
		super(NAME);
		_root = $root;
	}

	/**
	 * @param $path a path inside the storage folder
	 * @return the entry, or null when no such file is stored
	 */
	public FileStorageEntry findEntryByPath(String $path) {
		final File file = new File(_root, $path);
		if (!file.isFile() || !file.toPath().normalize().startsWith(_root.toPath().normalize())) {
			return null;
		}
		return new FileStorageEntry(file);
	}
}
