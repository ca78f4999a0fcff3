// Stand-in for Xuggler's com.xuggle.mediatool.event.ICloseCoderEvent: the event a media tool hands its listeners.
package com.xuggle.mediatool.event;

public interface ICloseCoderEvent
{
}
