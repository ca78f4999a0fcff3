// Stand-in for Xuggler's com.xuggle.ferry.RefCounted: the base of every object the caller releases with delete().
package com.xuggle.ferry;

import java.lang.ref.Cleaner;

/**
 * Objects that hold data or native FFmpeg resources. The plain Java holders keep their data on the
 * Java heap, so delete() only drops what a subclass holds natively. Callers may drop an object
 * without delete(), as Xuggler allows, so native state is also freed once its holder is unreachable.
 */
public abstract class RefCounted
{
	private static final Cleaner CLEANER = Cleaner.create();

	/**
	 * Runs $free once this object is unreachable, or at the returned handle's clean(), whichever
	 * comes first, and only once. $free must hold only native pointers, never this object.
	 */
	protected final Cleaner.Cleanable freeWhenUnreachable( final Runnable $free )
	{
		return CLEANER.register( this, $free );
	}

	/**
	 * Releases what this reference holds. Safe to call more than once.
	 */
	public void delete()
	{
	}
}
