// Stand-in for Xuggler's com.xuggle.mediatool.event.IWritePacketEvent: the event a media tool hands its listeners.
package com.xuggle.mediatool.event;

public interface IWritePacketEvent
{
}
