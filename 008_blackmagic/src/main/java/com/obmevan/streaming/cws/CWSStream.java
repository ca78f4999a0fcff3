package com.obmevan.streaming.cws;

import com.xuggle.xuggler.IVideoPicture;

/**
 * A named picture stream served by {@link CWSStreamServer}: between start and stop, every picture
 * transmitted goes to the viewers connected to it.
 */
public interface CWSStream {

    /**
     * Sends the picture to the stream's viewers; the picture is not kept, so the caller may delete
     * it on return.
     */
    void transmit(IVideoPicture picture);

    void start();

    void stop();
}
