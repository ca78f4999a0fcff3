/*
 * Finds each installed audio codec whose description mentions aac and checks that it can encode
 * audio. Each one is opened as a mono, 44100 Hz, 16-bit encoder in experimental compliance mode,
 * then fed 100 silent frames through encode. The packets produced are thrown away. The coder is
 * always closed and deleted afterwards, and a failure only prints a stack trace before the scan
 * moves on to the next codec.
 */
package com.obmevan.encode.media.xuggler.writer;

import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class App {

	public static void main(final String[] $args) {
	    
        /*
         * Make sure that each installed aac audio encoder can actually encode audio.
         */

        Set<ICodec> aacCodecs = new HashSet<>();
        ICodec[] codecs = ICodec.getInstalledCodecs();
        for (ICodec codec : codecs) {
            String codecString = codec.toString();

            // The string checks run first, so add only runs for aac audio codecs, and it returns
            // false for a codec the set already holds, which skips that codec.
            if (codecString.contains("CODEC_TYPE_AUDIO") && codecString.contains("aac") && aacCodecs.add(codec)) {
                System.err.println("Installed codec: " + codec);
                IStreamCoder coder = null;
                try {
                    coder = IStreamCoder.make(IStreamCoder.Direction.ENCODING, codec);

                    coder.setChannels(1);
                    coder.setSampleRate(44100);
                    coder.setSampleFormat(IAudioSamples.Format.FMT_S16);

                    // A negative return is treated as failure; the thrown exception is caught
                    // below and printed, and finally still releases the coder.
                    int retval = coder.setStandardsCompliance(IStreamCoder.CodecStandardsCompliance.COMPLIANCE_EXPERIMENTAL);

                    if (retval < 0) {
                        throw new RuntimeException("Could not set compliance mode to experimental");
                    }

                    retval = coder.open(null, null);

                    if (retval < 0) {
                        throw new RuntimeException("Could not open coder");
                    }

                    System.err.println("Coder details: " + coder);
                    
                    // Encodes 100 silent frames. Each frame's samples are deleted once its
                    // encode ends.
                    int numbFrame = 100;
                    // Post-decrement makes this run exactly 100 times, for numbFrame values 100
                    // down to 1.
                    while (numbFrame-- > 0) {
                        encode(coder, makeEmptySamples(coder.getChannels(), coder.getSampleRate()), true);
                    }

                }    catch (Exception $ex) {
                    $ex.printStackTrace();
                } finally {
                    // coder stays null only if make threw, so there is nothing to release; close
                    // is called before delete.
                    if (coder != null) {
                        coder.close();
                        coder.delete();
                    }
                }
                System.err.println("");
            }
        }
	}
	
    /**
     * Generates an empty audio frame.
     * @param $numbChannels 
     * @param $sampleRate 
     * @return The generated {@link IAudioSamples}
     */
    private static IAudioSamples makeEmptySamples(final int $numbChannels, final int $sampleRate) {
        // Every frame gets a fresh timestamp from System.nanoTime converted to microseconds, so
        // consecutive frames carry increasing times.
        final long timestampInMicros = TimeUnit.MICROSECONDS.convert(System.nanoTime(), TimeUnit.NANOSECONDS);
        final int bytesPerSample = 2; // (16/8) == 2 bytes per sample
        final int bitsPerSample = 16; // 16 bit pcm audio
        final int numbSamples = 1024; // samples per frame
        // For 1 channel at 44100 Hz this is 1 * 44100 * 2 * 1024 = 90,316,800 zero bytes, although
        // only 1024 samples are marked complete below.
        final int bufferSize = ($numbChannels * $sampleRate * bytesPerSample * numbSamples);
        final byte[] byteBuffer = new byte[bufferSize];
        final int dataLength = byteBuffer.length;
        final IBuffer buffer = IBuffer.make(null, byteBuffer, 0, dataLength);
        final IAudioSamples emptySamples = IAudioSamples.make(buffer, $numbChannels, IAudioSamples.Format.FMT_S16);
        buffer.delete();// should allow java VM to deallocate immediately
        // Marking 1024 samples complete is what makes getNumSamples in encode return 1024.
        emptySamples.setComplete(true,
                                 numbSamples,
                                 $sampleRate,
                                 $numbChannels,
                                 emptySamples.getFormat(),
                                 timestampInMicros);
        return emptySamples;
    }
    
    
    /**
     * Encodes samples, discarding the resulting packets.
     * 
     * @param $deleteOnCompletion Also deletes the {@link IAudioSamples} instance if true
     */
    private static boolean encode(final IStreamCoder $coder, final IAudioSamples $samples, final boolean $deleteOnCompletion) {
        final long numberOfSamples = $samples.getNumSamples();
        int consumed = 0;

        // encodeAudio returns how many samples it consumed starting at the offset, so the loop
        // advances through the frame until all numberOfSamples are used.
        while (consumed < numberOfSamples) {
            IPacket pkt = IPacket.make();
            try {
                int result = $coder.encodeAudio(pkt, $samples, consumed);
                if (result < 0) {
                    System.err.println("Failed to encode audio packet. Dropping it...");
                    if ($deleteOnCompletion) $samples.delete();
                    return false;
                }
                consumed += result;
            } finally {
                // Each packet is deleted in finally, even on the early failure return, since its
                // contents are never used.
                if (pkt != null) {
                    pkt.delete();
                }
            }
        }
        // Samples are deleted here after a full encode; a failed encode deletes them before
        // returning.
        if ($deleteOnCompletion) $samples.delete();
        return true;
    }
}
