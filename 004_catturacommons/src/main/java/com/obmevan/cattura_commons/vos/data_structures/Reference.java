package com.obmevan.cattura_commons.vos.data_structures;

/**
 * Holders of one value that can be swapped while others keep using the holder.
 */
public interface Reference
{
	public static interface Delegate
	{
		/**
		 * A reference that stands in for the value it holds and falls back to an option (a no-op
		 * value) when it holds nothing. Its constructor does not call getOption(): subclass fields
		 * are not set up at that point.
		 */
		public static abstract class Default<V>
		{
			private volatile V _value;

			/**
			 * The held value, or the option when none is held.
			 */
			public V get()
			{
				final V value = _value;
				return value != null ? value : getOption();
			}

			/**
			 * Holds $value from now on; null falls back to the option.
			 */
			public void update(final V $value)
			{
				_value = $value;
			}

			public abstract V getOption();

			/**
			 * Drops the held value, so get() returns the option.
			 */
			public void clear()
			{
				_value = null;
			}
		}
	}
}
