package com.obmevan.cattura_commons.vos.data_structures;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Data shared by several users that is released once the last of them lets go.
 */
public interface RefCounted
{
	/**
	 * Starts with one reference (its creator's); the decrement that reaches zero calls
	 * onNoReferences once with the data.
	 */
	public static abstract class Atomic<T>
	{
		private final AtomicInteger _refs = new AtomicInteger(1);
		private final AtomicBoolean _released = new AtomicBoolean(false);
		private final T _data;

		public Atomic(final T $data)
		{
			_data = $data;
		}

		public int increment()
		{
			return _refs.incrementAndGet();
		}

		public int decrement()
		{
			final int refs = _refs.decrementAndGet();
			if (refs <= 0 && _released.compareAndSet(false, true)) {
				onNoReferences(_data);
			}
			return refs;
		}

		public int numbRefs()
		{
			return _refs.get();
		}

		public abstract void onNoReferences(T $data);
	}
}
