package com.obmevan.cattura_commons.vos.data_structures;

/**
 * A holder of one value that can be swapped while others keep using the holder.
 */
public interface Reference<V>
{
	public V get();

	/**
	 * A reference that stands in for the value it holds and falls back to an option (a no-op
	 * value) when it holds nothing.
	 */
	public static interface Delegate<V> extends Reference<V>
	{
		public void update(V $value);
		public V getOption();
		public void clear();

		public static abstract class Default<V> implements Reference.Delegate<V>
		{
			private volatile V _value;

			/**
			 * Holds nothing yet; getOption() is not called here, since subclass fields are not
			 * set up at this point.
			 */
			public Default() { }

			/**
			 * The held value, or the option when none is held.
			 */
			@Override
			public V get()
			{
				final V value = _value;
				return value != null ? value : getOption();
			}

			/**
			 * Holds $value from now on; null falls back to the option.
			 */
			@Override
			public void update(final V $value)
			{
				_value = $value;
			}

			@Override
			public abstract V getOption();

			/**
			 * Drops the held value, so get() returns the option.
			 */
			@Override
			public void clear()
			{
				_value = null;
			}
		}
	}
}
