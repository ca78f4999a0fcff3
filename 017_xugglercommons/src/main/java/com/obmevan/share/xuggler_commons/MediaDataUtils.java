package com.obmevan.share.xuggler_commons;

import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Optional;
import com.xuggle.ferry.IBuffer;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IAudioSamples.Format;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Utils to handle XugglerJAVA based objects.
 */
public final class MediaDataUtils {
    public final static String NAME = MediaDataUtils.class.getSimpleName ();
    public final static Logger LOGGER = Logger.getLogger (NAME);

    private MediaDataUtils () {}

    /**
     * Provides timestamp to use in case of not valid timestamp received.
     * It uses the current system time with NANOSECONDS as {@link java.util.concurrent.TimeUnit}.
     *
     * @param timestamp the timestamp to validate.
     * @param timeUnit  the timeUnit of the timestamp to validate.
     *
     * @return either the timestamp provided if valid or the new one, in microseconds.
     */
    public static long assureValid (long timestamp, TimeUnit timeUnit) {
        // The default here is the current nanoTime, so a timestamp that fails the check becomes
        // "now" in microseconds.
        return assureValid (timestamp, timeUnit, System.nanoTime (), TimeUnit.NANOSECONDS);
    }

    /**
     * Provides timestamp in microseconds, to use in case of not valid timestamp received.
     * It uses the current system time with NANOSECONDS as {@link java.util.concurrent.TimeUnit}.
     *
     * @param timestamp        the timestamp to validate.
     * @param timeUnit         the timeUnit of the timestamp to validate.
     * @param defaultTimestamp the default timestamp, to use in case the first isn't valid.
     * @param defaultTimeUnit  the timeUnit of the default timestamp to validate.
     *
     * @return either the timestamp in microseconds provided if valid or the new one.
     */
    public static long assureValid (long timestamp, TimeUnit timeUnit, long defaultTimestamp, TimeUnit defaultTimeUnit) {
        // Fallback order: the given timestamp, then the default, then the current System.nanoTime.
        // The result is always in microseconds. System.nanoTime has an arbitrary origin, so a time
        // taken from it marks elapsed time, not wall-clock time.
        return (Time.VO.Timestamp.isPositive (timestamp, timeUnit))
               ? TimeUnit.MICROSECONDS.convert (timestamp, timeUnit)
               : (Time.VO.Timestamp.isPositive (defaultTimestamp, defaultTimeUnit))
                 ? TimeUnit.MICROSECONDS.convert (defaultTimestamp, defaultTimeUnit)
                 : TimeUnit.MICROSECONDS.convert (System.nanoTime (), TimeUnit.NANOSECONDS);
    }

    /**
     * Contains utils for audio samples.
     */
    public static final class AudioSamples {
        private AudioSamples () {}

        /**
         * Does a deep copy of the provided {@link com.xuggle.xuggler.IAudioSamples}.
         *
         * @param src the samples to copy.
         *
         * @return the copied samples.
         */
        public static IAudioSamples copy (IAudioSamples src) {
            long numbSamples = src.getNumSamples ();
            int numbChannels = src.getChannels ();
            Format format = src.getFormat ();
            // A new native object is allocated with the same layout as src. The copy owns its own
            // data, so changing one does not change the other.
            IAudioSamples cloneSamples = IAudioSamples.make (numbSamples, numbChannels, format);
            int size = src.getSize ();
            byte[] data = new byte[size];
            src.get (0, data, 0, size);
            cloneSamples.put (data, 0, 0, size);
            // put only writes bytes. setComplete is what makes the copy usable, with the source's
            // count, rate, channels, format and pts.
            cloneSamples.setComplete (src.isComplete (), numbSamples, src.getSampleRate (), numbChannels, format, src.getPts ());
            return cloneSamples;
        }

        /**
         * Contains useful values for audio samples.
         */
        public static final class Defaults {
            private Defaults () {}
            /**
             * S16 is the format forced by the short[] factory and by Validate.assureComplete.
             */
            public static final Format FORMAT = Format.FMT_S16;
            /**
             * Returns the encoder frame size in samples ({@code nb_samples}) based on the {@link com.xuggle.xuggler.ICodec.ID} provided.
             * As the specifications say AAC must be {@code nb_samples} = {@literal 1024}, MP3 instead {@code nb_samples} = {@literal 1152}.
             *
             * @param codecID the id of the codec.
             *
             * @return either {@code 1024}, if AAC, or {@code 1152} if {@code MP3}, otherwise {@code -1}
             */
            public static int encoderFrameSizeInSamples (ICodec.ID codecID) {
                // Any codec other than AAC or MP3 gives -1, so callers must check before using
                // this as a size.
                return (codecID == ICodec.ID.CODEC_ID_AAC) ? 1024
                       : (codecID == ICodec.ID.CODEC_ID_MP3) ? 1152
                         : -1;
            }
        }

        public static final class Factory {
            private Factory () {}
            /**
             * Does a deep copy of the provided {@link com.xuggle.xuggler.IAudioSamples}.
             *
             * @param src the samples to copy.
             *
             * @return the copied samples.
             */
            public static IAudioSamples copy (IAudioSamples src) {
                // Same deep copy as AudioSamples.copy: data bytes first, then the source's
                // metadata through setComplete.
                IAudioSamples cloneSamples = IAudioSamples.make (src.getNumSamples (), src.getChannels (), src.getFormat ());
                int length = src.getSize ();
                byte[] data = new byte[length];
                src.get (0, data, 0, length);
                cloneSamples.put (data, 0, 0, length);
                cloneSamples.setComplete (src.isComplete (), src.getNumSamples (), src.getSampleRate (), src.getChannels (), src.getFormat (),
                                          src.getPts ());
                return cloneSamples;
            }

            /**
             * Creates an {@link com.xuggle.xuggler.IAudioSamples} object from a {@code byte[]}.
             *
             * @param data the data to get inserted into the {@code IAudioSamples}.
             *
             * @return the instance of the newly created {@code IAudioSamples} object.
             */
            public static IAudioSamples make (byte[] data) {
                return make (data, -1L, null);
            }

            /**
             * Creates an {@link com.xuggle.xuggler.IAudioSamples} object from a {@code byte[]}.
             *
             * @param data     the data to get inserted into the {@code IAudioSamples}.
             * @param timeUnit the timeUnit of the timestamp.
             * @param time     the timestamp.
             *
             * @return the instance of the newly created {@code IAudioSamples} object.
             */
            public static IAudioSamples make (byte[] data, long time, TimeUnit timeUnit) {
                IBuffer buffer = IBuffer.make (null, data, 0, data.length);
                IAudioSamples samples = IAudioSamples.make (buffer, MediaData.Packet.Audio.Defaults.NUMBER_OF_CHANNELS, Defaults.FORMAT);
                // One tick of this time base is one sample at the default rate.
                samples.setTimeBase (IRational.make (1, MediaData.Packet.Audio.Defaults.SAMPLE_RATE));
                // The sample count equals the sample rate, so each frame created here claims
                // exactly one second of audio.
                samples.setComplete (true, MediaData.Packet.Audio.Defaults.SAMPLE_RATE, MediaData.Packet.Audio.Defaults.SAMPLE_RATE,
                                     MediaData.Packet.Audio.Defaults.NUMBER_OF_CHANNELS, Defaults.FORMAT,
                                     MediaDataUtils.assureValid (time, timeUnit, Global.NO_PTS, Global.DEFAULT_TIME_UNIT));
                // Releases this method's handle to the buffer. The returned samples were built
                // from it before this point.
                buffer.delete ();
                return samples;
            }

            /**
             * Creates an {@link com.xuggle.xuggler.IAudioSamples} object from a {@code short[]}, with the timestamp in microseconds.
             *
             * @param samples     the data to get inserted into the {@code IAudioSamples}.
             * @param audioFormat the object identifying the audioFormat.
             * @param time        the timestamp.
             * @param timeUnit    the timeUnit of the timestamp.
             *
             * @return the instance of the newly created {@code IAudioSamples} object.
             */
            public static IAudioSamples make (short[] samples, AudioFormat audioFormat, long time, TimeUnit timeUnit) {
                // Integer division turns 16 bits into 2 bytes. A depth that isn't a multiple of 8
                // is truncated, so 12 bits become 1. The float rate is cast, so 44100.0 becomes
                // 44100.
                return make (samples, (int) audioFormat.getSampleRate (), audioFormat.getSampleSizeInBits () / 8, audioFormat.getChannels (), time,
                             timeUnit);
            }

            /**
             * Creates an {@link com.xuggle.xuggler.IAudioSamples} object from a {@code short[]}, with the timestamp in microseconds.
             *
             * @param samples           the data to get inserted into the {@code IAudioSamples}.
             * @param sampleRate        the audio sample rate.
             * @param sampleSizeInBytes the sample size in bytes.
             * @param numChannels       the number of channels.
             * @param timeUnit          the timeUnit of the timestamp.
             * @param time              the timestamp.
             *
             * @return the instance of the newly created {@code IAudioSamples} object.
             */
            public static IAudioSamples make (short[] samples, int sampleRate, int sampleSizeInBytes, int numChannels,
                                              long time, TimeUnit timeUnit) {
                int length = samples.length;
                // Each short is two bytes, so 1024 shorts are passed on as 2048 bytes.
                int numbSamples = MediaData.Utils.Audio.numbSamples (length * 2, sampleSizeInBytes);
                IAudioSamples audioFrame = IAudioSamples.make (numbSamples, numChannels);
                audioFrame.put (samples, 0, 0, length);
                // The frame is always labelled S16, matching the short[] payload, whatever
                // sampleSizeInBytes says.
                audioFrame.setComplete (true, numbSamples, sampleRate, numChannels, Defaults.FORMAT,
                                        MediaDataUtils.assureValid (time, timeUnit, Global.NO_PTS, Global.DEFAULT_TIME_UNIT));
                return audioFrame;
            }

            /**
             * Generates {@link com.obmevan.cattura_commons.interfaces.Generator} spawning objects of type {@link com.xuggle.xuggler.IAudioSamples}.
             */
            public static class Generator implements com.obmevan.cattura_commons.interfaces.Generator<IAudioSamples> {
                private final int _numbSamples;
                private final int _numbChannels;
                private final Format _format;

                /**
                 * Creates a {@link com.obmevan.cattura_commons.interfaces.Generator} of {@link com.xuggle.xuggler.IAudioSamples} objects.
                 *
                 * @param numSamples   the number of samples each {@code IAudioSamples} will get created with.
                 * @param numChannels  the number of channels each {@code IAudioSamples} will get created with.
                 * @param fmt the sample format of each {@link com.xuggle.xuggler.IAudioSamples}.
                 */
                public Generator (int numSamples, int numChannels, Format fmt) {
                    _numbSamples = numSamples;
                    _numbChannels = numChannels;
                    _format = fmt;
                }

                /**
                 * Creates new {@code IAudioSamples} objects.
                 *
                 * @return the newly created {@code IAudioSamples} instance.
                 */
                @Override
                public final IAudioSamples spawn () {
                    // Each call allocates a new native object with the layout fixed at
                    // construction. The caller owns each one.
                    return IAudioSamples.make (_numbSamples, _numbChannels, _format);
                }
            }

            /**
             * Creates a {@link Optional} object from the parameters passed to it.
             *
             * @param buf         audio buffer.
             * @param audioFormat the format.
             *
             * @return a {@code Optional} otherwise {@link Optional#absent()}.
             */
            public static Optional<IAudioSamples> make (byte[] buf, long timestampUs, boolean isPlanar, AudioFormat audioFormat) {
                int dataLen = buf.length;
                // Only 8, 16 and 32 bits are supported. For example, 24-bit audio gives absent,
                // and nothing is allocated.
                Optional<Format> fmt = toAudioFormat (audioFormat.getSampleSizeInBits (), isPlanar);
                if (!fmt.isPresent ()) return Optional.absent ();
                long numSamples = MediaData.Utils.Audio.numbFrames (dataLen, audioFormat.getSampleSizeInBits () / 8, audioFormat.getChannels ());
                IAudioSamples samples = IAudioSamples.make (numSamples, audioFormat.getChannels (), fmt.get ());
                samples.put (buf, 0, 0, dataLen);
                samples.setComplete (true, numSamples, (int) audioFormat.getSampleRate (), audioFormat.getChannels (), samples.getFormat (),
                                     timestampUs);
                return Optional.fromNullable (samples);
            }
        }

        /**
         * Performs validations on the {@link com.xuggle.xuggler.IAudioSamples} object.
         */
        public static final class Validate {
            private Validate () {}
            /**
             * Checks if the number of samples in input is valid.
             *
             * @param numSamples number of samples.
             *
             * @return true if valid, otherwise false.
             */
            public static boolean isValidNumbSamples (long numSamples) {
                return numSamples > 0;
            }

            /**
             * Checks is the sample rate in input is valid.
             *
             * @param sampleRate sample rate.
             *
             * @return true if valid, otherwise false.
             *
             * @see com.obmevan.share.media.commons.MediaData.Packet.Audio#SAMPLE_RATES
             */
            public static boolean isValidSampleRate (int sampleRate) {
                return MediaData.Packet.Audio.SAMPLE_RATES.contains (sampleRate);
            }

            /**
             * Checks is the number of channels in input is valid.
             *
             * @param numChannels number of channels.
             *
             * @return true if valid, otherwise false.
             *
             * @see com.obmevan.share.media.commons.MediaData.Packet.Audio#NUMBER_OF_CHANNELS
             */
            public static boolean isValidNumberChannels (int numChannels) {
                return MediaData.Packet.Audio.NUMBER_OF_CHANNELS.contains (numChannels);
            }

            /**
             * Checks if the {@code AudioFormat} match with the one of the provided {@code IAudioSamples.Format}
             *
             * @param audioFormat  the {@code AudioFormat} to compare.
             * @param samplesFormat the {@code IAudioSamples.Format} to match.
             *
             * @return {@code true} if both values matches, {@code false} otherwise.
             */
            public static boolean isMatch (AudioFormat audioFormat, Format samplesFormat) {
                // An unsupported format gives -1, which never equals a real sample size, so the
                // result is false.
                return toBitDepth (samplesFormat) == audioFormat.getSampleSizeInBits ();
            }

            /**
             * Checks is the {@code IAudioSamples} array is valid.
             *
             * @param samples the array to evaluate.
             *
             * @return true if valid, otherwise false.
             */
            public static boolean isValid (IAudioSamples... samples) {
                for (IAudioSamples sample : samples) {
                    // A null sample fails the check. An empty argument list passes, because the
                    // loop never runs.
                    if ((sample == null) || (!isValidSampleRate (sample.getSampleRate ())) || !isValidNumberChannels (sample.getChannels ()))
                        return false;
                }
                return true;
            }

            /**
             * Checks if the passed in samples are valid and complete or not.
             *
             * @param samples samples to check for validity and completeness.
             *
             * @return {@code true} if the samples passed in are valid and complete, {@code false} otherwise.
             */
            public static boolean isComplete (IAudioSamples... samples) {
                // Also true for an empty argument list. The null check in isValid makes isComplete
                // safe to call on each sample below.
                if (!isValid (samples)) return false;
                for (IAudioSamples sample : samples) if (!sample.isComplete ()) return false;
                return true;
            }

            /**
             * Tries to set to complete a not complete but valid samples. See {@link #assureComplete(com.xuggle.xuggler.IAudioSamples, long, java.util.concurrent.TimeUnit, long, int, int)}.
             *
             * @param samples the samples to assure complete.
             *
             * @return {@code true} if at the end of the execution the samples are complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IAudioSamples samples) {
                // -1 and null fail every check, so each field falls back to the value already in
                // samples.
                return assureComplete (samples, -1, null, -1, -1, -1);
            }

            /**
             * Tries to set to complete a not complete but valid samples, using as fallback values the parameters passed in input, if the samples object values are incomplete or invalid.
             *
             * @param samples     the samples to assure complete.
             * @param timeUnit    the timeunit of the timestamp.
             * @param timestamp   the timestamp (pts).
             * @param numSamples  the fallback number of samples.
             * @param sampleRate  the fallback sampling rate.
             * @param numChannels the fallback number of channels.
             *
             * @return {@code true} if at the end of the execution the samples are complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IAudioSamples samples, long timestamp, TimeUnit timeUnit, long numSamples,
                                                  int sampleRate, int numChannels) {
                // The caller's fallback values take priority over the sample's own values. Each
                // one is checked first, and only an invalid argument makes the method read the
                // sample's value. If both are invalid, it returns false and leaves the samples
                // unchanged.
                if (samples == null) return false;
                if (samples.isComplete ()) return true;
                if (!isValidNumbSamples (numSamples)) {
                    numSamples = samples.getNumSamples ();
                    if (!isValidNumbSamples (numSamples)) return false;
                }
                if (!isValidSampleRate (sampleRate)) {
                    sampleRate = samples.getSampleRate ();
                    if (!isValidSampleRate (sampleRate)) return false;
                }
                if (!isValidNumberChannels (numChannels)) {
                    numChannels = samples.getChannels ();
                    if (!isValidNumberChannels (numChannels)) return false;
                }
                // The timestamp is the argument if valid, else the sample's own timestamp in
                // microseconds, else now.
                timestamp = MediaDataUtils.assureValid (timestamp, timeUnit, samples.getTimeStamp (), TimeUnit.MICROSECONDS);
                // The format is always set to S16, whatever format the samples had.
                samples.setComplete (true, numSamples, sampleRate, numChannels, Defaults.FORMAT, timestamp);
                return samples.isComplete ();
            }
        }

        /**
         * Creates a {@link Optional} of the {@link com.xuggle.xuggler.IAudioSamples.Format} representing the passed in bit depths.
         *
         * @param bitDepth the bit depth of the audio.
         * @param isPlanar if true, returned audio format will be planar.
         *
         * @return {@code Optional<Format>} of a {@code Format} or absent {@code Optional} if bit depth not supported.
         */
        public static Optional<Format> toAudioFormat (int bitDepth, boolean isPlanar) {
            // Negative depths and unsupported depths both give absent, so callers only need to
            // test isPresent.
            if (bitDepth < 0) return Optional.absent ();

            switch (bitDepth) {
                // Unsigned 8-bit, matching the U8 formats. 16 and 32 bits map to signed formats.
                case 8: return Optional.fromNullable ((isPlanar) ? Format.FMT_U8P : Format.FMT_U8);
                case 16: return Optional.fromNullable ((isPlanar) ? Format.FMT_S16P : Format.FMT_S16);
                case 32: return Optional.fromNullable ((isPlanar) ? Format.FMT_S32P : Format.FMT_S32);
                default: return Optional.<Format>absent ();
            }
        }

        /**
         * Converts a {@link com.xuggle.xuggler.IAudioSamples.Format} to a bit depth.
         *
         * @param fmt the format instance.
         *
         * @return the bit depth, or {@code -1} if the format isn't supported.
         */
        public static int toBitDepth (Format fmt) {
            // fmt must not be null, since a switch on a null enum throws NullPointerException. Any
            // format outside the three depths returns -1.
            switch (fmt) {
                case FMT_S16:
                case FMT_S16P: return 16;
                case FMT_S32:
                case FMT_S32P: return 32;
                case FMT_U8:
                case FMT_U8P: return 8;
                default: return -1;
            }
        }

        /**
         * Converts a {@link com.xuggle.xuggler.IAudioSamples.Format} to a byte depth.
         *
         * @param fmt the format instance.
         *
         * @return the byte depth, or {@code -1} if the format isn't supported.
         */
        public static int toByteDepth (Format fmt) {
            int bitDepth = toBitDepth (fmt);
            // 16 gives 2, 32 gives 4 and 8 gives 1. -1 is passed through unchanged rather than
            // divided.
            return (bitDepth == -1) ? -1 : bitDepth / 8;
        }
    }

    /**
     * Video picture (image) util class.
     */
    public static final class VideoPicture {
        private VideoPicture () {}
        /**
         * The fallback pixel format used when a type is null, in Factory.make and
         * Validate.assureValid.
         */
        public static final IPixelFormat.Type DEFAULT_PIXEL_FORMAT = IPixelFormat.Type.YUV420P;
        /**
         * Video picture util class.
         */
        public static final class Util {
            /**
             * Inserts in the given canvas the provided frame at XY.
             *
             * @param canvas where insert the frame.
             * @param frame  what to insert.
             * @param x      the x offset where starting to insert the frame bytes.
             * @param y      the y offset where starting to insert the frame bytes.
             *
             * @return the canvas in input with the composition, or the canvas itself if the pixel format isn't supported.
             */
            public static IVideoPicture compose (IVideoPicture canvas, IVideoPicture frame, int x, int y) {
                // A null or invalid canvas or frame makes this return the canvas as given, which
                // may be null.
                if (!Validate.isValid (canvas, frame)) return canvas;
                // Only YUV420P and YUVA420P on both sides are composed. Any other pair returns the
                // canvas untouched. composeYUV420P writes only the first w*h*3/2 bytes, so any
                // bytes after the V plane stay as they were.
                if (((canvas.getPixelType ().equals (IPixelFormat.Type.YUV420P)) || (canvas.getPixelType ().equals (IPixelFormat.Type.YUVA420P))) &&
                    ((frame.getPixelType ().equals (IPixelFormat.Type.YUV420P)) || (frame.getPixelType ().equals (IPixelFormat.Type.YUVA420P)))) {
                    // read the bytes from both pictures
                    byte[] canvasBytes = new byte[canvas.getSize ()];
                    // The whole picture is read into Java arrays, composed there, and written back
                    // in one put.
                    canvas.get (0, canvasBytes, 0, canvas.getSize ());
                    byte[] frameBytes = new byte[frame.getSize ()];
                    frame.get (0, frameBytes, 0, frame.getSize ());
                    canvasBytes = composeYUV420P (canvasBytes, canvas.getWidth (), canvas.getHeight (), frameBytes, frame.getWidth (),
                                                  frame.getHeight (), x, y);
                    canvas.put (canvasBytes, 0, 0, canvasBytes.length);
                    // The canvas timestamp is reset to "now" in microseconds, and the timestamps
                    // of both inputs are dropped.
                    canvas.setTimeStamp (TimeUnit.MICROSECONDS.convert (System.nanoTime (), TimeUnit.NANOSECONDS));
                    return canvas;
                } else return canvas;
            }

            /**
             * Pastes a planar 4:2:0 frame into a planar 4:2:0 canvas at (x, y), in place, and
             * returns the same canvasBytes array. Both arrays hold Y (w*h), then U (w*h/4), then V
             * (w*h/4). For a 640x480 canvas, U starts at 307200 and V at 384000, and the image
             * takes 460800 bytes. The frame must lie fully inside the canvas, or System.arraycopy
             * throws ArrayIndexOutOfBoundsException. An odd x or y places the chroma at the even
             * position just below it, because of x / 2 and (y + yIndex) / 2.
             */
            public static byte[] composeYUV420P (byte[] canvasBytes, int canvasW, int canvasH, byte[] frameBytes,
                                                 int frameW, int frameH, int x, int y) {
                int canvasWxH = canvasW * canvasH;
                int canvasWD2 = canvasW / 2;
                // V plane start in the canvas: Y size plus one quarter-size U plane, so 640x480
                // gives (307200 * 5) / 4 = 384000.
                int canvasWidthxHeightM5D4AsInt = (canvasWxH * 5) / 4;
                int frameWxH = frameW * frameH;
                int frameWD2 = frameW / 2;
                int frameWidthxHeightM5D4AsInt = (frameWxH * 5) / 4;
                int xD2AsInt = x / 2;
                int uvIndex = 0;
                for (int yIndex = 0; yIndex < frameH; yIndex++) {
                    // copy the data of Y
                    System.arraycopy (frameBytes, yIndex * frameW, canvasBytes, (y + yIndex) * canvasW + (x), frameW);
                    // U and V are subsampled by two vertically: copy one of their rows every two Y rows
                    if (yIndex % 2 == 0) {
                        // U then V rows for the current pair of Y rows. Chroma is half size both
                        // ways, so uvIndex grows by 2 per copied row and (uvIndex * frameWD2) / 2
                        // equals (yIndex / 2) * frameWD2. For a 4x4 frame at yIndex 2, U is read
                        // from 16 + (2 * 2) / 2 = 18, the start of chroma row 1.
                        System.arraycopy (frameBytes, frameWxH + (uvIndex * frameWD2) / 2, canvasBytes, canvasWxH + ((y + yIndex) / 2) * canvasWD2 + xD2AsInt, frameWD2);
                        System.arraycopy (frameBytes, (frameWidthxHeightM5D4AsInt) + (uvIndex * frameWD2) / 2, canvasBytes,
                                          (canvasWidthxHeightM5D4AsInt) + ((y + yIndex) / 2) * canvasWD2 + xD2AsInt, frameWD2);
                        uvIndex += 2;
                    }
                }
                return canvasBytes;
            }

            /**
             * Returns the first byte for a Y scan line.
             *
             * @param frame the frame to parse.
             * @param scanLineIndex the index of the scan line for which to know the first byte.
             *
             * @return the index of the first byte of the scanline.
             */
            public static int getY0ForScanLine (IVideoPicture frame, int scanLineIndex) {
                // For a 640-wide frame, scan line 3 starts at byte 1920.
                return scanLineIndex * frame.getWidth ();
            }

            /**
             * Return the first byte for a U scan line.
             *
             * @param frame the frame to parse.
             * @param scanLineIndex the index of the scan line for which to know the first byte.
             *
             * @return the index of the first byte of the scanline.
             */
            public static int getU0ForScanLine (IVideoPicture frame, int scanLineIndex) {
                // For 640x480, scan line 2 gives 307200 + (2 * 640) / 4 = 307520, the start of
                // chroma row 1 in U.
                return (frame.getWidth () * frame.getHeight ()) + ((scanLineIndex * frame.getWidth ()) / 4);
            }

            /**
             * Return the first byte for a V scan line.
             *
             * @param frame the frame to parse.
             * @param scanLineIndex the index of the scan line for which to know the first byte.
             *
             * @return the index of the first byte of the scanline.
             */
            public static int getV0ForScanLine (IVideoPicture frame, int scanLineIndex) {
                // V plane start plus the same row offset: for 640x480, scan line 2 gives 384000 +
                // 320 = 384320.
                return ((frame.getWidth () * frame.getHeight () * 5) / 4) + ((scanLineIndex * frame.getWidth ()) / 4);
            }
        }

        /**
         * Factory of {@link com.xuggle.xuggler.IVideoPicture} images.
         */
        public static final class Factory {
            private Factory () {}

            /**
             * Creates a new {@code IVideoPicture}.
             *
             * @param pixelType  the pixel format.
             * @param w          the width of the canvas.
             * @param h          the height of the canvas.
             *
             * @return either an instance of the {@code IVideoPicture} just created or handles the error and returns null.
             */
            public static IVideoPicture make (IPixelFormat.Type pixelType, int w, int h) {
                // A non-positive width or height gives null, not an exception. Callers must check
                // for null.
                if ((w > 0) && (h > 0)) {
                    IVideoPicture vPic = IVideoPicture.make (Validate.assureValid (pixelType), w, h);
                    // The new picture is stamped with the current time. If it can't be completed,
                    // it is deleted here and null is returned, so callers never receive an
                    // incomplete picture.
                    if (!Validate.assureComplete (vPic, System.nanoTime (), TimeUnit.NANOSECONDS)) {
                        vPic.delete ();
                        return null;
                    }
                    return vPic;
                } else {
                    LOGGER.warning ("Can't create image less or equal to 0x0.");
                    return null;
                }
            }

            /**
             * Creates a new {@code IVideoPicture} and fill it with the content passed in as {@code byte[]}.
             *
             * @param pixelType the pixel format of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param w         the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h         the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param content   the content of the {@link com.xuggle.xuggler.IVideoPicture} itself.
             *
             * @return newly created {@link com.xuggle.xuggler.IVideoPicture}.
             */
            public static IVideoPicture make (IPixelFormat.Type pixelType, int w, int h, byte[] content) {
                // w and h must be positive. Otherwise the inner make returns null and filling it
                // throws NullPointerException.
                return make (make (pixelType, w, h), content);
            }

            /**
             * Fill the passed in {@link com.xuggle.xuggler.IVideoPicture} with the desired content.
             *
             * @param picture the instance of {@code com.xuggle.xuggler.IVideoPicture} to fill.
             * @param content the {@code byte[]} with which to fill it.
             *
             * @return the passed in {@code IVideoPicture} with the desired content.
             */
            public static IVideoPicture make (IVideoPicture picture, byte[] content) {
                picture.put (content, 0, 0, content.length);
                return picture;
            }

            /**
             * Generates an {@link IVideoPicture} filled with a particular {@link Color}.
             *
             * @param pixelType  the pixel format for the picture.
             * @param w          width of the canvas.
             * @param h          height of the canvas.
             * @param color      the color to fill the background.
             *
             * @return the {@code IVideoPicture} filled with the {@code Color} passed in.
             */
            public static Optional<IVideoPicture> makeAndFill (IPixelFormat.Type pixelType, int w, int h, Color color) {
                return fill (make (pixelType, w, h), color.getRed (), color.getGreen (), color.getBlue ());
            }

            /**
             * Generates an {@link IVideoPicture} instance, filled with the {@code r, g, b} color passed in.
             *
             * @param pixelType the pixel format of the {@code IVideoPicture}.
             * @param w         the width of the canvas.
             * @param h         the height of the canvas.
             * @param red       the red value of the color with which the background must be filled.
             * @param green     the green value of the color with which the background must be filled.
             * @param blue      the blue value of the color with which the background must be filled.
             *
             * @return an {@code IVideoPicture} instance filled with the desired background color.
             */
            public static Optional<IVideoPicture> makeAndFill (IPixelFormat.Type pixelType, int w, int h, int red, int green, int blue) {
                return fill (make (pixelType, w, h), red, green, blue);
            }

            /**
             * Fills the passed in {@code IVideoPicture} with the {@code r,g,b} color values passed in.
             *
             * @param videoPicture the {@code IVideoPicture} instance to fill.
             * @param red          the red value of the color with which the background must be filled.
             * @param green        the green value of the color with which the background must be filled.
             * @param blue         the blue value of the color with which the background must be filled.
             *
             * @return the {@code IVideoPicture} instance filled with the {@code r,g,b} color.
             */
            public static Optional<IVideoPicture> fill (IVideoPicture videoPicture, int red, int green, int blue) {
                // A null picture fails here and gives absent, so makeAndFill with a non-positive
                // size returns absent rather than throwing.
                if (!Validate.assureComplete (videoPicture)) return Optional.absent ();
                // Full-range BT.601 RGB to YCbCr. The (byte) cast keeps the unsigned bit pattern,
                // so white gives Y = 255, stored as 0xFF. Pure red (255, 0, 0) gives Y = 76, U =
                // 84 and V = 255.
                byte yColorAsByte = (byte) ((red * 0.299) + (green * 0.587) + (blue * 0.114));
                byte uColorAsByte = (byte) ((red * -0.168736) + (green * -0.331264) + (blue * 0.5) + 128);
                byte vColorAsByte = (byte) ((red * 0.5) + (green * -0.418688) + (blue * -0.081312) + 128);
                byte[] pixelBytes = new byte[videoPicture.getSize ()];
                videoPicture.get (0, pixelBytes, 0, videoPicture.getSize ());
                // Writes the planes as planar 4:2:0 whatever the pixel type says: Y over w*h
                // bytes, then U and V over w*h/4 each. For 640x480 the limits are 307200, 384000
                // and 460800. The picture buffer must hold at least maxV bytes.
                int maxY = (videoPicture.getWidth () * videoPicture.getHeight ());
                int maxU = (maxY / 4) + maxY;
                int maxV = (maxY / 4) + maxU;
                for (int y = 0; y < maxY; y++) pixelBytes[y] = yColorAsByte;
                for (int u = maxY; u < maxU; u++) pixelBytes[u] = uColorAsByte;
                for (int v = maxU; v < maxV; v++) pixelBytes[v] = vColorAsByte;
                videoPicture.put (pixelBytes, 0, 0, pixelBytes.length);
                // Runs again after put so the picture is left complete. The Optional returned
                // above is always present, because videoPicture is not null once the first check
                // passes.
                Validate.assureComplete (videoPicture);
                return Optional.fromNullable (videoPicture);
            }
        }

        /**
         * Validation class to evaluate {@link com.xuggle.xuggler.IVideoPicture} objects.
         */
        public static final class Validate {
            private Validate () {}
            /**
             * Checks if all {@link com.xuggle.xuggler.IVideoPicture} object are valid.
             *
             * @param pictures the {@code IVideoPicture}s to evaluate.
             *
             * @return {@code true} if valid, otherwise {@code false}.
             */
            public static boolean isValid (IVideoPicture... pictures) {
                // A null picture fails the check. An empty argument list passes.
                for (IVideoPicture picture : pictures)
                    if ((picture == null) || (!isValid (picture.getWidth (), picture.getHeight (), picture.getPixelType ()))) return false;
                return true;
            }

            /**
             * Checks if all the parameters passed in can make an {@link com.xuggle.xuggler.IVideoPicture} object valid.
             *
             * @param w     the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h     the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param pxFmt the pixel format of the {@link com.xuggle.xuggler.IVideoPicture}.
             *
             * @return {@code true} if valid, otherwise {@code false}.
             */
            public static boolean isValid (int w, int h, IPixelFormat.Type pxFmt) {
                // Width and height must both be strictly positive, and the pixel format must not
                // be null.
                return ((pxFmt != null) && (w > 0) && (h > 0));
            }

            /**
             * Check if all the {@link com.xuggle.xuggler.IVideoPicture} passed in are valid and complete.
             *
             * @param pictures the {@code IVideoPicture} to evaluate.
             *
             * @return {@code true} if all the {@code IVideoPicture}s are complete and valid, {@code false} otherwise.
             */
            public static boolean isComplete (IVideoPicture... pictures) {
                if (!isValid (pictures)) return false;
                for (IVideoPicture picture : pictures) if (!picture.isComplete ()) return false;
                return true;
            }

            /**
             * Check if the {@link com.xuggle.xuggler.IVideoPicture} passed in has the same size and pixel format of the other one.
             *
             * @param in the {@code IVideoPicture} to evaluate.
             * @param out the {@code IVideoPicture} to evaluate against.
             *
             * @return {@code true} if the {@code in} is the same of the {@code out}, {@code false} otherwise.
             */
            public static boolean isEqual (IVideoPicture in, IVideoPicture out) {
                return isValid (out) && isEqual (in, out.getWidth (), out.getHeight (), out.getPixelType ());
            }

            /**
             * Check if the {@link com.xuggle.xuggler.IVideoPicture} passed in has the size and pixel format passed in.
             *
             * @param in    the {@code IVideoPicture} to evaluate.
             * @param w     the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h     the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param pxFmt the pixel format of the {@link com.xuggle.xuggler.IVideoPicture}.
             *
             * @return {@code true} if the {@code in} object matches the values passed in, {@code false} otherwise.
             */
            public static boolean isEqual (IVideoPicture in, int w, int h, IPixelFormat.Type pxFmt) {
                // The pixel type is compared by identity, which works because IPixelFormat.Type is
                // an enum.
                return isValid (in) && isValid (w, h, pxFmt) && (in.getWidth () == w) && (in.getHeight () == h) && (in.getPixelType() == pxFmt);
            }

            /**
             * Assures that the value passed in is valid, otherwise provides {@link VideoPicture#DEFAULT_PIXEL_FORMAT}.
             *
             * @param toEval the {@link IPixelFormat.Type} to check for validity.
             *
             * @return either {@code toEval}, if valid or the {@link VideoPicture#DEFAULT_PIXEL_FORMAT}.
             */
            public static IPixelFormat.Type assureValid (IPixelFormat.Type toEval) {
                return assureValid (toEval, DEFAULT_PIXEL_FORMAT);
            }

            /**
             * Assures that the value passed in is valid, otherwise provides the fallback value.
             * If the fallback isn't valid, provides {@link VideoPicture#DEFAULT_PIXEL_FORMAT}.
             *
             * @param toEval the {@link IPixelFormat.Type} to check for validity.
             * @param fallback the {@link IPixelFormat.Type} to use if {@code toEval} isn't valid.
             *
             * @return either {@code toEval}, if valid. Otherwise {@code fallback} if valid, or the {@link VideoPicture#DEFAULT_PIXEL_FORMAT}
             * otherwise.
             */
            public static IPixelFormat.Type assureValid (IPixelFormat.Type toEval, IPixelFormat.Type fallback) {
                // Only null counts as invalid. Any non-null type is accepted as it is.
                return (toEval != null) ? toEval : (fallback != null) ? fallback : DEFAULT_PIXEL_FORMAT;
            }

            /**
             * Tries to set to complete a not complete but valid picture. See {@link #assureComplete(com.xuggle.xuggler.IVideoPicture, IPixelFormat.Type, int, int)}.
             *
             * @param picture the picture to assure complete.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture) {
                // null makes the pixel format fall back to the picture's own type, then to
                // YUV420P.
                return assureComplete (picture, null);
            }

            /**
             * Tries to set to complete a not complete but valid picture. But if it's fails to fill picture metadata, uses the ones passed in.
             *
             * @param picture the picture to assure complete.
             * @param pxFmt   the pixel format of the {@link com.xuggle.xuggler.IVideoPicture}.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture, IPixelFormat.Type pxFmt) {
                return assureComplete (picture, pxFmt, -1, -1);
            }

            /**
             * Tries to set to complete a not complete but valid picture. But if it's fails to fill picture metadata, uses the ones passed in.
             *
             * @param picture the picture to assure complete.
             * @param w       the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h       the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture, int w, int h) {
                return assureComplete (picture, null, w, h);
            }

            /**
             * Tries to set to complete a not complete but valid picture. But if it's fails to fill picture metadata, uses the ones passed in.
             *
             * @param picture  the picture to assure complete.
             * @param time     timestamp of the picture.
             * @param timeUnit the timeUnit of the timestamp.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture, long time, TimeUnit timeUnit) {
                return assureComplete (picture, time, timeUnit, -1, -1);
            }

            /**
             * Tries to set to complete a not complete but valid picture. But if it's fails to fill picture metadata, uses the ones passed in.
             *
             * @param w    the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h    the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param time timestamp of the picture.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture, long time, TimeUnit timeUnit, int w, int h) {
                return assureComplete (picture, time, timeUnit, null, w, h);
            }

            /**
             * Tries to set to complete a not complete but valid picture. But if it's fails to fill picture metadata, uses the ones passed in.
             *
             * @param pxFmt    the pixel format of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param w    the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h    the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture, IPixelFormat.Type pxFmt, int w, int h) {
                return assureComplete (picture, -1, null, pxFmt, w, h);
            }

            /**
             * Tries to set to complete a not complete but valid picture. But if it's fails to fill picture metadata, uses the ones passed in.
             *
             * @param pxFmt    the pixel format of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param w    the width of the {@link com.xuggle.xuggler.IVideoPicture}.
             * @param h    the height of the {@link com.xuggle.xuggler.IVideoPicture}.
             *
             * @return {@code true} if at the end of the execution the picture is complete, {@code false} otherwise.
             */
            public static boolean assureComplete (IVideoPicture picture, long timestamp, TimeUnit timeUnit, IPixelFormat.Type pxFmt, int w, int h) {
                // Unlike the audio version, nothing here can make the method return false before
                // setComplete. Each field is taken from the argument, then from the picture, with
                // YUV420P and "now" as the last fallbacks.
                if (picture == null) return false;
                if (picture.isComplete ()) return true;
                timestamp = MediaDataUtils.assureValid (timestamp, timeUnit, picture.getTimeStamp (), TimeUnit.MICROSECONDS);
                pxFmt = assureValid (pxFmt, picture.getPixelType ());
                // Width and height are replaced together if either one is not positive, so a valid
                // w is never paired with the picture's own h.
                if ((w <= 0) || (h <= 0)) {
                    w = picture.getWidth ();
                    h = picture.getHeight ();
                }
                picture.setComplete (true, pxFmt, w, h, timestamp);
                return picture.isComplete ();
            }
        }

        /**
         * Replicates the specification of an image. Is used to inform about the characteristics that a
         * particular {@link com.xuggle.xuggler.IVideoPicture} must meet.
         */
        public static final class Template {
            /**
             * -1 marks an unset size, so a template built with no arguments is invalid until both
             * width and height are set.
             */
            private int _width = -1;
            private int _height = -1;
            private IPixelFormat.Type _pixelFormat = DEFAULT_PIXEL_FORMAT;
            private Color _color = Color.BLACK;

            /**
             * Creates a template for {@link com.xuggle.xuggler.IVideoPicture} images.
             */
            public Template () {}

            /**
             * Creates a template for {@link com.xuggle.xuggler.IVideoPicture} images.
             *
             * @param w the width of the image.
             * @param h the height of the image.
             */
            public Template (int w, int h) {
                this (w, h, DEFAULT_PIXEL_FORMAT);
            }

            /**
             * Creates a template for {@link com.xuggle.xuggler.IVideoPicture} images.
             *
             * @param w     the width of the image.
             * @param h     the height of the image.
             * @param pxFmt the pixel format of the image.
             */
            public Template (int w, int h, IPixelFormat.Type pxFmt) {
                setWidth (w);
                setHeight (h);
                setPixelFormat (pxFmt);
            }

            /**
             * Returns the width of the image.
             *
             * @return the w.
             */
            public int getWidth () {
                return _width;
            }

            /**
             * Sets the width of the image.
             *
             * @param width the width expected for the image.
             */
            public Template setWidth (int width) {
                // Returns this so setters can be chained. The value is not checked, and isValid
                // reports bad sizes.
                this._width = width;
                return this;
            }

            /**
             * Returns the height of the image.
             *
             * @return the height.
             */
            public int getHeight () {
                return _height;
            }

            /**
             * Sets the height of the image.
             *
             * @param height the height expected for the image.
             */
            public Template setHeight (int height) {
                this._height = height;
                return this;
            }

            /**
             * Returns the pixel format of the object.
             *
             * @return the pixelFormat.
             */
            public IPixelFormat.Type getPixelFormat () {
                return _pixelFormat;
            }

            /**
             * Sets the pixel format of the object.
             *
             * @param pxFmt the pixel format for the image.
             */
            public Template setPixelFormat (IPixelFormat.Type pxFmt) {
                this._pixelFormat = pxFmt;
                return this;
            }

            /**
             * Returns the background color of the object.
             *
             * @return the background color.
             */
            public Color getBackgroundColor () {
                return _color;
            }

            /**
             * Sets the background color of the object.
             *
             * @param color the background color for the new image.
             */
            public Template setBackgroundColor (Color color) {
                this._color = color;
                return this;
            }

            /**
             * True only when both dimensions are positive and a pixel format is set. The
             * background color is not checked.
             */
            public boolean isValid () {
                return (_width > 0) && (_height > 0) && (_pixelFormat != null);
            }

            /**
             * Checks if the two templates are the same ignoring the background color specified.
             *
             * @param template the template to evaluate.
             *
             * @return {@code true} if the two templates are the same ignoring the background color, otherwise {@code false}.
             */
            public boolean isEqualIgnoringBackground (Template template) {
                // The background color is ignored. A null argument gives false.
                return (template != null) && (template.getWidth () == _width) && (template.getHeight () == _height) &&
                       (template.getPixelFormat () == _pixelFormat);
            }
        }

        /**
         * Deep copy of an instance of an {@link com.xuggle.xuggler.IVideoPicture} object.
         *
         * @param inputPicture the {@code IVideoPicture} to copy.
         *
         * @return the {@code IVideoPicture} newly copied.
         */
        public static IVideoPicture copy (IVideoPicture inputPicture) {
            return copy (inputPicture, false);
        }

        /**
         * Deep copy of an instance of an {@link com.xuggle.xuggler.IVideoPicture} object.
         *
         * @param inputPicture the {@code IVideoPicture} to copy.
         *
         * @return the {@code IVideoPicture} newly copied.
         */
        public static IVideoPicture copy (IVideoPicture inputPicture, long timestamp, TimeUnit timeUnit) {
            return copy (inputPicture, false, timestamp, timeUnit);
        }

        /**
         * Deep copy of an instance of an {@link com.xuggle.xuggler.IVideoPicture} object.
         *
         * @param inputPicture   the {@code IVideoPicture} to copy.
         * @param deleteOriginal if true, the original {@code IVideoPicture} will get deleted.
         *
         * @return the {@code IVideoPicture} newly copied.
         */
        public static IVideoPicture copy (IVideoPicture inputPicture, boolean deleteOriginal) {
            return copy (inputPicture, deleteOriginal, -1, null);
        }

        /**
         * Deep copy of an instance of an {@link com.xuggle.xuggler.IVideoPicture} object.
         *
         * @param inputPicture   the {@code IVideoPicture} to copy.
         * @param deleteOriginal if true, the original {@code IVideoPicture} will get deleted.
         *
         * @return the {@code IVideoPicture} newly copied.
         */
        public static IVideoPicture copy (IVideoPicture inputPicture, boolean deleteOriginal, long timestamp, TimeUnit timeUnit) {
            // A null picture, or one that can't be completed, gives null before anything is
            // allocated.
            if (!Validate.assureComplete (inputPicture)) return null;
            IVideoPicture outputPicture = Factory.make (inputPicture.getPixelType (), inputPicture.getWidth (), inputPicture.getHeight ());
            // Copies the pixel data into the freshly made picture of the same type and size.
            outputPicture.copy (inputPicture);
            Validate.assureComplete (outputPicture, inputPicture.getTimeStamp (), TimeUnit.MICROSECONDS);
            if (Time.VO.Timestamp.isPositive (timestamp, timeUnit)) outputPicture.setTimeStamp (TimeUnit.MICROSECONDS.convert (timestamp, timeUnit));
            // After deletion the caller must not touch inputPicture again. Only the returned copy
            // stays usable.
            if (deleteOriginal) inputPicture.delete ();
            return outputPicture;
        }

        /**
         * Calculates the aspect ratio of the supplied picture.
         *
         * @param frame the frame.
         *
         * @return -1 if provided frame is null or not valid, otherwise the aspect ratio.
         */
        public static double determineAspectRatio (IVideoPicture frame) {
            // Width over height as a double, for example 1920 / 1080 = 1.777... A null or invalid
            // frame gives -1, so the result must be checked before use.
            return (!Validate.isValid (frame)) ? -1 : (double) frame.getWidth () / (double) frame.getHeight ();
        }
    }

    /**
     * Packet utils class.
     */
    public static final class Packet {
        private Packet () {}

        /**
         * Performs validations on {@link com.xuggle.xuggler.IPacket} objects.
         */
        public static final class Validate {
            private Validate () {}
            /**
             * Ensures that the provided packet is complete.
             *
             * @param packet the packet to assure to get completed.
             *
             * @return {@code true} if the packet is complete, {@code false} otherwise.
             */
            public static boolean assurePacketIsComplete (IPacket packet) {
                if (packet == null) return false;
                if (packet.isComplete ()) return true;
                // Marks the packet complete with its current size, whatever that is.
                packet.setComplete (true, packet.getSize ());
                return packet.isComplete ();
            }
        }

        /**
         * Factory producing {@link com.xuggle.xuggler.IPacket} objects.
         */
        public static final class Factory {
            private Factory () {}

            /**
             * Create a copy of the existing {@link com.xuggle.xuggler.IPacket}.
             *
             * @param packet      the {@link com.xuggle.xuggler.IPacket} to copy.
             * @param isShallowCopy if {@code true} the payload of the {@code IPacket} won't get copied.
             *                      Otherwise the payload will get entirely replicated.
             *
             * @return the copy of the {@link com.xuggle.xuggler.IPacket}.
             */
            public static IPacket copy (IPacket packet, boolean isShallowCopy) {
                // The second argument means "copy the payload", so it is the opposite of
                // isShallowCopy. A shallow copy shares its data with the original.
                return IPacket.make (packet, !isShallowCopy);
            }

            /**
             * Returns an {@link com.xuggle.xuggler.IPacket} object made from an {@link IBuffer} wrapping the passed in data.
             *
             * @param data         the data buffer.
             * @param offset       the 0-based offset of where in the buffer to start storing data.
             * @param bufferSize   the size of the buffer to allocate in bytes
             * @param streamIndex  the stream index to assign to the resultant packet
             * @param timebase     the timebase for the packet
             * @param flags        the flags to use
             * @param position     the position
             * @param isKeyPacket  true if the packet is a key packet otherwise {@code false}
             * @param timestamp    the timestamp of the packet
             * @param pts          the presentation timestamp
             * @param dts          the decoding timestamp
             *
             * @return the resulting packet
             */
            public static IPacket make (byte[] data, int offset, int bufferSize, int streamIndex, IRational timebase, int flags,
                                        long position, boolean isKeyPacket, long timestamp, long pts, long dts) {
                // The packet wraps a buffer built from data starting at offset, sized bufferSize.
                IPacket packet = IPacket.make (IBuffer.make (null, data, offset, bufferSize));
                packet.setStreamIndex (streamIndex);
                packet.setTimeBase (timebase);
                packet.setFlags (flags);
                packet.setPosition (position);
                packet.setKeyPacket (isKeyPacket);
                packet.setTimeStamp (timestamp);
                packet.setPts (pts);
                packet.setDts (dts);
                // Runs last so the packet is marked complete only after every field has been set.
                // The declared size is bufferSize.
                packet.setComplete (true, bufferSize);
                return packet;
            }
        }

        /**
         * Packet utils class.
         */
        public static final class Utils {
            private Utils () {}
        }
    }
}
