/*
 * Defines a source that hands out a value on each spawn call. Option is a fixed source that
 * returns the value it was built with, or null when built with no argument.
 */
package com.obmevan.cattura_commons.interfaces;

public interface Generator<DATA> {
	
	public DATA spawn();
	
	public static final class Option<DATA> implements Generator<DATA> {
		
		private final DATA _data;
		
		// ===| CONSTRUCTORS |=====================================================================================================
		
		public Option() {
			this(null);
		}
		
		public Option(final DATA $data) {
			this._data = $data;
		}
		
		// ===| METHODS: PUBLIC |==================================================================================================
		
		@Override
		public final DATA spawn() {
			// Returns the same stored reference on every call, so callers share one object.
			return this._data;
		}
		
	}
	
	
}
