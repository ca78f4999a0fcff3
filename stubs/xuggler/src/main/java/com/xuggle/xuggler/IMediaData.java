// Stand-in for Xuggler's com.xuggle.xuggler.IMediaData: the time stamp and time base shared by pictures, samples and packets.
package com.xuggle.xuggler;

import com.xuggle.ferry.RefCounted;

public abstract class IMediaData extends RefCounted
{
	private static final IRational MICROSECONDS = IRational.make( 1, 1000000 );

	protected volatile long _timeStamp = Global.NO_PTS;
	private volatile IRational _timeBase = MICROSECONDS;

	/**
	 * In units of getTimeBase(), microseconds unless set otherwise.
	 */
	public long getTimeStamp()
	{
		return _timeStamp;
	}

	public void setTimeStamp( final long $timeStamp )
	{
		_timeStamp = $timeStamp;
	}

	public long getPts()
	{
		return _timeStamp;
	}

	public IRational getTimeBase()
	{
		return _timeBase;
	}

	public void setTimeBase( final IRational $timeBase )
	{
		_timeBase = $timeBase == null ? MICROSECONDS : $timeBase;
	}
}
