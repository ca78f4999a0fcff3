// Stand-in for the capture agent host's bridge to a media processing (capture) module.
package com.obmevan.agents.bridge.model;

import java.io.File;
import java.util.Date;

/**
 * A running capture process.
 */
public interface MediaProcessingModule {

	boolean isRunning();

	long getPID();

	/**
	 * One capture into one media package folder.
	 */
	public static interface Session {

		boolean isStarted();

		boolean isStopped();

		boolean isTerminated();

		Date getStartTime();

		File getRoot();

		void stop();

		MediaProcessingModule getCaptureModule();

		/**
		 * The state a session's processing ends in.
		 */
		public static enum NodeState {
			SUCCEEDED
		}
	}
}
