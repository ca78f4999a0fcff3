// Stand-in for Xuggler's com.xuggle.ferry.JNIMemoryManager: the replacement keeps pictures, samples and packets on the Java heap, and frees its native FFmpeg state itself.
package com.xuggle.ferry;

/**
 * Keeps the settings callers make. Resamplers, coders and containers free their FFmpeg state at
 * delete() or close(), and in any case through a Cleaner once the Java garbage collector finds
 * them unreachable (see RefCounted); so the collection thread, gc and memory logging have nothing
 * to do.
 */
public final class JNIMemoryManager
{
	public enum MemoryModel
	{
		JAVA_STANDARD_HEAP, NATIVE_BUFFERS
	}

	private static final JNIMemoryManager MGR = new JNIMemoryManager();
	private static volatile MemoryModel _memoryModel = MemoryModel.JAVA_STANDARD_HEAP;

	private JNIMemoryManager()
	{
	}

	public static JNIMemoryManager getMgr()
	{
		return MGR;
	}

	public static MemoryModel getMemoryModel()
	{
		return _memoryModel;
	}

	public static void setMemoryModel( final MemoryModel $model )
	{
		_memoryModel = $model;
	}

	public void startCollectionThread()
	{
	}

	public void setMemoryDebugging( final boolean $debugging )
	{
	}

	public void gc( final boolean $doSweep )
	{
	}

	public void dumpMemoryLog()
	{
	}
}
