// Stand-in for Xuggler's com.xuggle.mediatool.event.IFlushEvent: the event a media tool hands its listeners.
package com.xuggle.mediatool.event;

public interface IFlushEvent
{
}
