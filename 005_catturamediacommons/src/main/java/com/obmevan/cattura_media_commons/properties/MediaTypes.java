/*
 * Groups five nested enums naming media kinds for decoders, encoders, publishing, packets and
 * devices. Every enum has AUDIO, VIDEO and NULL; only Decoder, Encoder and Publish add
 * AUDIO_VIDEO.
 */
package com.obmevan.cattura_media_commons.properties;

import java.io.Serializable;

public final class MediaTypes implements Serializable
{
    /**
     * Defines media types.
     */
    public static enum Decoder
    {
        AUDIO,
        VIDEO,
        AUDIO_VIDEO,
        NULL;
    }

    public static enum Encoder
    {
        AUDIO,
        VIDEO,
        AUDIO_VIDEO,
        NULL;
    }

    public static enum Publish
    {
        AUDIO,
        VIDEO,
        AUDIO_VIDEO,
        NULL;
    }

    public static enum Packet
    {
        AUDIO,
        VIDEO,
        NULL;
    }

    public static enum Device
    {
        AUDIO,
        VIDEO,
        NULL;
    }
}
