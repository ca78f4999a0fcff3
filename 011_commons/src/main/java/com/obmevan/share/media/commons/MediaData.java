/*
 * Models media packets and PCM/timing arithmetic for audio and video. TYPE classifies content, and
 * Packet.Abstract stores type, content, buffer size, timestamp, source IDs and a populated flag.
 * Every constructor and pack overload of the concrete packets (BufferedImage video, byte[]/short[]
 * audio, encoded byte[] audio) ends in Packet.Abstract.pack, which sets that flag; delete only
 * clears it. Clone builds a new packet, copying content unless shallow. Utils holds
 * byte/frame/second conversions driven by AudioFormat, period rounding helpers, and BufferedImage
 * creation, copying and validation.
 */
package com.obmevan.share.media.commons;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.lang.builder.ToStringBuilder;

/** Interface for holding Audio/Video data in various forms. */
public interface MediaData {

  /**
   * Content kinds; the static helpers compare by ==, so a null argument matches none of the
   * constants.
   */
  enum TYPE {

    AUDIO_SAMPLES,
    AUDIO_BYTE_ARRAY,
    AUDIO_SHORT_ARRAY,
    ENCODED_AUDIO_PACKET,
    ENCODED_AUDIO_BYTE_ARRAY,
    BUFFERED_IMAGE,
    VIDEO_PICTURE,
    ENCODED_VIDEO_PACKET;

    /**
     * True for the three raw frame kinds plus both encoded audio kinds, so five of the eight
     * constants count as audio.
     */
    public static boolean isAudio(final TYPE $type) {
      return isAudioFrame($type) || ENCODED_AUDIO_PACKET == $type
          || ENCODED_AUDIO_BYTE_ARRAY == $type;
    }

    public static boolean isAudioFrame(final TYPE $type) {
      return AUDIO_SAMPLES == $type || AUDIO_BYTE_ARRAY == $type || AUDIO_SHORT_ARRAY == $type;
    }

    /**
     * Plain negation of isAudio, so every non-audio value, including null, is reported as video.
     */
    public static boolean isVideo(final TYPE $type) {
      return !isAudio($type);
    }

    /**
     * VIDEO_PICTURE and BUFFERED_IMAGE are not encoded; only the two encoded audio kinds and
     * ENCODED_VIDEO_PACKET are.
     */
    public static boolean isEncodedData(final TYPE $type) {
      return ENCODED_AUDIO_BYTE_ARRAY == $type || ENCODED_AUDIO_PACKET == $type
          || ENCODED_VIDEO_PACKET == $type;
    }
  }

  interface Packet<DATA> {

    long timestampInNs();

    Set<String> sourceIDS();

    TYPE type();

    DATA content();

    int bufferSize();

    /**
     * In Packet.Abstract this only clears the populated flag; content and other fields stay
     * readable.
     */
    void delete();

    boolean isPopulated();

    /**
     * When $isShallow is true the copy shares the content object; otherwise implementations copy
     * it.
     */
    Packet<DATA> clone(boolean $isShallow);

    Packet<DATA> clone(boolean $isShallow, long $timestampInNs);

    public abstract class Abstract<DATA> implements Packet<DATA> {

      /**
       * Shared empty set until the first pack; pack then stores its own HashSet copy, so later
       * changes to the caller's set are not seen, and a null set throws NullPointerException from
       * the HashSet constructor.
       */
      private Set<String> _sourceIDS = Collections.EMPTY_SET;
      private TYPE _type;
      private DATA _content;
      private long _timestampInNs;
      private int _bufferSize;
      /**
       * Holds the populated state; protected so subclasses can read or flip it atomically.
       */
      protected final AtomicBoolean _isPacked = new AtomicBoolean(false);

      public Abstract() {
      }

      public Abstract(final TYPE $type, final DATA $content, final int $bufferSize,
          final Set<String> $sourceIDS) {
        // Uses System.nanoTime, a monotonic clock with an arbitrary origin, so these timestamps
        // compare only with other nanoTime values.
        this($type, $content, $bufferSize, System.nanoTime(), $sourceIDS);
      }

      public Abstract(final TYPE $type, final DATA $content, final int $bufferSize,
          final long $timestampInNs, final Set<String> $sourceIDS) {
        // pack is overridable, so a subclass override runs here before that subclass's own field
        // initialisers.
        pack($type, $content, $bufferSize, $timestampInNs, $sourceIDS);
      }

      protected void pack(final TYPE $type, final DATA $content, final int $bufferSize,
          final long $timestampInNs, final Set<String> $sourceIDS) {
        _type = $type;
        _content = $content;
        _bufferSize = $bufferSize;
        _timestampInNs = $timestampInNs;
        _sourceIDS = new HashSet<>($sourceIDS);
        // Populated only when content is non-null and the size is positive; an empty array packed
        // with length 0 stays unpopulated.
        _isPacked.set(_content != null && _bufferSize > 0);
      }

      @Override
      public void delete() {
        // compareAndSet makes repeat calls harmless; a packet that was never populated stays
        // false.
        _isPacked.compareAndSet(true, false);
      }

      @Override
      public boolean isPopulated() {
        return _isPacked.get();
      }

      @Override
      public final Set<String> sourceIDS() {
        return _sourceIDS;
      }

      @Override
      public final long timestampInNs() {
        return _timestampInNs;
      }

      @Override
      public final int bufferSize() {
        return _bufferSize;
      }

      @Override
      public final TYPE type() {
        return _type;
      }

      @Override
      public final DATA content() {
        return _content;
      }

      @Override
      public final String toString() {
        // Reflection prints every field, including the whole content object.
        return ToStringBuilder.reflectionToString(this);
      }
    }

    final class Video {

      private Video() {
      }

      public static final class AWTBufferedImage extends Packet.Abstract<java.awt.image.BufferedImage> {

        public AWTBufferedImage() {
        }

        public AWTBufferedImage(final java.awt.image.BufferedImage $content, final Set<String> $sourceIDS) {
          this($content, System.nanoTime(), $sourceIDS);
        }

        public AWTBufferedImage(final java.awt.image.BufferedImage $content, final long $timestampInNs,
            final Set<String> $sourceIDS) {
          // Buffer size is the DataBuffer element count of the raster copy from getData; a 640x480
          // TYPE_3BYTE_BGR image gives 640*480*3 = 921600. A null image throws
          // NullPointerException here.
          super(TYPE.BUFFERED_IMAGE, $content, $content.getData().getDataBuffer().getSize(),
              $timestampInNs, $sourceIDS);
        }

        /**
         * Repacks this packet from another one; when not shallow the source is first deep-cloned
         * so this packet owns its own image, and the parameter is reassigned to that clone.
         */
        protected void pack(AWTBufferedImage $packet, final boolean $isShallow) {
          $packet = $isShallow ? $packet : $packet.clone($isShallow);
          pack($packet.content(), $packet.timestampInNs(), $packet.sourceIDS());
        }

        protected void pack(final java.awt.image.BufferedImage $content, final Set<String> $sourceIDS) {
          pack($content, System.nanoTime(), $sourceIDS);
        }

        /**
         * Recomputes the buffer size from the new image each time, so it tracks the image's
         * dimensions.
         */
        public void pack(final java.awt.image.BufferedImage $content, final long $timestampInNs,
            final Set<String> $sourceIDS) {
          super.pack(TYPE.BUFFERED_IMAGE, $content, $content.getData().getDataBuffer().getSize(),
              $timestampInNs, $sourceIDS);
        }

        @Override
        public AWTBufferedImage clone(final boolean $isShallow) {
          return clone($isShallow, timestampInNs());
        }

        @Override
        public AWTBufferedImage clone(final boolean $isShallow, final long $timestampInNs) {
          // deepClone copies the pixel raster; the source IDs are copied again by pack inside the
          // new packet's constructor.
          final java.awt.image.BufferedImage frame =
              $isShallow ? content() : Utils.Video.BufferedImage.Factory.deepClone(content());
          return new AWTBufferedImage(frame, $timestampInNs, sourceIDS());
        }

        @Override
        public boolean isPopulated() {
          // Also requires positive width and height, checked on the current content.
          return super.isPopulated() && Utils.Video.BufferedImage.Validate.isValid(content());
        }
      }
    }

    final class Audio {

      private Audio() {
      }

      /**
       * Supported rates and channel counts; both lists are unmodifiable, so set() or add() throws.
       */
      public static final List<Integer> SAMPLE_RATES =
          Collections.unmodifiableList(Arrays.asList(22050, 44100, 48000));

      public static final List<Integer> NUMBER_OF_CHANNELS =
          Collections.unmodifiableList(Arrays.asList(1, 2));

      public interface Defaults {

        /**
         * Index 1 selects 44100.
         */
        int SAMPLE_RATE = SAMPLE_RATES.get(1);
        /**
         * Qualified name is needed because inside Defaults the simple name would refer to this
         * field itself; index 0 selects 1 channel.
         */
        int NUMBER_OF_CHANNELS = com.obmevan.share.media.commons.MediaData.Packet.Audio.NUMBER_OF_CHANNELS
            .get(0);
      }

      /**
       * Adds an AudioFormat to the packet; every audio subclass packs through the six-argument
       * pack so the format is set together with the content.
       */
      public static abstract class Abstract<DATA> extends Packet.Abstract<DATA> {

        private AudioFormat _audioFormat;

        public Abstract() {
        }

        public Abstract(final TYPE $type, final DATA $content, final int $bufferSize,
            final AudioFormat $fmt, final Set<String> $sourceIDS) {
          this($type, $content, $bufferSize, $fmt, System.nanoTime(), $sourceIDS);
        }

        public Abstract(final TYPE $type, final DATA $content, final int $bufferSize,
            final AudioFormat $fmt, final long $timestampInNs, final Set<String> $sourceIDS) {
          // Calls the six-argument pack directly, so the format is explicit and toAudioFormat is
          // not consulted.
          pack($type, $content, $bufferSize, $timestampInNs, $sourceIDS, $fmt);
        }

        /**
         * Final override of the base five-argument pack: the format comes from toAudioFormat,
         * which by default returns the format already stored, so it works only on a packet packed
         * before with a format or on a subclass that overrides the hook; otherwise it throws.
         */
        @Override
        protected final void pack(final TYPE $type, final DATA $content, final int $bufferSize,
            final long $timestampInNs, final Set<String> $sourceIDS) {
          final AudioFormat format = toAudioFormat($content);
          if (format == null) {
            throw new RuntimeException(
                "Content must be able to create an AudioFormat if this method is used..");
          }
          pack($type, $content, $bufferSize, $timestampInNs, $sourceIDS, format);
        }

        protected final void pack(final TYPE $type, final DATA $content, final int $bufferSize,
            final long $timestampInNs, final Set<String> $sourceIDS, final AudioFormat $fmt) {
          // The format is stored before super.pack so it is in place by the time the populated
          // flag is set.
          _audioFormat = $fmt;
          super.pack($type, $content, $bufferSize, $timestampInNs, $sourceIDS);
        }

        public final AudioFormat audioFormat() {
          return _audioFormat;
        }

        /**
         * Hook for deriving a format from content; the default ignores $content.
         */
        protected AudioFormat toAudioFormat(final DATA $content) {
          return _audioFormat;
        }
      }

      public static final class ByteArray extends Packet.Audio.Abstract<byte[]> {

        public ByteArray() {
        }

        public ByteArray(final byte[] $content, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          this($content, System.nanoTime(), $fmt, $sourceIDS);
        }

        public ByteArray(final byte[] $content, final long $timestampInNs, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          // Dispatches to the public four-argument pack below, as every other ByteArray path does.
          pack($content, $timestampInNs, $fmt, $sourceIDS);
        }

        protected void pack(ByteArray $packet, final boolean $isShallow) {
          // Deep-clones the source first when not shallow so this packet owns its bytes; the
          // source's format object is reused as it stands when shallow.
          $packet = $isShallow ? $packet : $packet.clone($isShallow);
          pack($packet.content(), $packet.timestampInNs(), $packet.audioFormat(),
              $packet.sourceIDS());
        }

        protected void pack(final byte[] $content, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          pack($content, System.nanoTime(), $fmt, $sourceIDS);
        }

        public void pack(final byte[] $content, final long $timestampInNs, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          // Buffer size is the array length in bytes; a null array throws NullPointerException at
          // .length.
          super.pack(TYPE.AUDIO_BYTE_ARRAY, $content, $content.length, $timestampInNs, $sourceIDS,
              $fmt);
        }

        @Override
        public ByteArray clone(final boolean $isShallow) {
          return clone($isShallow, timestampInNs());
        }

        @Override
        public ByteArray clone(final boolean $isShallow, final long $timestampInNs) {
          // Format is copied even for a shallow clone, so only the sample array is shared; a null
          // format throws NullPointerException in Utils.Audio.copy.
          final byte[] samples =
              $isShallow ? content() : Arrays.copyOf(content(), content().length);
          final AudioFormat format = Utils.Audio.copy(audioFormat());
          return new ByteArray(samples, $timestampInNs, format, sourceIDS());
        }

        @Override
        public boolean isPopulated() {
          // Also checks the current content, not just the size recorded at pack time.
          return super.isPopulated() && (content() != null && content().length > 0);
        }
      }

      public static final class ShortArray extends Packet.Audio.Abstract<short[]> {

        public ShortArray() {
        }

        public ShortArray(final short[] $content, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          this($content, System.nanoTime(), $fmt, $sourceIDS);
        }

        public ShortArray(final short[] $content, final long $timestampInNs, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          // Buffer size is the number of shorts, not bytes: 1024 16-bit samples record 1024, half
          // the byte count.
          super(TYPE.AUDIO_SHORT_ARRAY, $content, $content.length, $fmt, $timestampInNs,
              $sourceIDS);
        }

        protected void pack(ShortArray $packet, final boolean $isShallow) {
          // Same repack-from-packet rule as ByteArray: deep clone first unless shallow.
          $packet = $isShallow ? $packet : $packet.clone($isShallow);
          pack($packet.content(), $packet.timestampInNs(), $packet.audioFormat(),
              $packet.sourceIDS());
        }

        protected void pack(final short[] $content, final AudioFormat $fmt,
            final Set<String> $sourceIDS) {
          pack($content, System.nanoTime(), $fmt, $sourceIDS);
        }

        public void pack(final short[] $content, final long $timestampInNs,
            final AudioFormat $fmt, final Set<String> $sourceIDS) {
          super.pack(TYPE.AUDIO_SHORT_ARRAY, $content, $content.length, $timestampInNs,
              $sourceIDS, $fmt);
        }

        @Override
        public ShortArray clone(final boolean $isShallow) {
          return clone($isShallow, timestampInNs());
        }

        @Override
        public ShortArray clone(final boolean $isShallow, final long $timestampInNs) {
          // Copies the shorts unless shallow; the format is always copied.
          final short[] samples =
              $isShallow ? content() : Arrays.copyOf(content(), content().length);
          final AudioFormat format = Utils.Audio.copy(audioFormat());
          return new ShortArray(samples, $timestampInNs, format, sourceIDS());
        }

        @Override
        public boolean isPopulated() {
          return super.isPopulated() && (content() != null && content().length > 0);
        }
      }

      public static final class EncodedByteArray extends Packet.Audio.Abstract<byte[]>
          implements com.obmevan.share.media.commons.MediaData.Encoded {

        /**
         * Holds pts and dts, both -1 until pack sets them.
         */
        private final com.obmevan.share.media.commons.MediaData.Encoded.Mixin _encoded = new com.obmevan.share.media.commons.MediaData.Encoded.Mixin();

        public EncodedByteArray() {
        }

        public EncodedByteArray(final byte[] $content, final AudioFormat $fmt, final long $pts,
            final long $dts, final Set<String> $sourceIDS) {
          pack($content, $fmt, $pts, $dts, $sourceIDS);
        }

        public EncodedByteArray(final byte[] $content,
            final com.obmevan.share.media.commons.MediaData.Packet.Audio.Abstract<?> $samples) {
          // Takes the sample packet's timestamp as both pts and dts, plus its format and source
          // IDs.
          this($content, $samples, $samples.timestampInNs(), $samples.timestampInNs());
        }

        public EncodedByteArray(final byte[] $content,
            final com.obmevan.share.media.commons.MediaData.Packet.Audio.Abstract<?> $samples,
            final long $ptsInNs, final long $dtsInNs) {
          // Content is the encoded bytes; only the format and source IDs come from $samples.
          pack($content, $samples.audioFormat(), $ptsInNs, $dtsInNs, $samples.sourceIDS());
        }

        protected void pack(EncodedByteArray $packet, final boolean $isShallow) {
          $packet = $isShallow ? $packet : $packet.clone($isShallow);
          pack($packet.content(), $packet.audioFormat(), $packet.ptsInNs(), $packet.dtsInNs(),
              $packet.sourceIDS());
        }

        public void pack(final byte[] $content, final AudioFormat $fmt, final long $pts,
            final long $dts, final Set<String> $sourceIDS) {
          // pts becomes the packet timestamp, so timestampInNs() and ptsInNs() agree after each
          // pack.
          super.pack(TYPE.ENCODED_AUDIO_BYTE_ARRAY, $content, $content.length, $pts, $sourceIDS,
              $fmt);
          // Set after super.pack, so during that call the previous pts and dts are still visible.
          _encoded.ptsInNs($pts);
          _encoded.dtsInNs($dts);
        }

        @Override
        public EncodedByteArray clone(final boolean $isShallow) {
          return clone($isShallow, timestampInNs());
        }

        @Override
        public EncodedByteArray clone(final boolean $isShallow, final long $timestampInNs) {
          final byte[] samples =
              $isShallow ? content() : Arrays.copyOf(content(), content().length);
          final AudioFormat format = Utils.Audio.copy(audioFormat());
          // $timestampInNs becomes the new pts while dts is kept; clone(boolean) passes the
          // current timestamp, which equals pts, so both stay the same there.
          final EncodedByteArray packet =
              new EncodedByteArray(samples, format, $timestampInNs, dtsInNs(), sourceIDS());
          return packet;
        }

        @Override
        public boolean isPopulated() {
          return super.isPopulated() && (content() != null && content().length > 0);
        }

        @Override
        public long ptsInNs() {
          return _encoded.ptsInNs();
        }

        @Override
        public long dtsInNs() {
          return _encoded.dtsInNs();
        }
      }
    }
  }

  interface Encoded {

    /**
     * Sentinel with pts -1 and dts equal to pts, matching the Mixin's unset values.
     */
    Encoded INVALID = new Encoded() {
      @Override
      public long ptsInNs() {
        return -1;
      }

      @Override
      public long dtsInNs() {
        return ptsInNs();
      }
    };

    long ptsInNs();

    long dtsInNs();

    /**
     * Mutable holder for pts and dts; each setter returns the value it stored.
     */
    class Mixin implements Encoded {

      private long _ptsInNs = -1;
      private long _dtsInNs = -1;

      @Override
      public final long ptsInNs() {
        return _ptsInNs;
      }

      public final long ptsInNs(final long $pts) {
        return _ptsInNs = $pts;
      }

      /**
       * Not final, unlike the other accessors, so a subclass may override dts reads.
       */
      @Override
      public long dtsInNs() {
        return _dtsInNs;
      }

      public final long dtsInNs(final long $dts) {
        return _dtsInNs = $dts;
      }
    }
  }

  /**
   * Immutable holder of six nanosecond values; the constructor stores them as given with no checks
   * or relations between them.
   */
  final class AudioTimestamp {

    public final long elapsedNs;
    public final long elapsedSysNs;
    public final long wallClockMinusPauseLeftNs;
    public final long wallClockMinusPauseRightNs;
    public final long wallClockLeftNs;
    public final long wallClockRightNs;

    public AudioTimestamp(final long $elapsedNs, final long $elapsedSysNs,
        final long $wallClockMinusPauseLeftNs, final long $wallClockMinusPauseRightNs,
        final long $wallClockLeftNs, final long $wallClockRightNs) {
      elapsedNs = $elapsedNs;
      elapsedSysNs = $elapsedSysNs;
      wallClockMinusPauseLeftNs = $wallClockMinusPauseLeftNs;
      wallClockMinusPauseRightNs = $wallClockMinusPauseRightNs;
      wallClockLeftNs = $wallClockLeftNs;
      this.wallClockRightNs = $wallClockRightNs;
    }
  }

  class Utils {

    private Utils() {
    }

    public static final class Audio {

      private Audio() {
      }

      /** number of bytes in $numSamples samples */
      public static int numbB(final int $numSamples, final int $byteDepth) {
        // Integer multiply: 512 samples at 2 bytes give 1024; large inputs can overflow int.
        return $numSamples * $byteDepth;
      }

      public static int numbSamples(final int $bufferSizeB, final int $byteDepth) {
        // Integer division truncates partial samples; a zero depth throws ArithmeticException.
        return $bufferSizeB / $byteDepth;
      }

      /** returns the size of a sample in bytes */
      public static int sampleSizeB(final AudioFormat $fmt) {
        // Integer division: 16 bits give 2, 24 give 3; an unspecified size of -1 gives 0.
        return $fmt.getSampleSizeInBits() / 8;
      }

      /** returns the number of bytes in $numFrames of data */
      public static int numbB(final int $numFrames, final AudioFormat $fmt) {
        // For 16-bit stereo, 100 frames give 100*2*2 = 400 bytes.
        return $numFrames * sampleSizeB($fmt) * $fmt.getChannels();
      }

      /** returns the number of bytes in $numFrames of data */
      public static int numbB(final int $numFrames, final int $byteDepth, final int $numChannels) {
        return $numFrames * $byteDepth * $numChannels;
      }

      /** returns the size of a frame in bytes */
      public static int frameSize(final AudioFormat $fmt) {
        return frameSize(sampleSizeB($fmt), $fmt.getChannels());
      }

      /** a frame is composed of one sample per channel */
      public static int frameSize(final int $byteDepth, final int $numChannels) {
        return $byteDepth * $numChannels;
      }

      /** returns the number of frames comprising $bufferSizeB bytes */
      public static int numbFrames(final int $bufferSizeB, final int $byteDepth,
          final int $numChannels) {
        // 4096 bytes at 2 bytes and 2 channels give 1024 frames; a trailing partial frame is
        // dropped.
        return $bufferSizeB / frameSize($byteDepth, $numChannels);
      }

      /** number of bytes/second based on sample rate, depth and number of channels */
      public static int bitRate(final int $sampleRate, final int $byteDepth, final int $numChannels) {
        // Result is bytes per second: 44100 * 2 * 2 = 176400 for 16-bit stereo.
        return $sampleRate * frameSize($byteDepth, $numChannels);
      }

      /** converts $numSecs seconds into a number of bytes */
      public static long secToBytes(final long $numSecs, final int $sampleRate,
          final int $numChannels, final int $byteDepth) {
        // Multiplication is done in long because $numSecs is long, so the int rate is widened
        // first.
        return $numSecs * bitRate($sampleRate, $byteDepth, $numChannels);
      }

      /** converts bytes to nanoseconds given a particular {@link AudioFormat} */
      public static long bytesToNs(final long $numBytes, final AudioFormat $fmt) {
        // The sample rate is cast to int, dropping any fraction; seconds are scaled by 1e9 and
        // truncated, so 176400 bytes at 44.1 kHz 16-bit stereo give exactly 1000000000 ns.
        final double seconds = bytesToSec($numBytes, (int) $fmt.getSampleRate(),
            $fmt.getChannels(), sampleSizeB($fmt));
        return (long) (seconds * 1e+9);
      }

      /** converts bytes to ns using the supplied $mathCtx */
      public static long bytesToNs(final long $numBytes, final AudioFormat $fmt,
          final MathContext $mathCtx) {
        // movePointRight(9) scales by 1e9 exactly and longValue truncates; accuracy depends on the
        // precision of $mathCtx, applied in the division.
        return Utils.Audio
            .bytesToSec($numBytes, (int) $fmt.getSampleRate(), $fmt.getChannels(),
                sampleSizeB($fmt), $mathCtx)
            .movePointRight(9).longValue();
      }

      /** converts bytes to sec based on $fmt */
      public static double bytesToSec(final long $numBytes, final AudioFormat $fmt) {
        return bytesToSec($numBytes, (int) $fmt.getSampleRate(), $fmt.getChannels(),
            sampleSizeB($fmt));
      }

      /** converts $numBytes to time in seconds */
      public static double bytesToSec(final long $numBytes, final int $sampleRate,
          final int $numChannels, final int $byteDepth) {
        // Floating division: a zero rate yields Infinity or NaN rather than an exception.
        return $numBytes / (double) bitRate($sampleRate, $byteDepth, $numChannels);
      }

      /** converts bytes to sec based on $fmt */
      public static BigDecimal bytesToSec(final long $numBytes, final AudioFormat $fmt,
          final MathContext $mathContext) {
        return bytesToSec($numBytes, (int) $fmt.getSampleRate(), $fmt.getChannels(),
            sampleSizeB($fmt), $mathContext);
      }

      /** converts bytes to time in seconds using supplied $mathContext */
      public static BigDecimal bytesToSec(final long $numBytes, final int $sampleRate,
          final int $numChannels, final int $byteDepth, final MathContext $mathContext) {
        // Unlike the double version, a zero rate throws ArithmeticException from divide; the
        // result is rounded to $mathContext.
        return BigDecimal.valueOf($numBytes).divide(
            BigDecimal.valueOf(bitRate($sampleRate, $byteDepth, $numChannels)), $mathContext);
      }

      /** number of periods elapsed between supplied times */
      public static double numPeriods(final long $elapsedWallClockNs, final boolean $isTsLHanded,
          final long $lenNs, final long $periodNs) {
        // When the timestamp is not left-handed, $lenNs is removed first: elapsed 30 ms, len 10
        // ms, period 20 ms give 1.0, versus 1.5 when left-handed.
        final long amtToDeduct = $isTsLHanded ? 0 : $lenNs;
        final long deltaNs = $elapsedWallClockNs - amtToDeduct;
        return deltaNs / (double) $periodNs;
      }

      /** number of WHOLE periods has elapsed */
      public static int numWholePeriods(final long $elapsedWallClockNs, final long $periodNs) {
        // The cast truncates toward zero, so 2.9 gives 2 and -0.5 gives 0.
        return (int) numPeriods($elapsedWallClockNs, $periodNs);
      }

      /** number of periods that has elapsed in exact amount */
      public static double numPeriods(final long $elapsedWallClockNs, final long $periodNs) {
        return $elapsedWallClockNs / (double) $periodNs;
      }

      /** returns portion of period for supplied $ratio */
      public static int fracOfPeriod(final int $period, final double $fracOfPeriodRatio) {
        // Truncates: period 1000 at ratio 0.3333 gives 333.
        return (int) ($period * $fracOfPeriodRatio);
      }

      /** returns portion of period for supplied $ratio */
      public static int fracOfPeriodRoundFrameB(final int $periodB, final int $frameSizeB,
          final double $fracOfPeriodRatio) {
        // Result is a multiple of $frameSizeB so no frame is split.
        return roundTo($periodB, $frameSizeB, $fracOfPeriodRatio);
      }

      /** returns portion of period for supplied $ratio */
      public static int fracOfPeriodRoundPeriodB(final int $periodB,
          final double $fracOfPeriodRatio) {
        return roundTo($periodB, $periodB, $fracOfPeriodRatio);
      }

      /** returns portion of period for supplied $ratio */
      public static int fracOfPeriodRoundPeriodB(final double $tolerance, final int $periodB,
          final int $frameSizeB, final double $numPeriodExact, final int $numWholePeriods) {
        // Snaps the fractional period: with tolerance 0.05, exact 3.02 and whole 3 return 0, exact
        // 3.97 returns $periodB, and 3.5 rounds half the period to a frame multiple; a
        // non-positive tolerance disables snapping.
        final double periodRemainder = $numPeriodExact - $numWholePeriods;
        if ($tolerance > 0 && $tolerance > periodRemainder) {
          return 0;
        } else if ($tolerance > 0 && $tolerance > 1 - periodRemainder) {
          return $periodB;
        }
        return fracOfPeriodRoundFrameB($periodB, $frameSizeB, periodRemainder);
      }

      /**
       * Truncates $period * $ratio, then rounds to a multiple of $integral: 4410 at 0.5 is 2205,
       * which with integral 4 becomes 2204.
       */
      public static int roundTo(final int $period, final int $integral, final double $ratio) {
        final int frac = (int) ($period * $ratio);
        return roundTo(frac, $integral);
      }

      /** rounds $amt to nearest multiple of $integral */
      public static int roundTo(final int $amt, final int $integral) {
        // Ties go up: 6 to multiples of 4 gives 8, and 8 stays 8; a zero $integral throws
        // ArithmeticException.
        final int remainder = $amt % $integral;
        final int prev = $amt - remainder;
        final int next = prev + $integral;
        final int prevDiff = $amt - prev;
        final int nextDiff = next - $amt;
        return prevDiff < nextDiff ? prev : next;
      }

      /** returns the ratio of time to fabricate vs a period */
      public static double amtToFabricatePeriodRatio(final long $sessionStartNs,
          final long $readTsNs, final long $periodNs) {
        final long amtToFabricateNs = amtToFabricateNs($sessionStartNs, $readTsNs);
        // Passes the -1 sentinel through; otherwise start 100, read 150, period 100 give 0.5.
        return amtToFabricateNs == -1 ? -1 : amtToFabricateNs / ((double) $periodNs);
      }

      /** returns number of ns to fabricate if $readTsNs is within the session, -1 if not */
      public static long amtToFabricateNs(final long $sessionStartNs, final long $readTsNs) {
        final long elapsedNs = $readTsNs - $sessionStartNs;
        // A read exactly at session start yields 0; an earlier one yields -1.
        return elapsedNs < 0 ? -1 : elapsedNs;
      }

      /** returns the ratio of time that will overlap a period */
      public static double amtOverlapPeriodRatio(final long $sessionStartNs, final long $readTsNs,
          final long $timeReadNs, final long $periodNs) {
        final long amtOverlapNs = amtOverlapNs($sessionStartNs, $readTsNs, $timeReadNs);
        return amtOverlapNs == -1 ? -1 : amtOverlapNs / ((double) $periodNs);
      }

      /** returns number of ns to read if $readTsNs is within the session, -1 if not */
      public static long amtOverlapNs(final long $sessionStartNs, final long $readTsNs,
          final long $timeReadNs) {
        // Returns -1 for any read after session start; otherwise adds the read length to the
        // negative offset, so start 1000, read 900, length 250 give 150, while length 100 gives 0
        // and so -1.
        final long elapsedNs = $readTsNs - $sessionStartNs;
        if (elapsedNs > 0) {
          return -1;
        }
        final long overlapNs = elapsedNs + $timeReadNs;
        if (overlapNs <= 0) {
          return -1;
        }
        return overlapNs;
      }

      /** copies the supplied $fmt */
      public static AudioFormat copy(final AudioFormat $fmt) {
        // Rebuilds the format field by field; the seven-argument constructor takes no properties
        // map, so any properties on $fmt are not carried over.
        return new AudioFormat($fmt.getEncoding(), $fmt.getSampleRate(),
            $fmt.getSampleSizeInBits(), $fmt.getChannels(), $fmt.getFrameSize(), $fmt.getFrameRate(),
            $fmt.isBigEndian());
      }

      /** copies the supplied $fmt with the byte order swapped */
      public static AudioFormat swapEndianness(final AudioFormat $fmt) {
        // Identical to copy except the byte-order flag is inverted.
        return new AudioFormat($fmt.getEncoding(), $fmt.getSampleRate(),
            $fmt.getSampleSizeInBits(), $fmt.getChannels(), $fmt.getFrameSize(), $fmt.getFrameRate(),
            !$fmt.isBigEndian());
      }

      /** creates a new {@link AudioFormat} from $fmt but updates the sample rate and numb channels */
      public static AudioFormat update(final AudioFormat $fmt, final int $sampleRate,
          final int $numbChannels) {
        // Frame size is recomputed for the new channel count and frame rate set to the sample
        // rate: 16-bit mono changed to stereo gets frame size 4.
        return new AudioFormat($fmt.getEncoding(), $sampleRate, $fmt.getSampleSizeInBits(),
            $numbChannels, frameSize(sampleSizeB($fmt), $numbChannels), $sampleRate,
            $fmt.isBigEndian());
      }

      public static final class ShortArray {

        private ShortArray() {
        }

        public static final class Factory {

          private Factory() {
          }
        }
      }

      public static class ByteArray {
      }
    }

    public static final class Video {

      private Video() {
      }

      public static final class BufferedImage {

        private BufferedImage() {
        }

        public static final class Factory {

          private Factory() {
          }

          /**
           * @return buffered image of TYPE_3BYTE_BGR
           */
          public static java.awt.image.BufferedImage make(final int $w, final int $h) {
            // Defaults to three bytes per pixel in BGR order.
            return make($w, $h, java.awt.image.BufferedImage.TYPE_3BYTE_BGR);
          }

          public static java.awt.image.BufferedImage make(final int $w, final int $h, final int $imageType) {
            // The BufferedImage constructor rejects non-positive width or height with
            // IllegalArgumentException.
            return new java.awt.image.BufferedImage($w, $h, $imageType);
          }

          public static java.awt.image.BufferedImage deepClone(final java.awt.image.BufferedImage $buffImg) {
            // copyData(null) allocates a new raster holding a copy of the pixels; the color model
            // is shared and image properties are passed as null.
            return new java.awt.image.BufferedImage($buffImg.getColorModel(),
                $buffImg.copyData(null), $buffImg.isAlphaPremultiplied(), null);
          }
        }

        public static final class Validate {

          private Validate() {
          }

          /**
           * Returns true for an empty argument list; a null element throws NullPointerException.
           */
          public static boolean isValid(final java.awt.image.BufferedImage... $imgs) {
            for (final java.awt.image.BufferedImage img : $imgs) {
              // The first image with a non-positive dimension ends the scan with false.
              if (img.getWidth() <= 0 || img.getHeight() <= 0) {
                return false;
              }
            }
            return true;
          }
        }
      }
    }
  }
}
