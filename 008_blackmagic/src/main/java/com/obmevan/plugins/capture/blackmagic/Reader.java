package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.PrimitiveStruct;

import javax.sound.sampled.AudioFormat;

/**
 * Captures audio and video from one input of a card. The setters configure the next start; listeners
 * receive what arrives while the reader runs.
 */
public interface Reader {

    interface AudioListener {
        void onASamples(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata data);
    }

    interface VideoListener {
        void onVPic(PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata data);
    }

    void start();

    void stop();

    boolean isRunning();

    Reader setVideoInput(BlackMagic.VideoInput input);

    Reader setAudioConnector(BmdNative.EAudioConnector aConnector);

    Reader setAudioSampleRate(BmdNative.EAudioSampleRate aSampleRate);

    Reader setAudioSampleDepth(BmdNative.EAudioSampleType aSampleDepth);

    Reader setAudioChannelsNum(int aChannelsNum);

    Reader setDisplayMode(BmdNative.EDisplayMode displayMode);

    Reader throttleVideoIn(double targetFps);

    Reader registerAListener(AudioListener listener);

    Reader registerVListener(VideoListener listener);

    BmdNative.EPixelFormat getPixelFormat();

    BmdNative.EDisplayMode getDisplayMode();

    BmdNative.EAudioConnector getAudioConnector();

    BlackMagic.Card getCard();

    BmdNative.EVideoConnector getVideoConnector();

    AudioFormat getAFmt();

    /**
     * Size in bytes of the last audio chunk delivered, 0 before any.
     */
    int getAOutLen();
}
