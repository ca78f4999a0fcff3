// Stand-in for Xuggler's com.xuggle.ferry.JNIMemoryManager: the replacement keeps its data on the Java heap, so there is nothing to manage.
package com.xuggle.ferry;

/**
 * Keeps the settings callers make; collection and memory logging have nothing to do.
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
