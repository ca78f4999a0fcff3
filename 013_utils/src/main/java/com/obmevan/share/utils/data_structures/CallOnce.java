package com.obmevan.share.utils.data_structures;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public interface CallOnce<T> {
	T call();
	boolean hasBeenCalled();
	void invalidate();


	/**
	 * Variant of CallOnce that specifically wraps and executes a runnable.
	 */
	public static final class Runnables implements CallOnce<Void>, Runnable {
		private Runnable _runnable;
		private AtomicBoolean _hasBeenCalled = new AtomicBoolean(false);
		public Runnables(Runnable $runnable) {
			_runnable = $runnable;
		}

		/**
		 * Safely execute the runnable, only the first time until invalidate() is called.
		 *
		 * @return
		 */
		public Void call() {
			// The flag flips before the run. If the runnable throws, it still counts as called and
			// is not retried until invalidate(). Concurrent callers return at once without waiting
			// for the run to finish.
			if (_hasBeenCalled.compareAndSet(false, true)) {
				_runnable.run();
			}
			return null;
		}

		/**
		 * Resets the called flag so the next call() runs again.
		 */
		public void invalidate() {
			_hasBeenCalled.set(false);
		}

		/**
		 * Accessor to pre-typed field
		 * @return
		 */
		public boolean hasBeenCalled() {
			return _hasBeenCalled.get();
		}

		/**
		 * Alias for call()
		 */
		public void run() {
			call();
		}
	}

	/**
	 * Use this class when you need to run a task only once in a thread-safe fashion and return the result. Note that self-referencing
	 * two callables at each other will cause deadlocks.  Synchronized is item-specific but $t.someMethod() inside the callable can interrupt
	 * this.
	 *
	 * @param <T>
	 */
	public static final class Callables<T> implements CallOnce<T>, Callable<T> {
		private Callable<T> _callable;
		private T _result;
		private AtomicBoolean _hasBeenCalled = new AtomicBoolean(false);
		private final Object LOCK = new Object();

		public Callables(Callable<T> $t) {
			_callable = $t;
		}

		/**
		 * Safely execute the callable. Results are saved so we don't have to execute it again and can be ran like this
		 * more than once. Use invalidate() to unlock. Other methods that ask for this object will wait without blocking
		 * others.
		 *
		 * @return
		 */
		public T call() {
			synchronized (LOCK) {
				// The check runs under LOCK, so concurrent callers block until the first call
				// finishes and then get its result. If the callable throws, the flag stays true
				// and later calls return the previous _result (null the first time) without
				// retrying.
				if (!_hasBeenCalled.compareAndSet(false, true)) {
					return _result;
				}
				try {
					_result = _callable.call();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				return _result;
			}
		}

		/**
		 * Resets the called flag so the next call() runs the callable again.
		 */
		public void invalidate() {
			// Does not clear _result. The stored value is only replaced when the next call() runs
			// the callable.
			_hasBeenCalled.set(false);
		}

		/**
		 * Accessor to pre-typed field
		 * @return
		 */
		public boolean hasBeenCalled() {
			return _hasBeenCalled.get();
		}
	}

	/**
	 * Use this class when you need a callback to be invoked only once in a thread-safe fashion.
	 *
	 * @param <T>
	 */
	public static final class Callback<T> implements CallOnce<Void>, com.obmevan.share.utils.interfaces.Callback<T> {
		private com.obmevan.share.utils.interfaces.Callback<T> _callback;
		private AtomicBoolean _hasBeenCalled = new AtomicBoolean(false);

		public Callback(com.obmevan.share.utils.interfaces.Callback<T> $callback) {
			_callback = $callback;
		}

		/**
		 * Invokes the callback with a null value, only the first time until invalidate() is called.
		 *
		 * @return
		 */
		public Void call() {
			// call() and run() deliver null with no options, and they use the same once-only flag
			// as on().
			on(null);
			return null;
		}

		/**
		 * Resets the called flag so the callback can be invoked again.
		 */
		public void invalidate() {
			_hasBeenCalled.set(false);
		}

		/**
		 * Accessor to pre-typed field
		 * @return
		 */
		public boolean hasBeenCalled() {
			return _hasBeenCalled.get();
		}

		/**
		 * Alias for call()
		 */
		public void run() {
			call();
		}

		public void on(T $t, Object... $options) {
			// Only the first on() after construction or invalidate() reaches the callback. Later
			// arguments are dropped.
			if (_hasBeenCalled.compareAndSet(false, true)) {
				_callback.on($t, $options);
			}
		}
	}
}
