// Stand-in for Xuggler's com.xuggle.mediatool.event.IAudioSamplesEvent: decoded samples handed to a listener.
package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IAudioSamples;

public interface IAudioSamplesEvent
{
	IAudioSamples getMediaData();
}
