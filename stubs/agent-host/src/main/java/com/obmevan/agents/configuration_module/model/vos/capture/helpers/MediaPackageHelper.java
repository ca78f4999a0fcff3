// Stand-in for the capture agent host's media package helper.
package com.obmevan.agents.configuration_module.model.vos.capture.helpers;

import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.share.processor.Processor;
import com.google.common.base.Optional;

public class MediaPackageHelper {

	private final MediaPackage _mediaPackage;

	/**
	 * @param $mediaPackage may be null or MediaPackage.Option.INVALID
	 */
	public MediaPackageHelper(MediaPackage $mediaPackage) {
		_mediaPackage = $mediaPackage;
	}

	/**
	 * Why the package failed: the error of its first failed output; absent when none failed or there is no package.
	 */
	public Optional<String> getFailureReason() {
		if (_mediaPackage == null || _mediaPackage instanceof MediaPackage.Option) {
			return Optional.absent();
		}
		for (com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output output : _mediaPackage.getOutputs().values()) {
			if (output.getStatus().isPresent() && output.getStatus().get().getType() == Processor.STATUS.TYPE.FAILED) {
				final Processor.STATUS status = output.getStatus().get();
				return Optional.of(status.hasException() ? String.valueOf(status.getException().getMessage()) : "Output " + output.getEntry() + " failed");
			}
		}
		return Optional.absent();
	}
}
