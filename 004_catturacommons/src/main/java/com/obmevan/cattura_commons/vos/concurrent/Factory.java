package com.obmevan.cattura_commons.vos.concurrent;

import com.obmevan.share.utils.validate.Validate;

/**
 * Static thread factories; the default uncaught-exception handler ends the whole process.
 */
final public class Factory {

	/**
	 * Prints the failure of a thread and exits the process
	 */
	private static final Thread.UncaughtExceptionHandler DEFAULT_EXCEPTION_HANDLER = new Thread.UncaughtExceptionHandler() {

		@Override
		public final void uncaughtException(Thread $thread, Throwable $exception) {
			System.err.println();
			System.err.println();
			System.err.println("****************************************");
			System.err.println("GlobalExceptionHandler.uncaughtException in current thread " + $thread.getName() + " with exception " + $exception.getMessage());
			$exception.printStackTrace();
			System.err.println("****************************************");
			System.err.println();
			System.err.println();

			// Any thread using the default handler terminates the JVM with status 1 on an uncaught
			// exception.
			System.exit(1);
		}
	};

	private Factory() {/* do not construct */}

	/**
	 * An interruption request for the thread to die. Its run() should honor a thread interruption request and finish normal execution to die a natural death.
	 * What quits the runner is the implementor himself
	 *
	 * @param $thread
	 * @param $time
	 */
	public static boolean safeStopThread(final Thread $thread, final long $time) {
		// A thread that is not alive, whether never started or already finished, counts as
		// stopped.
		if (!$thread.isAlive()) {
			return true;
		}

		$thread.interrupt();
		try {
			// Waits at most $time ms, and 0 waits without limit. True means the thread died in
			// that time.
			$thread.join($time);
			return !$thread.isAlive();
		}
		catch (final InterruptedException $ex) {
			// Only the calling thread being interrupted while waiting gets here; its interrupt
			// status is restored before returning.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Makes a thread
	 */
	public static Thread make() {
		return new Thread();
	}

	/**
	 * Makes a thread running the given runnable
	 */
	public static Thread make(Runnable $runnable) {
		return new Thread($runnable);
	}

	/**
	 * Makes a thread running the given runnable; the name is applied only if valid
	 */
	public static Thread make(Runnable $runnable, String $name) {
		Thread thread;

		thread = make($runnable);
		// An invalid name leaves the JVM default name.
		if (Validate.isValid($name)) {
			thread.setName($name);
		}
		return thread;
	}

	/**
	 * Makes a thread with the given handler, or the default one if invalid
	 */
	public static Thread make(Thread.UncaughtExceptionHandler $handler) {
		final Thread thread;
		{
			thread = new Thread();
			thread.setUncaughtExceptionHandler(Validate.assureValid($handler, DEFAULT_EXCEPTION_HANDLER));
		}

		return thread;
	}

	/**
	 * Makes a thread running the given runnable with the given handler, or the default one if invalid
	 */
	public static Thread make(Runnable $runnable, Thread.UncaughtExceptionHandler $handler) {
		Thread thread;

		thread = make($runnable);
		thread.setUncaughtExceptionHandler(Validate.assureValid($handler, DEFAULT_EXCEPTION_HANDLER));

		return thread;
	}

	/**
	 * Makes a thread running the given runnable, with the given name and handler
	 */
	public static Thread make(Runnable $runnable, String $name, Thread.UncaughtExceptionHandler $handler) {
		Thread thread;

		thread = make($runnable, $handler);
		if (Validate.isValid($name)) {
			thread.setName($name);
		}

		return thread;
	}
}
