/*
 * Turns raw media into IPackets through an IStreamCoder and reports each outcome as a Tuple.Maybe:
 * FALSE when nothing could be encoded, MAYBE when encoding stopped early or produced nothing
 * writable, TRUE on success. The short[] audio path wraps the interleaved samples in a new
 * IAudioSamples frame, stamps it with a microsecond timestamp and hands it to the IAudioSamples
 * overload, which feeds the coder in a loop until every sample is consumed. Video encoding is a
 * single encodeVideo call per picture. Each encode method's delete flag decides whether it frees
 * the input native object. The debugCoder methods render a coder's settings as text for logging.
 */
package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

@SuppressWarnings("restriction") public
class EncodingUtils {
    public static final String NAME =
        EncodingUtils.class.getSimpleName();

    public final static Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Encodes audio samples into packets.
     */
    public static final
    class Audio {
        private Audio() { /* pass */ }

        public static
        Tuple.Maybe<List<IPacket>> encode(short[] samples, IStreamCoder coder) {
            // The default timestamp is System.nanoTime(), which has an arbitrary origin, so it
            // only orders frames within this JVM. If it happens to be negative, the frame gets
            // Global.NO_PTS, because of the check below.
            return encode(samples, coder, System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        public static
        Tuple.Maybe<List<IPacket>> encode(short[] samples,
                                          IStreamCoder coder,
                                          long timestamp,
                                          TimeUnit timeUnit) {

            if (samples != null &&
                samples.length > 0) {

                // The samples are interleaved, so the per-channel count is the array length
                // divided by the channel count. For example, 2048 shorts with 2 channels gives
                // 1024 samples. Integer division drops a trailing partial frame: 2049 shorts still
                // give 1024.
                long sampleCount = samples.length / coder.getChannels();

                IAudioSamples audioFrame = IAudioSamples.make(
                    sampleCount,
                    coder.getChannels());
                // Copies the whole array, from array index 0, into the start of the new frame.
                audioFrame.put(samples, 0, 0, samples.length);

                // The timestamp is converted to microseconds, for example 2,000,000 ns becomes
                // 2000 µs. A negative timestamp or a null unit falls back to Global.NO_PTS.
                audioFrame.setComplete(true,
                    sampleCount,
                    coder.getSampleRate(),
                    coder.getChannels(),
                    coder.getSampleFormat(),
                    (timestamp >= 0 && timeUnit != null)
                    ? TimeUnit.MICROSECONDS.convert(timestamp, timeUnit)
                    : Global.NO_PTS);

                // Passes true because the frame was created here and the caller never sees it. The
                // delegate frees it once encoding ends, including after an encoder failure.
                return encode(audioFrame, coder, true);
            }

            // A null or empty array gives FALSE with an empty list rather than a null value, so
            // callers can iterate the result without a null check.
            Tuple.Maybe<List<IPacket>> retVal =
                Tuple.Maybe.TYPE.FALSE.asMaybe();

            retVal.setVal(new ArrayList<IPacket>());

            return retVal;
        }

        /**
         * The returned list is created up front, so every outcome carries a non-null list. Null or
         * empty samples give FALSE with no packets. An encoder failure gives MAYBE with the
         * packets collected so far. Full consumption gives TRUE.
         */
        public static
        Tuple.Maybe<List<IPacket>> encode(IAudioSamples samples,
                                          IStreamCoder coder,
                                          boolean deleteAudioSamples) {

            List<IPacket> encodedPackets = new ArrayList<>();

            Tuple.Maybe<List<IPacket>> retVal =
                Tuple.Maybe.TYPE.FALSE.asMaybe();

            retVal.setVal(encodedPackets);

            if (samples != null && samples.getNumSamples() > 0) {
                // We got sound data!!
                long numberOfSamples = samples.getNumSamples();
                int consumed         = 0;

                // encodeAudio reports how many samples it took from the given offset, which can be
                // fewer than remain. Each pass restarts at the running offset until the whole
                // frame has been fed.
                while (consumed < numberOfSamples) {
                    IPacket packet = IPacket.make();

                    int amountProcessed =
                        coder.encodeAudio(packet, samples, consumed);

                    // On empty input the samples are returned without being deleted, whatever
                    // deleteAudioSamples says.
                    if (amountProcessed < 0) {
                        LOGGER.severe("Failed to encode audio packet. Dropping it...");
                        // The failed packet is freed, but complete packets already in the list are
                        // kept and returned. The caller then owns them.
                        packet.delete();
                        if (deleteAudioSamples) {
                            samples.delete();
                        }
                        retVal.setType(Tuple.Maybe.TYPE.MAYBE);
                        return retVal;
                    }

                    consumed += amountProcessed;

                    // Check if packet is complete
                    if (packet.isComplete()) {
                        // Only complete packets are kept. An incomplete one means the coder
                        // buffered the input, so that packet holds nothing to write and is freed.
                        encodedPackets.add(packet);
                    } else {
                        packet.delete();
                    }
                }

                if (deleteAudioSamples) {
                    samples.delete();
                }

                // This is TRUE even when the list is empty, which happens when the coder buffered
                // every sample without emitting a complete packet.
                retVal.setType(Tuple.Maybe.TYPE.TRUE);
                return retVal;
            }

            return retVal;
        }

        /**
         * Returns an empty string for a null coder. Otherwise it builds one "label: value" line
         * per coder setting.
         */
        public static
        String debugCoder(final IStreamCoder coder) {
            if (coder == null) {
                return "";
            }

            return new StringBuilder("Audio Coder:\n")
                .append("Audio frame size: ").append(coder.getAudioFrameSize()).append("\n")
                .append("Bitrate: ").append(coder.getBitRate()).append("\n")
                .append("Bitrate Tolerance: ").append(coder.getBitRateTolerance()).append("\n")
                .append("Channels: ").append(coder.getChannels()).append("\n")
                .append("Codec: ").append(coder.getCodec()).append("\n")
                .append("Codec ID: ").append(coder.getCodecID()).append("\n")
                .append("Codec Tag: ").append(coder.getCodecTag()).append("\n")
                .append("Codec Tag[]: ").append(coder.getCodecTagArray()).append("\n")
                .append("Codec Type: ").append(coder.getCodecType()).append("\n")
                .append("Flags: ").append(coder.getFlags()).append("\n")
                .append("Default audio frame size: ").append(coder.getDefaultAudioFrameSize()).append("\n")
                .append("Sample format: ").append(coder.getSampleFormat()).append("\n")
                .append("Sample rate: ").append(coder.getSampleRate()).append("\n")
                .append("Next Predicted PTS: ").append(coder.getNextPredictedPts()).append("\n")
                .append("Num Dropped Frames: ").append(coder.getNumDroppedFrames()).append("\n")
                .append("Properties: ").append(
                    Collections2.transform(coder.getPropertyNames(),
                        new Function<String, String>() {
                            @Override
                            public String apply(String key) {
                                // Each property name is paired with its string value as key=value.
                                // The transformed view is turned into text once, when it is
                                // appended.
                                return key + "=" + coder.getPropertyAsString(
                                    key);
                            }
                        }))
                .toString();
        }
    }

    /**
     * Encodes a video packet from a raw picture.
     */
    public static final
    class Video {
        private Video() { /* pass */ }

        /**
         * The picture is validated first. After that the packet is always attached to the result,
         * so the caller owns and must free it on every outcome past validation.
         */
        public static
        Tuple.Maybe<IPacket> encode(IVideoPicture picture,
                                    IStreamCoder coder,
                                    boolean deletePicture) {

            // An invalid picture returns FALSE with a message before the try block. In that case
            // the picture is not deleted, even when deletePicture is true.
            if (!MediaDataUtils.VideoPicture.Validate.isValid(new IVideoPicture[]{picture})) {
                final String msg =
                    "Picture is null. Cannot encode it. Returning...";
                return Tuple.Maybe.TYPE.FALSE.asMaybe(msg);
            }

            // Quality is forced to 0 on every picture before encoding, overriding any value the
            // caller set.
            picture.setQuality(0);

            IPacket packet = IPacket.make();

            Tuple.Maybe<IPacket> retVal =
                Tuple.Maybe.TYPE.FALSE.asMaybe();

            retVal.setVal(packet);

            // The finally block frees the picture, when asked, on every path past validation,
            // including an exception thrown by the coder.
            try {
                int returnCode =
                    coder.encodeVideo(packet, picture, 0);

                if (returnCode < 0) {
                    final String msg =
                        "Failed to encode IVideoPicture into packet. Dropping it...";

                    LOGGER.fine(msg);

                    // A negative return code gives FALSE with the unwritten packet attached and no
                    // message set.
                    return retVal;
                }

                // An incomplete packet means the coder has buffered the picture and has nothing
                // ready to write yet.
                if (!packet.isComplete()) {
                    final String msg =
                        "Video packet was not complete; could not write it.";

                    LOGGER.fine(msg);

                    retVal.setType(Tuple.Maybe.TYPE.MAYBE);
                    retVal.setMessage(msg);

                    return retVal;
                }

                retVal.setType(Tuple.Maybe.TYPE.TRUE);
            }
            finally {
                if (deletePicture) {
                    picture.delete();
                }
            }

            return retVal;
        }

        public static
        String debugCoder(final IStreamCoder coder) {
            if (coder == null) {
                return "";
            }

            return new StringBuilder("Video Coder:\n")
                .append("Size: ").append(coder.getWidth()).append("x").append(coder.getHeight()).append("\n")
                .append("Automatically Stamp Packets For Stream: ").append(coder.getAutomaticallyStampPacketsForStream()).append("\n")
                .append("Bitrate: ").append(coder.getBitRate()).append("\n")
                .append("Bitrate Tolerance: ").append(coder.getBitRateTolerance()).append("\n")
                .append("Codec: ").append(coder.getCodec()).append("\n")
                .append("Codec ID: ").append(coder.getCodecID()).append("\n")
                .append("Codec Tag: ").append(coder.getCodecTag()).append("\n")
                .append("Codec Type: ").append(coder.getCodecType()).append("\n")
                .append("Direction: ").append(coder.getDirection()).append("\n")
                .append("Flags: ").append(coder.getFlags()).append("\n")
                .append("Framerate: ").append(coder.getFrameRate()).append("\n")
                .append("Quality: ").append(coder.getGlobalQuality()).append("\n")
                .append("Next Predicted PTS: ").append(coder.getNextPredictedPts()).append("\n")
                .append("Num Dropped Frames: ").append(coder.getNumDroppedFrames()).append("\n")
                .append("Num Pictures In GOP: ").append(coder.getNumPicturesInGroupOfPictures()).append("\n")
                .append("Pixel Type: ").append(coder.getPixelType()).append("\n")
                .append("Properties: ").append(
                    Collections2.transform(coder.getPropertyNames(),
                        new Function<String, String>() {
                            @Override
                            public String apply(String key) {
                                return key + "=" + coder.getPropertyAsString(
                                    key);
                            }
                        }))
                .toString();
        }
    }

    /**
     * Null gives false, and an already complete packet gives true unchanged. Otherwise the packet
     * is marked complete at its current size, and the result is the packet's own flag afterwards.
     */
    public static
    boolean assurePacketIsComplete(IPacket packet) {
        if (packet == null) {
            return false;
        }

        if (packet.isComplete()) {
            return true;
        }

        packet.setComplete(true, packet.getSize());

        return packet.isComplete();
    }
}
