/*
 * Runs the native capture entry point for 400 ms at 720p50 over HDMI while catching standard
 * output, then checks the run's timing, the frame lines it printed and the size of the raw audio
 * file written during the run.
 */
package com.obmevan.plugins.capture.blackmagic.jni;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BmdNativeTest {

    // A run string captures for its length: the callback prints each frame and dumps the audio to ./raw
    @Test
    void mainCapturesForTheRunLength() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output goes to an auto-flushing stream over a byte buffer, so every frame line lands in
        // printed; the finally block puts the saved stream back even if main throws.
        System.setOut(new PrintStream(printed, true));
        long start = System.nanoTime();
        try {
            BmdNative.main(new String[] {"dispMode:DISP_MODE_HD720p50 vConn:V_CONN_HDMI length:400"});
        } finally {
            System.setOut(out);
        }
        long tookMillis = (System.nanoTime() - start) / 1000000;
        String log = printed.toString();

        assertTrue(BmdNative.isLoaded());
        assertTrue(tookMillis >= 400 && tookMillis < 10000, "took " + tookMillis + " ms");
        // Splitting yields one more piece than there are markers: "a M b M c" gives 3 pieces, so 2
        // frames.
        int videoFrames = log.split("streamType STREAM_TYPE_VIDEO").length - 1;
        // At 50 fps a frame comes every 20 ms, so 500 ms allows at most 500 / 20 + 2 = 27; 15
        // stays under the 20 frames a 400 ms run gives.
        assertTrue(videoFrames >= 15 && videoFrames <= tookMillis / 20 + 2, videoFrames + " video frames in " + tookMillis + " ms at 50 fps");
        // One and a half bytes per pixel: 1280 × 720 × 3 / 2 = 1,382,400.
        assertTrue(log.contains("data size " + 1280 * 720 * 3 / 2));
        // 48 kHz, 16 bit, 2 channels: 960 samples, 3840 bytes a frame
        assertEquals(videoFrames * 3840, new File("raw").length());
    }
}
