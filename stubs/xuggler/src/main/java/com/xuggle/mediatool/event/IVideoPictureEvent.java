// Stand-in for Xuggler's com.xuggle.mediatool.event.IVideoPictureEvent: a decoded picture handed to a listener.
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

public interface IVideoPictureEvent
{
	IVideoPicture getMediaData();
}
