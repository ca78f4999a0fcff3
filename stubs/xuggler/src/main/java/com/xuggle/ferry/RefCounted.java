// Stand-in for Xuggler's com.xuggle.ferry.RefCounted: the base of every object the caller releases with delete().
package com.xuggle.ferry;

/**
 * Objects that hold data or native FFmpeg resources. The plain Java holders keep their data on the
 * Java heap, so delete() only drops what a subclass holds natively.
 */
public abstract class RefCounted
{
	/**
	 * Releases what this reference holds. Safe to call more than once.
	 */
	public void delete()
	{
	}
}
