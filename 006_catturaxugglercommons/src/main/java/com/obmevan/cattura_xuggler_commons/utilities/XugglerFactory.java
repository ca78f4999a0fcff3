/*
 * Static helpers around the Xuggler media library: they turn audio samples into a Java Sound
 * AudioFormat, build input and output container formats, and open containers with failures logged.
 * The nested Decoder builds metadata-carrying containers for raw audio or video input, finds the
 * first stream of a codec type, and configures and opens stream coders. The nested Writer creates
 * and opens an IMediaWriter, attaches listeners, and guesses encoding codecs. The listener
 * adapters ignore every event. The only shared state is the static LOGGER, which openContainer and
 * guessContainerInputFormat write to.
 */
package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.cattura_xuggler_commons.vos.StreamCoderConfig;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IFlushEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IReadPacketEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.IWriteHeaderEvent;
import com.xuggle.mediatool.event.IWritePacketEvent;
import com.xuggle.mediatool.event.IWriteTrailerEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IContainerFormat;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/** Handles the creation and utility of content related to transcoding, namely
 * the Xuggler mediaTool. */
public final class XugglerFactory
{
  /*
   * CONSTRUCTOR(S)
   */
  // <editor-fold  defaultstate = "collapsed" desc = "CONSTRUCTOR(S)">
  private XugglerFactory()
  {
  }// </editor-fold>

  /*
   * PUBLIC METHODS
   */
  // <editor-fold  defaultstate = "collapsed" desc = "PUBLIC METHODS">
  /** Returns the AudioFormat corresponding to a an IAudioSamples. While
   * technically an AudioSamples can have multiple channels, this should only
   * be used for each discrete audio channel. */
  public static AudioFormat toAudioFormat(final IAudioSamples content)
  {
    // Defaults to big-endian byte order.
    return XugglerFactory.toAudioFormat(content, true);
  }

  /** Returns the AudioFormat corresponding to a an IAudioSamples. While
   * technically an AudioSamples can have multiple channels, this should only
   * be used for each discrete audio channel. */
  public static AudioFormat toAudioFormat(final IAudioSamples content,
                                          final boolean isBigEndian)
  {
    // Samples count as signed unless the format is unsigned 8-bit, packed or planar; every other
    // sample format, float included, keeps signed = true.
    boolean signed = true;
    switch (content.getFormat())
    {
      case FMT_U8:
      case FMT_U8P:
        signed = false;
        break;
    }
    // The channel count comes straight from the samples, so a stereo IAudioSamples gives a
    // 2-channel format despite the javadoc. For example, 44100 Hz samples with a bit depth of 16,
    // 2 channels and format FMT_S16 give AudioFormat(44100, 16, 2, true, isBigEndian). The bit
    // depth is read as a long and cast to int.
    return new AudioFormat(content.getSampleRate(),
                           (int) content.getSampleBitDepth(),
                           content.getChannels(),
                           signed,
                           isBigEndian);
  }

  /** @return a potential IContainerFormat configured to take the proposed input
   * format such as flv, mp4, h264, (...). Otherwise an absent Optional if the
   * given inputContainerFormat cannot be accepted by the
   * IContainerFormat.setInputFormat() method. */
  public static Optional<IContainerFormat> guessContainerInputFormat(final String inputContainerFormat)
  {
    final IContainerFormat format = IContainerFormat.make();
    // A negative return from setInputFormat means the name was not accepted; the caller then gets
    // an absent Optional and a warning in the log.
    if (format.setInputFormat(inputContainerFormat) < 0)
    {
      LOGGER.log(Level.WARNING, "The IContainerFormat could not open the input format {0}.", inputContainerFormat);
      return Optional.absent();
    }
    return Optional.fromNullable(format);
  }

  /** Creates a IContainerFormat to be used with IContainer's setOutputFormat.
   * Example usage:
   * <pre>
   * final Optional<IContainerFormat> h264 = guessContainerOutputFormat("mov", null, null);
   * </pre>
   *
   * @param ffmpegShortName the short string denoting the abbreviated name of the format, such as "flv" or "xv". If
   * null, an absent Optional is returned.
   * @param filenameForFormatGuess a filename sent through the ffmpeg library to guess at the format, such as "a.flv",
   * "a.b.c.mpeg2ts". Can be null.
   * @param mimeType the mimeType of the format, such as "application/x-sdp". Can be null.
   */
  public static Optional<IContainerFormat> guessContainerOutputFormat(final String ffmpegShortName,
                                                                      final String filenameForFormatGuess,
                                                                      final String mimeType)
  {
    // Only the short name is required; the filename and MIME type are passed through as given,
    // null included.
    if (ffmpegShortName == null)
    {
      return Optional.absent();
    }
    final IContainerFormat format = IContainerFormat.make();
    // As with the input format, a negative return value signals that no output format matched.
    final int retval = format.setOutputFormat(ffmpegShortName, filenameForFormatGuess, mimeType);
    if (retval < 0)
    {
      return Optional.absent();
    }
    return Optional.fromNullable(format);
  }

  /**
   * Returns false when open gives a negative code and true otherwise, so callers must check the
   * result before reading streams from the container.
   */
  public static boolean openContainer(final String url,
                                      final IContainer container,
                                      final IContainer.Type containerType,
                                      final IContainerFormat containerFormat)
  {
    final int retval = container.open(url, containerType, containerFormat);
    if (retval < 0)
    {
      // could not open, bye
      final IError error = IError.make(retval);
      XugglerFactory.LOGGER.warning("Couldn't open device with url " + url + (error == null ? "" : " because " + error.getDescription()) + ".");
      return false;
    }
    return true;

  }
  // </editor-fold>

  /*
   * NESTED CLASSES
   */
  // <editor-fold  defaultstate = "collapsed" desc = "NESTED CLASSES">
  public static interface MediaListener
  {
    /**
     * Gives an empty body for every IMediaListener callback, so a subclass can override only the
     * events it cares about. It is package-private, so code outside this package cannot extend it.
     */
    static class Adapter implements IMediaListener
    {

      @Override
      public void onVideoPicture(IVideoPictureEvent ivpe)
      {
      }

      @Override
      public void onAudioSamples(IAudioSamplesEvent iase)
      {
      }

      @Override
      public void onOpen(IOpenEvent ioe)
      {
      }

      @Override
      public void onClose(ICloseEvent ice)
      {
      }

      @Override
      public void onAddStream(IAddStreamEvent iase)
      {
      }

      @Override
      public void onOpenCoder(IOpenCoderEvent ioce)
      {
      }

      @Override
      public void onCloseCoder(ICloseCoderEvent icce)
      {
      }

      @Override
      public void onReadPacket(IReadPacketEvent irpe)
      {
      }

      @Override
      public void onWritePacket(IWritePacketEvent iwpe)
      {
      }

      @Override
      public void onWriteHeader(IWriteHeaderEvent iwhe)
      {
      }

      @Override
      public void onWriteTrailer(IWriteTrailerEvent iwte)
      {
      }

      @Override
      public void onFlush(IFlushEvent ife)
      {
      }
    }
    
    /**
     * A shared listener whose callbacks all do nothing and are final. It can be passed wherever a
     * listener is required but no events should be handled.
     */
    public final static IMediaListener option = new IMediaListener()
    {
      @Override
      public final void onVideoPicture(IVideoPictureEvent ivpe)
      {
      }

      @Override
      public final void onAudioSamples(IAudioSamplesEvent iase)
      {
      }

      @Override
      public final void onOpen(IOpenEvent ioe)
      {
      }

      @Override
      public final void onClose(ICloseEvent ice)
      {
      }

      @Override
      public final void onAddStream(IAddStreamEvent iase)
      {
      }

      @Override
      public final void onOpenCoder(IOpenCoderEvent ioce)
      {
      }

      @Override
      public final void onCloseCoder(ICloseCoderEvent icce)
      {
      }

      @Override
      public final void onReadPacket(IReadPacketEvent irpe)
      {
      }

      @Override
      public final void onWritePacket(IWritePacketEvent iwpe)
      {
      }

      @Override
      public final void onWriteHeader(IWriteHeaderEvent iwhe)
      {
      }

      @Override
      public final void onWriteTrailer(IWriteTrailerEvent iwte)
      {
      }

      @Override
      public final void onFlush(IFlushEvent ife)
      {
      }
    };
  }
  /**
   * Static-only holder; the private constructor stops instances.
   */
  public final static class Decoder
  {
    private Decoder()
    {
    }

    /**
     * Returns a new, unopened container that already carries the audio metadata, ready to pass to
     * openContainer.
     */
    public static IContainer makeContainer(final int numbChannels, final int audioSampleRate)
    {
      final IContainer container = IContainer.make();
      container.setMetaData(Decoder.makeContainerMetadata(numbChannels, audioSampleRate));
      return container;
    }

    /** A frequently used container MetaData for audio-only input. */
    public static IMetaData makeContainerMetadata(final int numbChannels, final int audioSampleRate)
    {
      final IMetaData params = IMetaData.make();
      // Passing -1 leaves the key unset. Any other value goes through
      // NumericalValidator.returnWithinRange with bounds 1 and 2 and is stored as a string,
      // because IMetaData holds string values.
      if (numbChannels != -1)
      {
        params.setValue("channels", "" + NumericalValidator.returnWithinRange(numbChannels, 1, 2));
      }
      if (audioSampleRate != -1)
      {
        // The sample rate is bounded by 44100 and 48000 in the same way, and -1 skips it.
        params.setValue("sample_rate", "" + NumericalValidator.returnWithinRange(audioSampleRate, 44_100, 48_000));
      }
      return params;
    }

    /**
     * Same pattern as the audio overload: a new container whose metadata is set from the video
     * arguments.
     */
    public static IContainer makeContainer(final int width, final int height, final IPixelFormat.Type pixelFormatType)
    {
      final IContainer container = IContainer.make();
      container.setMetaData(Decoder.makeContainerMetadata(width, height, pixelFormatType));
      return container;
    }

    /** A frequently used container MetaData for video-only input. */
    public static IMetaData makeContainerMetadata(final int width, final int height, final IPixelFormat.Type pixelFormatType)
    {
      final IMetaData params = IMetaData.make();
      if (width != -1)
      {
        // Width and height share the same 320 to 2560 bounds, and -1 skips either one.
        params.setValue("video_width", "" + NumericalValidator.returnWithinRange(width, 320, 2560));
      }
      if (height != -1)
      {
        params.setValue("video_height", "" + NumericalValidator.returnWithinRange(height, 320, 2560));
      }
      // Null or NONE leaves the pixel format unset. GRAY8 is written as "gray"; any other type
      // uses its lower-cased enum name, so YUV420P becomes "yuv420p". Locale.ROOT keeps the
      // lower-casing the same in every default locale.
      if (pixelFormatType != null && pixelFormatType != IPixelFormat.Type.NONE)
      {
        params.setValue("pixel_format", pixelFormatType == IPixelFormat.Type.GRAY8 ? "gray" : pixelFormatType.name().toLowerCase(Locale.ROOT));
      }
      return params;
    }

    /**
     * Gives the stream index of the first matching coder, or -1 when there is none.
     */
    public static int returnFirstIndexOfStreamCoderOfType(final ICodec.Type codecType, final IContainer container)
    {
      final Optional<StreamCoderConfig.StreamCoder> streamCoderVO = Decoder.returnFirstStreamCoderVOOfType(codecType, container);
      return streamCoderVO.isPresent() ? streamCoderVO.get().getStreamIndex() : -1;
    }

    /**
     * Unwraps the coder from the StreamCoder value object, or gives absent when no stream matches.
     */
    public static Optional<IStreamCoder> returnFirstStreamCoderOfType(final ICodec.Type codecType, final IContainer container)
    {
      final Optional<StreamCoderConfig.StreamCoder> streamCoderVO = Decoder.returnFirstStreamCoderVOOfType(codecType, container);
      return Optional.fromNullable(streamCoderVO.isPresent() ? streamCoderVO.get().getStreamCoder() : null);
    }

    /**
     * Scans streams in index order and returns the first one whose coder has the requested type.
     * For example, with video at index 0 and audio at index 1, a request for audio yields
     * StreamCoder(1, audioCoder).
     */
    public static Optional<StreamCoderConfig.StreamCoder> returnFirstStreamCoderVOOfType(final ICodec.Type codecType, final IContainer container)
    {
      if (codecType == null || container == null)
      {
        return Optional.absent();
      }
      final int numberOfStreams = container.getNumStreams();
      // A zero or negative stream count gives absent right away.
      if (numberOfStreams <= 0)
      {
        return Optional.absent();
      }
      for (int i = 0; i < numberOfStreams; i++)
      {
        final IStream stream = container.getStream(i);
        // Null streams and null coders are skipped so that one bad slot does not stop the scan.
        if (stream == null)
        {
          continue;
        }
        final IStreamCoder streamCoder = stream.getStreamCoder();
        if (streamCoder == null)
        {
          continue;
        }
        if (streamCoder.getCodecType() == codecType)
        {
          return Optional.fromNullable(new StreamCoderConfig.StreamCoder(i, streamCoder));
        }
      }
      return Optional.absent();
    }

    /**
     * Checks both arguments, then delegates to the container overload using the writer's
     * container.
     */
    public static int returnIndexOfCodecID(final IMediaWriter mediaWriter, final ICodec.ID codecID)
    {
      return Validate.isValid(mediaWriter, codecID) ? Decoder.returnIndexOfCodecID(mediaWriter.getContainer(), codecID) : -1;
    }

    public static int returnIndexOfCodecID(final IContainer container, final ICodec.ID codecID)
    {
      if (!Validate.isValid(container, codecID))
      {
        return -1;
      }
      final IContainerFormat format = container.getContainerFormat();
      if (format == null)
      {
        return -1;
      }
      // The result is the codec's position in the format's list of supported output codecs.
      // List.indexOf gives -1 when the codec is not listed.
      return format.getOutputCodecsSupported().indexOf(codecID);
    }

    /**
     * Looks up the first audio and first video coder on their own; either one is stored as null in
     * the config when no stream of that type exists.
     */
    public static StreamCoderConfig returnStreamCoderConfigurationVO(final IContainer container)
    {
      final Optional<StreamCoderConfig.StreamCoder> audioStreamCoder = Decoder.returnFirstStreamCoderVOOfType(ICodec.Type.CODEC_TYPE_AUDIO, container);

      final Optional<StreamCoderConfig.StreamCoder> videoStreamCoder = Decoder.returnFirstStreamCoderVOOfType(ICodec.Type.CODEC_TYPE_VIDEO, container);

      return new StreamCoderConfig(container,
                                   audioStreamCoder.isPresent() ? audioStreamCoder.get() : null,
                                   videoStreamCoder.isPresent() ? videoStreamCoder.get() : null);
    }

    public static Optional<IStreamCoder> returnConfiguredAndOpenedStreamCoder(final IStreamCoder streamCoder,
                                                                              final int numberOfChannels)
    {
      // A missing coder or a channel count below 1 gives absent without changing the coder.
      if (streamCoder == null || numberOfChannels <= 0)
      {
        return Optional.absent();
      }
      // The quality and channel count must be set before open(). The coder keeps these settings
      // even if open fails and absent is returned.
      streamCoder.setGlobalQuality(0);
      streamCoder.setChannels(numberOfChannels);
      if (streamCoder.open() < 0)
      {
        return Optional.absent();
      }
      return Optional.fromNullable(streamCoder);
    }

    public static Optional<IStreamCoder> returnConfiguredAndOpenedStreamCoder(final IStreamCoder streamCoder,
                                                                              final int captureWidth,
                                                                              final int captureHeight)
    {
      // Every dimension must be positive, otherwise the coder is left untouched.
      if (streamCoder == null || captureWidth <= 0 || captureHeight <= 0)
      {
        return Optional.absent();
      }
      // As with audio, quality and size are applied before open(), and a negative open result
      // gives absent.
      streamCoder.setGlobalQuality(0);
      streamCoder.setWidth(captureWidth);
      streamCoder.setHeight(captureHeight);
      if (streamCoder.open() < 0)
      {
        return Optional.absent();
      }
      return Optional.fromNullable(streamCoder);
    }
  }
  /**
   * Static-only holder for writer and codec helpers; the private constructor stops instances.
   */
  public static class Writer
  {
    private Writer()
    {
    }

    public static Optional<IMediaWriter> makeMediaWriter(final String uri, final IMediaListener mediaListener)
    {
      // Uses forced interleaving off and a single listener.
      return Writer.makeMediaWriter(uri, false, mediaListener);
    }

    public static Optional<IMediaWriter> makeMediaWriter(final String uri, final boolean willForceInterleave, final IMediaListener... mediaListeners)
    {
      // An invalid URI is reported on standard output rather than through LOGGER.
      if (!Validate.isValid(uri))
      {
        System.out.println("XugglerFactory cannot make MediaWriter because the url for the writer (" + uri + ") is invalid.");
        return Optional.absent();
      }
      IMediaWriter mediaWriter = ToolFactory.makeWriter(uri);
      if (mediaWriter == null)
      {
        System.out.println("XugglerFactory cannot make MediaWriter because the ToolFactory failed to make it properly.");
        return Optional.absent();
      }
      // The interleave setting is applied and the writer opened before any listener is added, so
      // listeners are attached only after open() returns. Validate.filterValid screens the varargs
      // before they are added.
      mediaWriter.setForceInterleave(willForceInterleave);
      mediaWriter.open();
      for (final IMediaListener listener : Validate.filterValid(mediaListeners))
      {
        mediaWriter.addListener(listener);
      }
      return Optional.fromNullable(mediaWriter);
    }

    public static Optional<ICodec.ID> guessCodecID(final String url, final ICodec.Type codecType)
    {
      if (!Validate.isValid(url) || codecType == null)
      {
        return Optional.absent();
      }
      // Only the URL and codec type guide the guess; the format, short name and MIME type
      // arguments are null.
      final ICodec codec = ICodec.guessEncodingCodec(null, null, url, null, codecType);
      if (codec == null)
      {
        return Optional.absent();
      }
      return Optional.fromNullable(codec.getID());
    }

    /** Searches the available codecs in two different ways to find an available codec:
     * first by name, then by guessing a video codec from the output path.
     * Returns an absent Optional if it cannot be found.
     *
     * @param codecName the name of the codec as returned by codec.getName().
     * @param outputPath the output path.
     */
    public static Optional<ICodec> guessCodec(final String codecName, final String outputPath)
    {
      // Lookup by exact encoder name comes first. Only when that is not valid or finds nothing is
      // a video codec guessed from the output path; an audio codec is never guessed.
      if (Validate.isValid(codecName))
      {
        final ICodec codec = ICodec.findEncodingCodecByName(codecName);
        if (codec != null)
        {
          return Optional.fromNullable(codec);
        }
      }
      if (Validate.isValid(outputPath))
      {
        final ICodec codec = ICodec.guessEncodingCodec(null, null, outputPath, null, ICodec.Type.CODEC_TYPE_VIDEO);
        if (codec != null)
        {
          return Optional.fromNullable(codec);
        }
      }
      return Optional.absent();
    }
  }
  // </editor-fold>

  /*
   * PUBLIC VARIABLES
   */
  // <editor-fold  defaultstate = "collapsed" desc = "PUBLIC VARIABLES">
  public static final String NAME = XugglerFactory.class.getName();
  /**
   * Named after this class; the static helpers above write their failure warnings here.
   */
  public static final Logger LOGGER = Logger.getLogger(NAME);
  // </editor-fold>
}
