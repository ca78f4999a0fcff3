package com.obmevan.share.utils.data_structures;

/**
 * Use for when you need to create something complex, which you will be set for the first time. Thread-safe.
 * Similar to {@link Cached} but ModifyOnce does not auto-execute and instead uses set() method.
 *
 * @param <T>
 */
public class ModifyOnce<T> {
	private final Object LOCK = new Object();
	private T _t;
	/**
	 * Only the first set() succeeds, even set(null). A value passed to the constructor does not
	 * count as a modification.
	 */
	private boolean _hasBeenModified = false;

	public ModifyOnce() { }
	public ModifyOnce(T $t) { _t = $t; }

	/**
	 * Thread-safe getter for whatever was put in.
	 *
	 * @return
	 */
	public final T get() {
		synchronized (LOCK) {
			return _t;
		}
	}

	/**
	 * Thread-safe setter for object provided it wasn't already provided. Can be used to turn this into a synchronized getter method.
	 *
	 * @param $t
	 * @return
	 */
	public final boolean set(T $t) {
		synchronized (LOCK) {
			if (_hasBeenModified) { return false; }
			_hasBeenModified = true;
			_t = $t;
			return true;
		}
	}

	public final T setAndGet(T $t) {
		// get() and set() each take the lock separately. The value before this call is returned
		// whether or not this set() succeeds.
		T val = get();
		set($t);
		return val;
	}

	public final boolean hasBeenModified() {
		synchronized (LOCK) {
			return _hasBeenModified;
		}
	}
}
