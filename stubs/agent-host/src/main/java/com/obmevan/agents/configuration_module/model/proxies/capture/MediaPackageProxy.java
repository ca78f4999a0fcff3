// Stand-in for the capture agent host's media package proxy.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The media packages known to the host, by ID.
 */
public class MediaPackageProxy extends Proxy {

	public static final String NAME = MediaPackageProxy.class.getSimpleName();

	private final Map<String, MediaPackage> _mediaPackages = Maps.newConcurrentMap();

	public MediaPackageProxy() {
		super(NAME);
	}

	public void add(MediaPackage $mediaPackage) {
		_mediaPackages.put($mediaPackage.getID(), $mediaPackage);
	}

	/**
	 * @return the package, or MediaPackage.Option.INVALID when the ID is null or unknown
	 */
	public MediaPackage getMediaPackage(String $id) {
		final MediaPackage mediaPackage = $id == null ? null : _mediaPackages.get($id);
		return mediaPackage != null ? mediaPackage : MediaPackage.Option.INVALID;
	}

	/**
	 * @return the package written to the folder, or MediaPackage.Option.INVALID when none is
	 */
	public MediaPackage getMediaPackageByRoot(File $root) {
		for (MediaPackage mediaPackage : _mediaPackages.values()) {
			if (mediaPackage.getRoot().isPresent() && mediaPackage.getRoot().get().getAbsoluteFile().equals($root.getAbsoluteFile())) {
				return mediaPackage;
			}
		}
		return MediaPackage.Option.INVALID;
	}
}
