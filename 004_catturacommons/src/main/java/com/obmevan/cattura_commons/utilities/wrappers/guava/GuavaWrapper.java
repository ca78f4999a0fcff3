package com.obmevan.cattura_commons.utilities.wrappers.guava;

import java.util.logging.Logger;

/**
 * A wrapper for any other guava/utils objects that may need it
 */
public class GuavaWrapper {

	public static final String NAME = GuavaWrapper.class.getName();
	private static final Logger LOGGER = Logger.getLogger(NAME);

	public static final class Monitor {

		private Monitor() {}

		/**
		 * We want to make sure we release the {@link com.google.common.util.concurrent.Monitor} in the same
		 * thread which we acquire the lock. From the {@link com.google.common.util.concurrent.Monitor}:
		 * "it is important that the comparison operation be well-behaved; otherwise the Monitor may become "wedged". This means that it must not modify
		 * the state of the monitor's controlled object and it must not call any other Monitor methods."
		 *
		 * Therefore, we cannot have the entering stuff in the <i>$condition</i> of this nor anywhere else outside hereof
		 */
		public static boolean hasRequestedCondition(boolean $willBlock, com.google.common.util.concurrent.Monitor $monitor, boolean $condition) {

			// With no blocking or no monitor, the condition is returned without touching any lock.
			if (!$willBlock || $monitor == null) {
				return $condition;
			}

			// $condition is already evaluated by the caller. Entering only waits until the monitor
			// is free, and the finally block releases it on the same thread.
			try {
				$monitor.enter();
				return $condition;
			}
			finally {
				$monitor.leave();
			}
		}
	}
}
