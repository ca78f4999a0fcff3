package com.obmevan.encode.media.xuggler.writer;

import com.obmevan.cattura_commons.interfaces.IPausable;
import com.obmevan.cattura_commons.utilities.validators.StringValidator;
import com.obmevan.cattura_media_commons.properties.MediaTypes;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerFactory;
import com.obmevan.cattura_xuggler_commons.vos.CodecConfig;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AACEncoder;
import com.obmevan.media.encoding.third_party.tatvik.tatvik.aac.encoder.AudioFrameEncoder;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.utils.validate.Validate;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.xuggle.mediatool.IMediaListener;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

public class XugglerMediaWriter implements
                                IPausable
{
	/**
	 * Used as the logger name and inside the IDs built by Configuration.make.
	 */
	public static final String NAME = XugglerMediaWriter.class.getName();

    /**
     * The number of channels & sample rate used for the audio stream.
     */
    private static final int DEFAULT_SAMPLE_RATE   = 44100;
    /**
     * Used for the added audio stream, the Tatvik encoder and Configuration.make, whatever channel
     * count or sample rate was requested.
     */
    private static final int DEFAULT_NUMB_CHANNELS = 1;

    /**
     * The audio bit rate used when encoding the audio.
     */
    private static final int AAC_BITRATE = 128 * 1000;

    public static enum AACEncoderImpl
    {
        LIBVO_AAC,
        TATVIK
    }

    /**
     * Static and shared by every writer. A change affects writers configured after it.
     */
    private static AACEncoderImpl _aacImpl = AACEncoderImpl.TATVIK;

    /**
     * Primary media writer
     */
    private IMediaWriter _mediaWriter;

    /**
     * Audio/Video IStreamCoder
     */
    private IStreamCoder _aStreamCoder,
                         _vStreamCoder;

    private AudioFrameEncoder _tatvikAACCoder;

    /**
     * <p>
     *      Encoder delegates used to encode the audio and video frames.
     * </p>
     */
    private AudioStreamCoder _aEncoder;
    private VideoStreamCoder _vEncoder;
    /**
     * Set once the silent first frame has gone through encodeAudio. Nothing here resets it, so
     * each writer writes that frame once.
     */
    private final AtomicBoolean _hasEncodedAudioFrame = new AtomicBoolean(false);

    /**
     * Captures the static choice at construction time. configure() recomputes it, and until then
     * pushPacket and the lifecycle methods go by this value.
     */
    private boolean _useTatvikAACEncoder = _aacImpl == AACEncoderImpl.TATVIK;

    /**
     * <p>
     *     The object used to provide thread safety when querying the state of the encoders.
     * </p>
     */
    private final Object ENCODER_EVENT_LOCK = new Object();

    private Configuration _config = Configuration.Option.INVALID;
    private final List<Listener> _listeners = new ArrayList<>();

    private Logger _logger = Logger.getLogger(XugglerMediaWriter.NAME);


    private boolean _attemptToCorrectInputVideoFrames = false;

    private boolean _dropFramesIfBusy = false;

    private boolean _flushBufferBeforeReconfiguring = true;

    private boolean _deletePacketsAfterUse = false;

    private boolean _copyPackets = false;

    /**
     * Defaults to true, so every Tatvik audio packet is logged and configure() dumps coder state.
     * The Tatvik callback reads this field live, while the stream encoders copy it in configure().
     */
    private boolean _isDebug = true;

//-------------------------------------------
// [ BEGIN - Constructors ]
// -------------------------------------------

    /**
     * <p>
     *     Constructor for making an audio encoder
     * </p>
     *
     * @param id The unique id associated with the writer.
     * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
     * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
     * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
     * @param audioCodecID The CodecDescription ID (e.g., ICodec.ID.CODEC_ID_MP3)
     * @param numberOfChannels The number of channels (e.g., 1, 2)
     * @param sampleRate The sample rate (e.g., 44100.00)
     */
    public XugglerMediaWriter(final String id,
                              final String outputDirectory,
                              final String filename,
                              final String extension,
                              final ICodec.ID audioCodecID,
                              final int numberOfChannels,
                              final int sampleRate)
    {
        this(id,
             MediaTypes.Encoder.AUDIO,
             outputDirectory,
             filename,
             extension,
             audioCodecID,
             numberOfChannels,
             sampleRate,
             (ICodec.ID)null,
             -1,
             -1,
             "",
             "",
             "",
             -1.0);
    }

    /**
     * <p>
     *     Constructor for making a video encoder
     * </p>
     *
     * @param id The unique id associated with the writer.
     * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
     * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
     * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
     * @param videoCodecID The CodecDescription ID (e.g., ICodec.ID.CODEC_ID_H264)
     * @param width The width of the video.
     * @param height The height of the video.
     * @param targetFPS The amount of frames you wish to process per second.
     * @param overloadDisambiguator Unused; only distinguishes this constructor's signature from the others.
     */
    public XugglerMediaWriter(final String id,
                              final String outputDirectory,
                              final String filename,
                              final String extension,
                              final ICodec.ID videoCodecID,
                              final int width,
                              final int height,
                              final double targetFPS,
                              final Object overloadDisambiguator)
    {
        this(id,
             MediaTypes.Encoder.VIDEO,
             outputDirectory,
             filename,
             extension,
             null,
             -1,
             -1,
             videoCodecID,
             width,
             height,
             "",
             "",
             "",
             targetFPS);
    }

    /**
     * <p>
     *     Constructor for making an audio/video encoder
     * </p>
     *
     * @param id The unique id associated with the writer.
     * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
     * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
     * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
     * @param audioCodecID The CodecDescription ID (e.g., ICodec.ID.CODEC_ID_MP3)
     * @param numberOfChannels The number of channels (e.g., 1, 2)
     * @param sampleRate The sample rate (e.g., 44100.00)
     * @param videoCodecID The CodecDescription ID (e.g., ICodec.ID.CODEC_ID_H264)
     * @param width The width of the video.
     * @param height The height of the video.
     * @param targetFPS The amount of frames you wish to process per second.
     */
    public XugglerMediaWriter(final String id,
                              final String outputDirectory,
                              final String filename,
                              final String extension,
                              final ICodec.ID audioCodecID,
                              final int numberOfChannels,
                              final int sampleRate,
                              final ICodec.ID videoCodecID,
                              final int width,
                              final int height,
                              final double targetFPS)
    {
        this(id,
             MediaTypes.Encoder.AUDIO_VIDEO,
             outputDirectory,
             filename,
             extension,
             audioCodecID,
             numberOfChannels,
             sampleRate,
             videoCodecID,
             width,
             height,
             "",
             "",
             "",
             targetFPS);
    }

    /**
     * <p>
     *      Clone XugglerMediaWriter
     * </p>
     *
     * @param template
     */
    public XugglerMediaWriter(final XugglerMediaWriter template)
    {
        // Only the ID, path, codecs, channel count, sample rate, dimensions and FPS are copied.
        // The preset URL, keywords, bitrate limits and flags such as isDebug are not carried over.
        this(template.getID(),
             template.getOutputDirectory(),
             template.getFilename(),
             template.getExtension(),
             template.getAudioCodecID(),
             template.getNumberOfChannels(),
             template.getSampleRate(),
             template.getVideoCodecID(),
             template.getWidth(),
             template.getHeight(),
             template.targetFPS());
        // The template's listeners are registered before the template is shut down, and the copy
        // is configured straight away.
        register(template.getMediaListeners());
        template.shutdown();
        // In the Option subclass this call dispatches to Option.configure(), which returns false,
        // so no container is opened.
        configure();
    }

    /**
     * Constructor for making an encoder from a configuration.
     *
     * @param configurationVO A VO which contains the media specifications
     */
    public XugglerMediaWriter(final Configuration configurationVO)
    {
        this(configurationVO, false);
    }

    /**
     * Constructor for making an encoder from a configuration.
     *
     * @param configurationVO A VO which contains the media specifications
     */
    public XugglerMediaWriter(final Configuration configurationVO, boolean configureNow)
    {
        this(configurationVO.getID(),
             configurationVO.getMediaType(),
             configurationVO.getOutputDirectory(),
             configurationVO.getFilename(),
             configurationVO.getExtension(),
             configurationVO.getAudioCodecID(),
             configurationVO.getNumberOfChannels(),
             configurationVO.getSampleRate(),
             configurationVO.getVideoCodecID(),
             configurationVO.getWidth(),
             configurationVO.getHeight(),
             configurationVO.getPresetURL(),
             configurationVO.getPresetKeyword(),
             configurationVO.getTuneKeyword(),
             configurationVO.getTargetFPS());
        // The long constructor takes no bitrate settings, so they are copied here, before any
        // configure() call locks the configuration.
        _config.setMaxBitrateInKb(configurationVO.bufSizeInKb(), configurationVO.maxBitrateInKb());
        _config.setTargetBitrateInKb(configurationVO.targetBitrateInKb());

        if (configureNow)
        {
            configure();
        }
    }

    /**
     * Private constructor, used by the other constructors.
     */
    private XugglerMediaWriter(final String id,
                               final MediaTypes.Encoder mediaType,
                               final String outputDirectory,
                               final String filename,
                               final String extension,
                               final ICodec.ID audioCodecID,
                               final int numberOfChannels,
                               final int sampleRate,
                               final ICodec.ID videoCodecID,
                               final int width,
                               final int height,
                               final String presetURL)
    {
        // This overload fixes the keywords as empty and the target at 30 fps.
        this(id,
             mediaType,
             outputDirectory,
             filename,
             extension,
             audioCodecID,
             numberOfChannels,
             sampleRate,
             videoCodecID,
             width,
             height,
             presetURL,
             "",
             "",
             30.0);
    }

    /**
     * Private constructor, used by the other constructors.
     */
    private XugglerMediaWriter(final String id,
                               final MediaTypes.Encoder mediaType,
                               final String outputDirectory,
                               final String filename,
                               final String extension,
                               final ICodec.ID audioCodecID,
                               final int numberOfChannels,
                               final int sampleRate,
                               final ICodec.ID videoCodecID,
                               final int width,
                               final int height,
                               final String presetURL,
                               final String presetKeyword,
                               final String tuneKeyword,
                               final double targetFPS)
    {
        // Any other media type, including null, leaves _config as the shared
        // Configuration.Option.INVALID instance.
        if (mediaType == MediaTypes.Encoder.AUDIO)
        {
            _config = new Configuration(id,
                                        outputDirectory,
                                        filename,
                                        extension,
                                        audioCodecID,
                                        numberOfChannels,
                                        sampleRate);
        }
        else if (mediaType == MediaTypes.Encoder.VIDEO)
        {
            _config = new Configuration(id,
                                        outputDirectory,
                                        filename,
                                        extension,
                                        videoCodecID,
                                        width,
                                        height,
                                        presetURL);
            _config.setPresetKeyword(presetKeyword);
            _config.setTuneKeyword(tuneKeyword);
        }
        else if (mediaType == MediaTypes.Encoder.AUDIO_VIDEO)
        {
            _config = new Configuration(id,
                                        outputDirectory,
                                        filename,
                                        extension,
                                        audioCodecID,
                                        numberOfChannels,
                                        sampleRate,
                                        videoCodecID,
                                        width,
                                        height,
                                        presetURL,
                                        presetKeyword,
                                        tuneKeyword);
        }

        // Applied for every media type. The audio-only constructors pass -1.0.
        _config.setTargetFPS(targetFPS);
    }

// -------------------------------------------
// [ END - Constructors ]
//-------------------------------------------

// -------------------------------------------
// [ BEGIN - Factory methods ]
// -------------------------------------------

    public static XugglerMediaWriter make(Configuration audioMediaWriterConfiguration, Listener... listeners)
    {
        return make(audioMediaWriterConfiguration, false, listeners);
    }

    public static XugglerMediaWriter make(Configuration audioMediaWriterConfiguration, boolean configureNow, Listener... listeners)
    {
        // A null configuration returns the shared no-op Option.INVALID writer rather than
        // throwing.
        if (audioMediaWriterConfiguration == null)
            return Option.INVALID;

        // A Configuration.Option produces a no-op Option writer.
        final XugglerMediaWriter writer = audioMediaWriterConfiguration instanceof Configuration.Option
                                          ? new Option(audioMediaWriterConfiguration)
                                          : new XugglerMediaWriter(audioMediaWriterConfiguration);
        // Listeners are registered before configure() because register is refused once the
        // configuration is locked.
        writer.register(listeners);

        if (configureNow)
        {
            writer.configure();
        }

        return writer;
    }

// -------------------------------------------
// [ END - Factory methods ]
// -------------------------------------------


// -------------------------------------------
// [ BEGIN - Public methods ]
// -------------------------------------------

    public void pushPacket(final Packets pkt, Callback<Packets> callback)
    {
        // On the Tatvik path the audio is copied into bytes for the AAC encoder, and callback is
        // not called for it. Packets with neither audio type are ignored on that path.
        if (_useTatvikAACEncoder)
        {
            if (_tatvikAACCoder != null)
            {
                if (pkt.types().contains(MediaData.TYPE.AUDIO_BYTE_ARRAY))
                {
                    MediaData.Packet.Audio.ByteArray byteArrPacket = pkt.asAudioByteArrayPacket()
                                                                        .clone(false);

                    PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata samples = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(byteArrPacket.content(),
                                                                                                                                   byteArrPacket.bufferSize(),
                                                                                                                                   byteArrPacket.timestampInNs(),
                                                                                                                                   byteArrPacket.audioFormat());
                    _tatvikAACCoder.enque(samples);
                }
                else if (pkt.types().contains(MediaData.TYPE.AUDIO_SAMPLES))
                {
                    Packets.Packet.AudioSamples audioPacket = pkt.asAudioSamplesPacket()
                                                                 .clone(false);

                    // The samples are copied into a Java array so that the cloned native packet
                    // can be deleted right away. The encoder is handed only the copy.
                    IAudioSamples samples = audioPacket.content();
                    byte[] data = new byte[samples.getSize()];
                    samples.get(0,
                                data,
                                0,
                                data.length);

                    PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk = new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(data,
                                                                                                                                 data.length,
                                                                                                                                 audioPacket.timestampInNs(),
                                                                                                                                 audioPacket.audioFormat());
                    audioPacket.delete();
                    _tatvikAACCoder.enque(chunk);
                }
            }
        }
        else if (_aEncoder != null)
        {
            if (Packets.Utils.hasAudio(pkt))
            {
                _aEncoder.pushToFrameBuffer(pkt,
                                            callback);
            }
        }

        // Video is pushed whichever audio path ran, so a packet carrying both audio and video
        // reaches both encoders.
        if (_vEncoder != null)
        {
            if (Packets.Utils.hasVideo(pkt))
            {
                _vEncoder.pushToFrameBuffer(pkt,
                                            callback);
            }
        }
    }

    /**
     * Registers listener(s) with the media encoder.
     * @param mediaListeners The listeners to add to the media encoder.
     * @return Whether the listener(s) were registered.
     */
    public final boolean register(Listener... mediaListeners)
    {
        return register(Arrays.asList(mediaListeners));
    }

    /**
     * Registers listener(s) with the media encoder.
     * @param mediaListeners The listeners to add to the media encoder.
     * @return Whether the listener(s) were registered.
     */
    public final boolean register(final List<Listener> mediaListeners)
    {
        // Refused once configure() has locked the configuration.
        if(_config.isLocked())
        {
            return false;
        }

        if(mediaListeners != null &&
           !mediaListeners.isEmpty()
           )
        {
             // Listeners are appended without any duplicate check, so a listener registered twice
             // is notified twice per flush. A null or empty list registers nothing and returns
             // false.
             for (Listener onEncodeListener: mediaListeners)
            {
                 _listeners.add(onEncodeListener);
            }
            return true;
        }

        return false;
    }

    /**
     * Unregisters listener(s) from the media encoder.
     * @param listeners The listener(s) to remove from the media encoder.
     * @return Whether the listener(s) were unregistered from the media encoder.
     */
    public final boolean unregister(final Listener... listeners)
    {
        if(_config.isLocked())
        {
            return false;
        }

        // ArrayList.remove drops only the first match for each listener. The method returns true
        // even if none of them were registered.
        for (Listener listener : listeners)
        {
            _listeners.remove(listener);
        }
        return true;
    }

    public final void unregisterAll()
    {
        // Unlike register and unregister, this is not gated by the lock, so it works after
        // configure() too. It also detaches the Xuggler listeners from the writer.
        _listeners.clear();

        //Incase...
        if (_mediaWriter == null)
        {
            return;
        }

        for (IMediaListener listener: _mediaWriter.getListeners())
        {
            _mediaWriter.removeListener(listener);
        }
    }

    /**
     * Generates the underlying stream coder and readies the media listener for the specified media type.
     */
    public boolean configure()
    {
        // This has to come before the lock, because willForceInterleave(boolean) is ignored once
        // the configuration is locked.
        _config.willForceInterleave(true);

        // Locking means configure() runs at most once, and a second call returns false. From this
        // point on, register, unregister and every Configuration setter are refused. The lock is
        // not released if the container could not be made, so such a writer cannot be configured
        // again.
        if(!_config.compareAndSetLock(false, true))
        {
            return false;
        }

        // Create the media writer
        Optional<IMediaWriter> writer = XugglerFactory.Writer.makeMediaWriter(_config.getWellFormedFullPath(),
                                                                              _config.willForceInterleave(),
                                                                              new IMediaListener[0]);

        if (!writer.isPresent())
        {
            shutdown();
            return false;
        }

        _mediaWriter = writer.get();

        // Prepare video/audio streams
        int streamIndex = 0;

        // When video is present it always takes stream index 0. Audio takes the next free index: 1
        // with video, 0 without.
        if(hasVideoStream())
        {
            streamIndex = _mediaWriter.addVideoStream(streamIndex,
                                                      0,
                                                      _config.getVideoCodecID(),
                                                      getWidth(),
                                                      getHeight());

            // A negative index means the stream could not be added. By this point the
            // configuration is already locked and _mediaWriter is set.
            if (streamIndex < 0)
            {
                //Throw an exception rather than be a null return value because we should not continue the execution of the program.
                releaseMediaWriter();
                throw new RuntimeException("Was not able to add video stream at index " + streamIndex);
            }
            streamIndex += 1;  //The next stream goes to the next available index.
        }

        final int audioStreamIndex;
        if (hasAudioStream())
        {
            // Re-read here because _aacImpl is static and may have changed since construction. The
            // Tatvik path is used only for AAC; every other audio codec goes through
            // AudioStreamCoder.
            _useTatvikAACEncoder = (_aacImpl == AACEncoderImpl.TATVIK);
            _useTatvikAACEncoder = _useTatvikAACEncoder && getAudioCodecID() == ICodec.ID.CODEC_ID_AAC;

            // The audio stream is added with DEFAULT_NUMB_CHANNELS and DEFAULT_SAMPLE_RATE (mono,
            // 44100 Hz), not with the configured channel count and sample rate. The Tatvik config
            // and the audio timebase assume the same values.
            audioStreamIndex = _mediaWriter.addAudioStream(streamIndex,
                                                           0,
                                                           getAudioCodecID(),
                                                           DEFAULT_NUMB_CHANNELS,
                                                           DEFAULT_SAMPLE_RATE);
            if (audioStreamIndex < 0)
            {
                //Throw an exception rather than be a null return value because we should not continue the execution of the program.
                releaseMediaWriter();
                throw new RuntimeException("Was not able to add audio stream at index " + audioStreamIndex);
            }
        }
        else
        {
            audioStreamIndex = -1;
        }

        // Must run after the streams are added. It fetches _aStreamCoder and _vStreamCoder from
        // the container, and the encoders built below read both.
        applyEncodingProfileSettings();

        /**
         * <p>
         *     Listener which is responsible to cleaning up the media writer once both the audio and video encoders
         *     have finished flushing their packets out to the handler.
         * </p>
         */
        final Listener encoderListener = new Listener()
        {
            private final AtomicBoolean _hasClosed = new AtomicBoolean(false);

            @Override
            public void onFlush()
            {
                // Each encoder calls this when it finishes. Only a call that finds every encoder
                // flushed goes on. _hasClosed then lets exactly one caller close the writer and
                // notify listeners, even if audio and video report at the same moment.
                if (!isAllFlushed())
                {
                    return;
                }

                if(!_hasClosed.compareAndSet(false, true))
                {
                    return;
                }

                // Holds the calling thread for one second before the container is closed.
                Time.safeSleep(1000);
                //Done. Let's finalize our media container.
                try
                {
                    // Closing finalizes the container, so it must come after both encoders have
                    // flushed. A failed close is only logged, and listeners are still notified.
                    _mediaWriter.close();
                }
                catch (Exception ex)
                {
                    _logger.log(Level.WARNING, "Finalize media failed: {0}", ex);
                }

                //Emit the event
                for ( Listener listener : _listeners)
                {
                    // Listeners run after the container is closed, on whichever thread delivered
                    // the last flush.
                    listener.onFlush();
                }
            }
        };

        // One lock per writer. It is shared by the AAC callback, AudioStreamCoder and
        // VideoStreamCoder, so their container writes never overlap.
        final Object muxerLock = new Object();

                // Prepare to encode audio
        if (hasAudioStream())
        {
            if (_useTatvikAACEncoder)
            {
                // A 1/44100 timebase makes packet timestamps count samples. It has to match
                // DEFAULT_SAMPLE_RATE, which is used for both the stream and the encoder config.
                final IRational audioStreamTimebase = IRational.make(1,
                                                                     DEFAULT_SAMPLE_RATE);

                _tatvikAACCoder = new AudioFrameEncoder(new AudioFrameEncoder.Listener()
                {
                    private AtomicLong _startTimeNs = new AtomicLong(-1);

                    @Override
                    public void onEncode(PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata encodedData)
                    {
                        long prevStartTimeNs = _startTimeNs.get();
                        long ptsInUs = 0;
                        // The first encoded chunk to arrive sets time zero, and compareAndSet
                        // makes that choice only once even if callbacks race. Later chunks get
                        // their offset from it in microseconds, rounded. For example, a chunk
                        // 23,219,955 ns after the first gets ptsInUs 23,220.
                        if(_startTimeNs.compareAndSet(-1, encodedData.elapsedNs))
                        {
                            ptsInUs = 0;
                        }
                        else
                        {
                            long elapsedNs = (encodedData.elapsedNs - _startTimeNs.get());
                            ptsInUs = Math.round(elapsedNs / 1000.0);
                        }

                        if (_isDebug)
                        {
                            _logger.info(String.format("prev_start[Ns]:%d, pts[Us]:%d, encoded_data[Ns]:%d",
                                                       prevStartTimeNs,
                                                       ptsInUs,
                                                       encodedData.elapsedNs));
                        }

                        // The bytes of the first encoded chunk are not written. In their place, a
                        // 1024-sample mono frame of zeros goes through the writer's own
                        // encodeAudio at that chunk's pts. Java zero-fills the array, so this is
                        // about 23.2 ms of silence at 44100 Hz. Every later chunk skips the writer
                        // and goes straight to the container through writePacket.
                        if (!_hasEncodedAudioFrame.get())
                        {
                            synchronized (muxerLock)
                            {
                                final short[] shorts = new short[1024];
                                _mediaWriter.encodeAudio(audioStreamIndex,
                                                         shorts,
                                                         ptsInUs,
                                                         TimeUnit.MICROSECONDS);
                                _hasEncodedAudioFrame.set(true);

                                if (_isDebug)
                                {
                                    _logger.log(Level.INFO, "Encoded initial audio frame (samp_pts: " + ptsInUs + ")");
                                }
                            }
                        }
                        else
                        {
                            // Converts microseconds to the 1/44100 stream timebase, truncating.
                            // For example, ptsInUs 23,220 is 0.02322 s, and 0.02322 x 44100 =
                            // 1024.002, so streamTimestamp is 1024. That is one 1024-sample frame
                            // after zero.
                            double timestampRatio = ptsInUs / 1E6;
                            long streamTimestamp = (long)(timestampRatio * DEFAULT_SAMPLE_RATE);

                            IPacket packet = null;
                            try
                            {
                                packet = MediaDataUtils.Packet.Factory.make(encodedData.data,
                                                                            0,
                                                                            encodedData.length,
                                                                            audioStreamIndex,
                                                                            audioStreamTimebase,
                                                                            1,
                                                                            -1,
                                                                            true,
                                                                            streamTimestamp,
                                                                            streamTimestamp,
                                                                            streamTimestamp);
                                if (_isDebug)
                                {
                                    _logger.log(Level.INFO, "a.w: samp_pts:"+ptsInUs+", pkt_pts:"+packet.getPts()+", full_pkt:"+packet);
                                    _logger.log(Level.INFO, "tatvik_stream_coder::bitrate:"+_aStreamCoder.getBitRate()+", "+_aStreamCoder.getBitRateTolerance()+", "+"frameSize: "+_aStreamCoder.getAudioFrameSize());
                                }

                                //NOTE:
                                //I lock every time I write a frame so that when I try to close a frame, I block and await until the frame write has finished.
                                synchronized (muxerLock)
                                {
                                    // A failed write is logged and the packet is dropped; no
                                    // exception reaches the encoder.
                                    final int error = _mediaWriter.getContainer().writePacket(packet,
                                                                                              _config.willForceInterleave());

                                    if (error < 0)
                                    {
                                        final IError er = IError.make(error);
                                        if (er != null)
                                        {
                                            _logger.log(Level.INFO, "Failed to write audio packet (samp_pts: {0}, pkt_pts: {1}): {2} {3}", new Object[]{
                                                                                ptsInUs,
                                                                                packet.getPts(),
                                                                                er.getErrorNumber(),
                                                                                er.getDescription(),
                                                                            });
                                        }
                                    }
                                }
                            }
                            finally
                            {
                                // delete releases the packet's native memory whether or not the
                                // write succeeded.
                                if (packet != null)
                                {
                                    packet.delete();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFlush()
                    {
                        // The Tatvik encoder's flush feeds into the same listener as the stream
                        // coders, so the container is closed only after all of them have flushed.
                        encoderListener.onFlush();
                    }
                });

                // The encoder is set up for 16-bit little-endian mono PCM at 44100 Hz, so byte
                // arrays passed in through pushPacket are read in that layout.
                final AACEncoder.Config aacConfig = new AACEncoder.Config();
                aacConfig.setBitRate(AAC_BITRATE);
                aacConfig.isBigEndian(false);
                aacConfig.setNumbChannels(DEFAULT_NUMB_CHANNELS);
                aacConfig.setNumBytesPerSample(2);
                aacConfig.setSampleRate(DEFAULT_SAMPLE_RATE);
                _tatvikAACCoder.init(aacConfig, 1024);
            }
            else
            {
                _aEncoder = new AudioStreamCoder(_mediaWriter,
                                                 _aStreamCoder,
                                                 _aStreamCoder.getStream().getIndex(),
                                                 muxerLock,
                                                 AudioStreamCoder.DEFAULT_FRAME_BUFFER_SIZE,
                                                 MediaDataUtils.AudioSamples.Defaults.encoderFrameSizeInSamples(_aStreamCoder.getCodecID()),
                                                 _logger,
                                                 encoderListener);
                // Read once here. setDeletePacketsAfterUse, copyPackets and isDebug must be called
                // before configure() to reach the encoders.
                _aEncoder.deletePacketsAfterUse(getDeletePacketsAfterUse());
                _aEncoder.copyPackets(copyPackets());
                _aEncoder.isDebug(_isDebug);
            }
        }

        //Prepare to encode video
        if (hasVideoStream())
        {
            _vEncoder = new VideoStreamCoder(_mediaWriter,
                                             _vStreamCoder,
                                             _vStreamCoder.getStream().getIndex(),
                                             muxerLock,
                                             VideoStreamCoder.DEFAULT_FRAME_BUFFER_SIZE,
                                             _logger,
                                             targetFPS(),
                                             encoderListener);

            // Same as audio: these flags are read once, at configure time.
            _vEncoder.deletePacketsAfterUse(getDeletePacketsAfterUse());
            _vEncoder.copyPackets(copyPackets());
            _vEncoder.isDebug(_isDebug);
        }

        if (_isDebug)
        {
            dumpDebug();
        }

        return true;
    }

    /**
     * <p>
     *      Startup of the encoding process.
     * </p>
     *
     * @pre The method configure() is called.
     */
    public boolean startup()
    {
        // Video starts before audio. Returns true even if no encoder exists.
        if (_vEncoder != null)
        {
            _vEncoder.startup();
        }

        if (_useTatvikAACEncoder)
        {
            if (_tatvikAACCoder != null)
            {
                _tatvikAACCoder.start(false,
                                      true);
            }
        }
        else if (_aEncoder != null)
        {
            _aEncoder.startup();
        }
        return true;
    }

    /**
     * <p>
     *     Pause the encoding process.
     * </p>
     *
     * @pre startup()
     */
    public boolean pauseProcessing()
    {
        // Returns true even if no encoder exists. Only the audio encoder chosen by
        // _useTatvikAACEncoder is paused.
        if (_useTatvikAACEncoder)
        {
            if (_tatvikAACCoder != null)
            {
                _tatvikAACCoder.pause();
            }
        }
        else if (_aEncoder != null)
        {
            _aEncoder.pauseProcessing();
        }

        if (_vEncoder != null)
        {
            _vEncoder.pauseProcessing();
        }

        return true;
    }

    /**
     * <p>
     *     Resume the encoding process.
     * </p>
     *
     * @pre startup()
     */
    public boolean resumeProcessing()
    {
        if (_useTatvikAACEncoder)
        {
            if (_tatvikAACCoder != null)
            {
                _tatvikAACCoder.resume();
            }
        }
        else if (_aEncoder != null)
        {
            _aEncoder.resumeProcessing();
        }

        if (_vEncoder != null)
        {
            _vEncoder.resumeProcessing();
        }
        return true;
    }

    /**
     * <p>
     *      Graceful shutdown of the encoding process.
     * </p>
     *
     * @pre startup()
     */
    public boolean shutdown()
    {
        // Stops audio before video. Returns true even if no encoder exists.
        if (_useTatvikAACEncoder)
        {
            if (_tatvikAACCoder != null)
            {
                _tatvikAACCoder.stop();
            }
        }
        else if (_aEncoder != null)
        {
            _aEncoder.shutdown();
        }

        if (_vEncoder != null)
        {
            _vEncoder.shutdown();
        }

        return true;
    }

    /**
     * <p>
     *      Dumps out the debug information to the logger.
     * </p>
     *
     * @pre _mediaWriter != null
     */
    public final void dumpDebug()
    {
        if (_aStreamCoder != null)
        {
            _logger.info( new StringBuilder().append("Audio Coder:\n")
                                             .append("Audio frame size: ").append(_aStreamCoder.getAudioFrameSize()).append("\n")
                                             .append("Bitrate: ").append(_aStreamCoder.getBitRate()).append("\n")
                                             .append("Bitrate Tolerance: ").append(_aStreamCoder.getBitRateTolerance()).append("\n")
                                             .append("Channels: ").append(_aStreamCoder.getChannels()).append("\n")
                                             .append("Codec: ").append(_aStreamCoder.getCodec()).append("\n")
                                             .append("Codec ID: ").append(_aStreamCoder.getCodecID()).append("\n")
                                             .append("Codec Tag: ").append(_aStreamCoder.getCodecTag()).append("\n")
                                             .append("Codec Tag[]: ").append(_aStreamCoder.getCodecTagArray()).append("\n")
                                             .append("Codec Type: ").append(_aStreamCoder.getCodecType()).append("\n")
                                             .append("Flags: ").append(_aStreamCoder.getFlags()).append("\n")
                                             .append("Default audio frame size: ").append(_aStreamCoder.getDefaultAudioFrameSize()).append("\n")
                                             .append("Sample format: ").append(_aStreamCoder.getSampleFormat()).append("\n")
                                             .append("Sample rate: ").append(_aStreamCoder.getSampleRate()).append("\n")
                                             .append("Next Predicted PTS: ").append(_aStreamCoder.getNextPredictedPts()).append("\n")
                                             .append("Num Dropped Frames: ").append(_aStreamCoder.getNumDroppedFrames()).append("\n")
                                             .append("Properties: ").append(Collections2.transform(_aStreamCoder.getPropertyNames(),
                                                                                                   new Function<String,String>()
                                                                                                   {
                                                                                                       @Override
                                                                                                       public String apply(String key)
                                                                                                       {
                                                                                                           return (key + "=" +_aStreamCoder.getPropertyAsString(key));
                                                                                                       }
                                                                                                   })).append("\n")
                                             .toString()
                              );

        }

        if (_vStreamCoder != null)
        {
            _logger.info( new StringBuilder().append("Video Coder:\n")
                                             .append("Size: ").append(_vStreamCoder.getWidth()).append("x").append(_vStreamCoder.getHeight()).append("\n")
                                             .append("Automatically Stamp Packets For Stream: ").append(_vStreamCoder.getAutomaticallyStampPacketsForStream()).append("\n")
                                             .append("Bitrate: ").append(_vStreamCoder.getBitRate()).append("\n")
                                             .append("Bitrate Tolerance: ").append(_vStreamCoder.getBitRateTolerance()).append("\n")
                                             .append("Codec: ").append(_vStreamCoder.getCodec()).append("\n")
                                             .append("Codec ID: ").append(_vStreamCoder.getCodecID()).append("\n")
                                             .append("Codec Tag: ").append(_vStreamCoder.getCodecTag()).append("\n")
                                             .append("Codec Type: ").append(_vStreamCoder.getCodecType()).append("\n")
                                             .append("Direction: ").append(_vStreamCoder.getDirection()).append("\n")
                                             .append("Flags: ").append(_vStreamCoder.getFlags()).append("\n")
                                             .append("Framerate: ").append(_vStreamCoder.getFrameRate()).append("\n")
                                             .append("Quality: ").append(_vStreamCoder.getGlobalQuality()).append("\n")
                                             .append("Next Predicted PTS: ").append(_vStreamCoder.getNextPredictedPts()).append("\n")
                                             .append("Num Dropped Frames: ").append(_vStreamCoder.getNumDroppedFrames()).append("\n")
                                             .append("Num Pictures In GOP: ").append(_vStreamCoder.getNumPicturesInGroupOfPictures()).append("\n")
                                             .append("Pixel Type: ").append(_vStreamCoder.getPixelType()).append("\n")
                                             .append("Properties: ").append(Collections2.transform(_vStreamCoder.getPropertyNames(),
                                                                                                   new Function<String,String>()
                                                                                                       {
                                                                                                           @Override
                                                                                                           public String apply(String key)
                                                                                                           {
                                                                                                               return (key + "=" +_vStreamCoder.getPropertyAsString(key));
                                                                                                           }
                                                                                                       })).append("\n")
                                             .toString()
                              );

        }

        _logger.info( new StringBuilder().append("Container:").append("\n")
                                         .append("Container Format: ").append(_mediaWriter.getContainer().getContainerFormat()).append("\n")
                                         .append("Header Written: ").append(_mediaWriter.getContainer().isHeaderWritten()).append("\n")
                                         .append("Open: ").append(_mediaWriter.getContainer().isOpened()).append("\n")
                                         .append("Flags: ").append(_mediaWriter.getContainer().getFlags()).append("\n")
                                         .append("Format: ").append(_mediaWriter.getContainer().getFormat()).append("\n")
                                         .append("Input Buffer Length: ").append(_mediaWriter.getContainer().getInputBufferLength()).append("\n")
                                         .append("Max Delay: ").append(_mediaWriter.getContainer().getMaxDelay()).append("\n")
                                         .append("Meta Data: ").append(_mediaWriter.getContainer().getMetaData()).append("\n")
                                         .append("ReadRetryCount: ").append(_mediaWriter.getContainer().getReadRetryCount()).append("\n")
                                         .append("Type: ").append(_mediaWriter.getContainer().getType()).append("\n")
                                         .append("URL: ").append(_mediaWriter.getContainer().getURL()).append("\n")
                                         .append("Properties: ").append(Collections2.transform(_mediaWriter.getContainer().getPropertyNames(),
                                                                                               new Function<String,String>()
                                                                                               {
                                                                                                    @Override
                                                                                                   public String apply(String key)
                                                                                                   {
                                                                                                       return (key + "=" +_mediaWriter.getContainer().getPropertyAsString(key));
                                                                                                   }
                                                                                               })).append("\n")
                                         .toString()
                          );

        _logger.info( new StringBuilder().append("Media Writer:").append("\n")
                                         .append("Default Pixel Type: ").append(_mediaWriter.getDefaultPixelType()).append("\n")
                                         .append("Default Sample Format: ").append(_mediaWriter.getDefaultSampleFormat()).append("\n")
                                         .append("Default Timebase: ").append(_mediaWriter.getDefaultTimebase()).append("\n")
                                         .append("Will Force Interleave: ").append(_mediaWriter.willForceInterleave()).append("\n")
                                         .append("Will Mask Late Stream Exceptions: ").append(_mediaWriter.willMaskLateStreamExceptions()).append("\n")
                                         .toString()
                          );
    }

    public final boolean getAttemptToCorrectInputVideoFrames()
    {
        return _attemptToCorrectInputVideoFrames;
    }

    public final void setAttemptToCorrectInputVideoFrames(final boolean attemptToCorrectInputVideoFrames)
    {
        _attemptToCorrectInputVideoFrames = attemptToCorrectInputVideoFrames;
    }

    public final boolean getDropFramesIfBusy()
    {
        return _dropFramesIfBusy;
    }

    public final void setDropFramesIfBusy(final boolean dropFramesIfBusy)
    {
        _dropFramesIfBusy = dropFramesIfBusy;
    }

    public final boolean getFlushBufferBeforeReconfiguring()
    {
        return _flushBufferBeforeReconfiguring;
    }

    public final void setFlushBufferBeforeReconfiguring(final boolean flushBufferBeforeReconfiguring)
    {
        _flushBufferBeforeReconfiguring = flushBufferBeforeReconfiguring;
    }

    public final boolean getDeletePacketsAfterUse()
    {
        return _deletePacketsAfterUse;
    }

    public final void setDeletePacketsAfterUse(final boolean deletePacketsAfterUse)
    {
        _deletePacketsAfterUse = deletePacketsAfterUse;
    }

    /**
     * <p>
     *     When set to TRUE, the packet passed into the onEncode() callback, from the video/audio encoder,
     *     is copied and any modifications made to the packet does not effect the original packet passed into
     *     the pushpacket method.
     * </p>
     *
     * @return Whether to copy the packet before emitting the event
     */
    public final boolean copyPackets()
    {
        return _copyPackets;
    }

    public final void copyPackets(final boolean copyPackets)
    {
        _copyPackets = copyPackets;
    }

    public final MediaTypes.Encoder getMediaType()
    {
        return _config.getMediaType();
    }

    public final boolean setMediaType(final MediaTypes.Encoder mediaType)
    {
        return _config.setMediaType(mediaType);
    }

    public final boolean isDebug()
    {
        return _isDebug;
    }

    public final void isDebug(final boolean isDebug)
    {
        _isDebug = isDebug;
    }

    public final boolean hasPreset()
    {
        return _config.hasPreset();
    }

    public final String getPresetURL()
    {
        return _config.getPresetURL();
    }

    public final boolean setPresetURL(final String presetURL)
    {
        return _config.setPresetURL(presetURL);
    }

    public final String getWellFormedFullPath()
    {
        return _config.getWellFormedFullPath();
    }

    public final String getOutputDirectory()
    {
        return _config.getOutputDirectory();
    }

    public final String getFilename()
    {
        return _config.getFilename();
    }

    public final String getExtension()
    {
        return _config.getExtension();
    }

    /**
     * Updates the absolute directory to where the media is.
     *
     * @param absoluteDirectory  The full path where the media is stored. This value should not include trailing slashes "/" and windows characters "\".
     * @param filenameWithoutExtension The name of your media file, without the extension.
     * @param extension The resource extension.
     */
    public final boolean updateOutputPath(final String absoluteDirectory,
                                          final String filenameWithoutExtension,
                                          final String extension)
    {
        return _config.updateOutputPath(absoluteDirectory,
                                        filenameWithoutExtension,
                                        extension);
    }

    public final int getWidth()
    {
        return _config.getWidth();
    }

    public final int getHeight()
    {
        return _config.getHeight();
    }

    /**
     * Updates the width/height of the video.
     *
     * @param width The new width to encode the video with.
     * @param height The new height to encode the video with.
     */
    public final boolean updateDimensions(final int width, final int height)
    {
        return _config.updateDimensions(width, height);
    }

    /**
     * Returns the frames per seconds the media will be written to.
     * @return The FPS.
     */
    public final double targetFPS()
    {
        return _config.getTargetFPS();
    }

    public static void setAACEncoderImpl(AACEncoderImpl impl)
    {
        // Affects writers configured after the call, not ones already configured.
        _aacImpl = impl;
    }

    public static AACEncoderImpl getAACEncoderImpl()
    {
        return _aacImpl;
    }

// -------------------------------------------
// [ END - Public methods ]
// -------------------------------------------

// -------------------------------------------
// [ BEGIN - Helper methods ]
// -------------------------------------------

    public final String getID()
    {
        return _config.getID();
    }

    public final List<Listener> getMediaListeners()
    {
        // Returns the live list, not a copy. Changes made through it bypass the configuration
        // lock.
        return _listeners;
    }

    public final boolean hasAudioStream()
    {
        return _config.hasAudioStream();
    }

    public final boolean hasVideoStream()
    {
        return _config.hasVideoStream();
    }

    public final boolean isConfigured()
    {
        return _config.isLocked();
    }

    public final ICodec.ID getAudioCodecID()
    {
        return _config.getAudioCodecID();
    }

    public final int getNumberOfChannels()
    {
        return _config.getNumberOfChannels();
    }

    public final int getSampleRate()
    {
        return _config.getSampleRate();
    }

    public final ICodec.ID getVideoCodecID()
    {
        return _config.getVideoCodecID();
    }

    /**
     * Returns the duration of the media container.
     *
     * @return The duration of the media container.
     */
    public final long getMediaDuration()
    {
        // _mediaWriter is set only by configure(), so call this only after configure() has
        // succeeded.
        return _mediaWriter.getContainer().getDuration();
    }

    public final void setLogger(Logger logger)
    {
        // The stream encoders receive the logger in configure(). A later call reaches only this
        // class's own logging.
        _logger = logger;
    }

    /**
     * <p>
     *     Whether the audio and video encoders have finished flushing all of their encoded packets to the writer
     *     for processing.
     * </p>
     *
     * @pre shutdown()
     * @return Whether the audio and video encoders have finished flushing all of their encoded packets to the writer
     *     for processing.
     */
    public final boolean isAllFlushed()
    {
        synchronized (ENCODER_EVENT_LOCK)
        {
            // An encoder that was never created counts as flushed, so with no encoders this
            // returns true. Only the audio encoder chosen by _useTatvikAACEncoder is checked.
            if (_vEncoder != null)
            {
                if (!_vEncoder.hasFlushed())
                {
                    return false;
                }
            }

            if (_useTatvikAACEncoder)
            {
                if (_tatvikAACCoder != null)
                {
                    if(!_tatvikAACCoder.hasFlushed())
                    {
                        return false;
                    }
                }
            }
            else if (_aEncoder != null)
            {
                if (!_aEncoder.hasFlushed())
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * <p>
     *     Whether the audio and video encoders are in the process of flush out all of their encoded packets to the writer
     *     for processing.
     * </p>
     *
     * @pre shutdown()
     * @return Whether the audio and video encoders are in the process of flush out all of their encoded packets to the writer
     *     for processing.
     */
    public final boolean isAllShuttingDown()
    {
        synchronized (ENCODER_EVENT_LOCK)
        {
            // Follows the same rule as isAllFlushed: a missing encoder counts as shutting down.
            if (_vEncoder != null)
            {
                if (!_vEncoder.isShuttingDown())
                {
                    return false;
                }
            }

            if (_useTatvikAACEncoder)
            {
                if (_tatvikAACCoder != null)
                {
                    if(!_tatvikAACCoder.isShuttingDown())
                    {
                        return false;
                    }
                }
            }
            else if (_aEncoder != null)
            {
                if (!_aEncoder.isShuttingDown())
                {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * <p>
     *     Whether the audio and video encoders have shutdown and flushed out all of their encoded packets to the writer
     *     for processing.
     * </p>
     *
     * @pre shutdown()
     * @return Whether the audio and video encoders have shutdown and flushed out all of their encoded packets to the writer
     *     for processing.
     */
    public final boolean isAllShutdown()
    {
        synchronized (ENCODER_EVENT_LOCK)
        {
            // Follows the same rule as isAllFlushed: a missing encoder counts as shut down.
            if (_vEncoder != null)
            {
                if (!_vEncoder.isShutdown())
                {
                    return false;
                }
            }

            if (_useTatvikAACEncoder)
            {
                if (_tatvikAACCoder != null)
                {
                    if(!_tatvikAACCoder.isShutdown())
                    {
                        return false;
                    }
                }
            }
            else if (_aEncoder != null)
            {
                if (!_aEncoder.isShutdown())
                {
                    return false;
                }
            }

            return true;
        }
    }

    @Override
    public final String toString()
    {
        return ToStringBuilder.reflectionToString(this);
    }

    private void releaseMediaWriter()
    {
        try
        {
            _mediaWriter.close();
        }
        catch (Exception ex)
        {
            _logger.log(Level.WARNING, "Closing media writer failed: {0}", ex);
        }
        _mediaWriter = null;
        _config.compareAndSetLock(true, false);
    }

    private Tuple.Partial applyEncodingProfileSettings()
    {
        return applyEncodingProfileSettings(false);
    }

    private Tuple.Partial applyEncodingProfileSettings(boolean failOnInvalidPresetProperty)
    {
        Tuple.Partial retVal = Tuple.Partial.TYPE.FALSE.asPartial();
        if (_mediaWriter == null)
        {
            _logger.warning("Cannot apply encoding profile settings because the MediaWriter is null.");
            return retVal;
        }

        // Prepare video/audio streams
        if (hasVideoStream())
        {
            // Guava's Optional.get throws IllegalStateException when the value is absent. If the
            // container has no stream of this type, configure() is aborted.
            _vStreamCoder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_VIDEO,
                                                                                _mediaWriter.getContainer())
                                                  .get();
        }

        if (hasAudioStream())
        {
            _aStreamCoder = XugglerFactory.Decoder.returnFirstStreamCoderOfType(ICodec.Type.CODEC_TYPE_AUDIO,
                                                                                _mediaWriter.getContainer())
                                                  .get();
        }

        //--------------------------------------
        //Apply the encoding profile settings for the audio
        //--------------------------------------

        int aBitrateInKb = 128;  //Bitrate reserved for the audio stream
        if (_aStreamCoder != null)
        {
            applyPropertiesTo(_aStreamCoder, AAC_BITRATE);
        }

        //--------------------------------------
        //Apply the encoding profile settings for the video
        //--------------------------------------
        if (_vStreamCoder != null)
        {
            /**
             * Must set the resolution of the video.
             */
            _vStreamCoder.setWidth(getWidth());
            // Width and height are taken from the configuration before any keyword or preset
            // settings are applied.
            _vStreamCoder.setHeight(getHeight());

            // Keywords come first. The preset file is tried only when applyKeywordsTo returns
            // FALSE, meaning no usable preset keyword or a keyword the coder rejected. A PARTIALLY
            // result counts as at least partially valid, so it skips the file.
            retVal = applyKeywordsTo(_vStreamCoder);
            if (!retVal.getType().isAtLeastPartiallyValid())
            {
                retVal = applyPresetTo(_vStreamCoder,
                                  failOnInvalidPresetProperty);
            }

            if (_vStreamCoder.getCodecID() == ICodec.ID.CODEC_ID_H264)
            {
                // Applies only to H.264. A VBV max rate takes precedence; the target bitrate is
                // used only when no max rate is set.
                if (_config.maxBitrateInKb() > 0 && _config.bufSizeInKb() >= 0)
                {
                    int bufSizeInKb = _config.bufSizeInKb();
                    int maxBitrateInKb = _config.maxBitrateInKb();
                    if (_aStreamCoder != null)  //Leave room for the audio stream in the VBV budget
                    {
                        // When audio is present, its 128 Kb share comes out of the video VBV
                        // budget. The max rate is cut in proportion to bufsize/maxrate. For
                        // example, bufsize 2000 and maxrate 1000 give a factor of 2.0, so bufsize
                        // becomes 1872 and maxrate becomes 1000 - 256 = 744. maxBitrateInKb > 0
                        // was checked above, so the divisor is never zero.
                        float bitrateDelayFactor = ((float)bufSizeInKb / (float)maxBitrateInKb);
                        bufSizeInKb -= aBitrateInKb;
                        maxBitrateInKb -= (int)(bitrateDelayFactor * aBitrateInKb);
                    }

                    _vStreamCoder.setProperty("vbv-bufsize",
                                              bufSizeInKb);
                    _vStreamCoder.setProperty("vbv-maxrate",
                                              maxBitrateInKb);
                    _logger.log(Level.INFO, "Set vbv-bufsize {0} [Kb] & vbv-maxrate {1} [Kb].", new Object[]{
                                                        bufSizeInKb,
                                                        maxBitrateInKb
                                                    });

                }
                else if (_config.targetBitrateInKb() > 0)
                {
                    // Converts Kb to bits by multiplying by 1000, so 2500 becomes 2,500,000.
                    // Qscale is turned off so the coder is driven by the bitrate rather than a
                    // fixed quality scale.
                    int targetBitrateBits = _config.targetBitrateInKb() * 1000;
                    _vStreamCoder.setFlag(IStreamCoder.Flags.FLAG_QSCALE,
                                          false);
                    _vStreamCoder.setBitRate(targetBitrateBits);
                    _vStreamCoder.setProperty("b",
                                              targetBitrateBits);
                    _logger.log(Level.INFO, "Set target bitrate: {0} [b].", targetBitrateBits);
                }
            }
        }

        // Passes on the interleave flag that was forced to true at the start of configure().
        _mediaWriter.setForceInterleave(_config.willForceInterleave());

        return retVal;
    }

    private Tuple.Partial applyKeywordsTo(IStreamCoder videoStreamCoder)
    {
        // Returns FALSE when the preset keyword is not set or the coder rejects it. Returns TRUE
        // only when both preset and tune apply, and PARTIALLY when the tune keyword is missing or
        // rejected. Keywords are not checked against PRESET_KEYWORDS; a negative setProperty
        // result is the only rejection test.
        final String presetKeyword = _config.getPresetKeyword();
        if (!Validate.isValid(presetKeyword))
        {
            return Tuple.Partial.TYPE.FALSE.asPartial("Failed to parse the preset keyword (" + presetKeyword + ")");
        }

        if (videoStreamCoder.setProperty("preset", presetKeyword) < 0)
        {
            return Tuple.Partial.TYPE.FALSE.asPartial("Failed to apply the preset keyword (" + presetKeyword + ")");
        }

        boolean tuneKeywordSucceeded = false;
        final String tuneKeyword = _config.getTuneKeyword();
        if (Validate.isValid(tuneKeyword))
        {
            tuneKeywordSucceeded = videoStreamCoder.setProperty("tune", tuneKeyword) >= 0;
        }

        _logger.log(Level.INFO, "VideoStreamCoder configured with presetKeyword {0}{1}", new Object[]{
                                presetKeyword,
                                tuneKeywordSucceeded
                                ? " " + "tuneKeyword" + " " + tuneKeyword
                                : "",
                            });

        return tuneKeywordSucceeded
               ? Tuple.Partial.TYPE.TRUE.asPartial()
               : Tuple.Partial.TYPE.PARTIALLY.asPartial("The tune keyword (" + tuneKeyword +") failed to parse properly.");
    }

    private Tuple.Partial applyPresetTo(IStreamCoder vStreamCoder,
                                        boolean failOnInvalidPresetProperty)
    {
        com.obmevan.encode.media.xuggler.writer.util.Configuration.PresetValidationResult result;
        // Falls back to preset=ultrafast in four cases: no existing preset file is set, the file
        // cannot be loaded, none of its entries apply, or, with failOnInvalidPresetProperty, any
        // single entry fails. Only the no-file case returns PARTIALLY. Every other path returns
        // TRUE, even after falling back.
        Properties defaultPreset = new Properties();
        defaultPreset.setProperty("preset", "ultrafast");
        if (!hasPreset())
        {
            _logger.info("No preset specified, so defaulting");
            com.obmevan.encode.media.xuggler.writer.util.Configuration.configure(defaultPreset, vStreamCoder);

            return Tuple.Partial.TYPE.PARTIALLY.asPartial("No preset specified so defaulting to (" + defaultPreset + ")");
        }

        //Attempt to apply it
        try
        {
            _logger.log(Level.INFO, "Attempting to configure using preset {0}", getPresetURL());
            // hasPreset only means the file existed when the URL was set. A file removed since
            // then ends up in the catch below.
            result = com.obmevan.encode.media.xuggler.writer.util.Configuration.configure(new File(getPresetURL()), vStreamCoder);

            //If we are told to fail on an invalid preset property (a property that wasn't set, for some reason, even though the key/value is valid)
            if (failOnInvalidPresetProperty && !result.getInvalidParameters().isEmpty())
            {
                _logger.log(Level.WARNING, "Preset ({0}) was invalid, so defaulting", getPresetURL());
                result = com.obmevan.encode.media.xuggler.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
            }

            //Fall back to the default when nothing from the preset was applied
            if(result.getValidParameters().isEmpty())
            {
                _logger.log(Level.WARNING, "Entire preset ({0}) was invalid, so defaulting", getPresetURL());
                result = com.obmevan.encode.media.xuggler.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
            }

            for (Map.Entry<String, com.obmevan.encode.media.xuggler.writer.util.Configuration.PresetValidationResult.InvalidValue> entry : result.getInvalidParameters().entrySet())
            {
                String key = entry.getKey();
                com.obmevan.encode.media.xuggler.writer.util.Configuration.PresetValidationResult.InvalidValue value = entry.getValue();
                _logger.log(Level.WARNING, "Invalid value {0} for key {1} in preset ({2}): {3}", new Object[]{value.getValue(), key, getPresetURL(), value.getErrorString()});
            }
        }
        catch (Exception ex)
        {
            _logger.log(Level.WARNING,
                        "Failed to load preset (" + getPresetURL() + "): " + ex.getLocalizedMessage() + ". Defaulting...",
                        ex);
            result = com.obmevan.encode.media.xuggler.writer.util.Configuration.configure(defaultPreset, vStreamCoder);
        }

        _logger.log(Level.INFO, "VideoStreamCoder configured with properties: {0}", ImmutableList.copyOf(Iterables.transform(result.getValidParameters().entrySet(), new Function<Map.Entry<String, String>, String>()
                {
                    @Override
                    public final String apply(Map.Entry<String, String> entry)
                    {
                        return entry.getKey() + "=" + entry.getValue();
                    }
                })));

        return Tuple.Partial.TYPE.TRUE.asPartial();
    }

    private Tuple.Partial applyPropertiesTo(IStreamCoder audioStreamCoder, int bitRate)
    {
        return Tuple.Partial.TYPE.FALSE.asPartial();
    }

 // -------------------------------------------
    // [ END - Helper methods ]
    // -------------------------------------------

    // -------------------------------------------
    // [ BEGIN - Static methods ]
    // -------------------------------------------

    /**
     * Prints a summary of the codec to the given stream.
     * @param printStream The stream to print to.
     * @param codec The codec to log.
     */
    public static void logCodec( final PrintStream printStream,
                                 final ICodec codec)
    {
        StringBuffer summary = new StringBuffer("Codec:: ");

        // notFirst puts ", " only between items, for example "SampleRates:[44100, 48000], ".
        boolean notFirst = false;
        summary.append("Channel layouts:[");
        for (Long channelLayout: codec.getSupportedAudioChannelLayouts())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;

            summary.append(channelLayout);
        }
        summary.append("], ");

        notFirst = false;
        summary.append("Sample Formats:[");
        for (final IAudioSamples.Format format: codec.getSupportedAudioSampleFormats())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;

            summary.append(format);
        }
        summary.append("], ");

        notFirst = false;
        summary.append("SampleRates:[");
        for (final Integer sampleRates : codec.getSupportedAudioSampleRates())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;

            summary.append(sampleRates);
        }
        summary.append("], ");

        notFirst = false;
        summary.append("Frame Rate:[");
        for (final IRational frameRates: codec.getSupportedVideoFrameRates())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;

            summary.append(frameRates);
        }
        summary.append("], ");

        notFirst = false;
        summary.append("PixelFormat:[");
        for (final IPixelFormat.Type pixelFormat: codec.getSupportedVideoPixelFormats())
        {
            if (notFirst)
            {
                summary.append(", ");
            }
            notFirst = true;
            summary.append(pixelFormat);
        }
        summary.append("]");

        printStream.println(summary.toString());
    }

    /**
     * A writer that does no encoding; pushed packets are handed straight back to their callback.
     */
    public static final class Option extends XugglerMediaWriter
    {
        /**
         * A single shared instance. Listeners registered on it build up in one list across every
         * caller.
         */
        public static final XugglerMediaWriter.Option INVALID = new XugglerMediaWriter.Option("INVALID",
                                                                                              "",
                                                                                              "",
                                                                                              "",
                                                                                              null,
                                                                                              -1,
                                                                                              -1);

        public Option(XugglerMediaWriter template)
        {
            super(template);
        }

        public Option(XugglerMediaWriter.Configuration configurationVO)
        {
            super(configurationVO);
        }

        public Option(XugglerMediaWriter.Configuration configurationVO, boolean configureNow)
        {
            super(configurationVO, configureNow);
        }

        public Option(String id,
                      String outputDirectory,
                      String filename,
                      String extension,
                      ICodec.ID audioCodecID,
                      int numberOfChannels,
                      int sampleRate)
        {
            super(id,
                  outputDirectory,
                  filename,
                  extension,
                  audioCodecID,
                  numberOfChannels,
                  sampleRate);
        }

        public Option(String id,
                      String outputDirectory,
                      String filename,
                      String extension,
                      ICodec.ID videoCodecID,
                      int width,
                      int height,
                      float targetFPS,
                      Object overloadDisambiguator)
        {
            super(id,
                  outputDirectory,
                  filename,
                  extension,
                  videoCodecID,
                  width,
                  height,
                  targetFPS,
                  overloadDisambiguator);
        }

        public Option(String id,
                      String outputDirectory,
                      String filename,
                      String extension,
                      ICodec.ID audioCodecID,
                      int numberOfChannels,
                      int sampleRate,
                      ICodec.ID videoCodecID,
                      int width,
                      int height,
                      float targetFPS)
        {
            super(id,
                  outputDirectory,
                  filename,
                  extension,
                  audioCodecID,
                  numberOfChannels,
                  sampleRate,
                  videoCodecID,
                  width,
                  height,
                  targetFPS);
        }

        private Option(String id,
                       MediaTypes.Encoder mediaType,
                       String outputDirectory,
                       String filename,
                       String extension,
                       ICodec.ID audioCodecID,
                       int numberOfChannels,
                       int sampleRate,
                       ICodec.ID videoCodecID,
                       int width,
                       int height,
                       String presetURL)
        {
            super(id,
                  mediaType,
                  outputDirectory,
                  filename,
                  extension,
                  audioCodecID,
                  numberOfChannels,
                  sampleRate,
                  videoCodecID,
                  width,
                  height,
                  presetURL);
        }

        @Override
        public void pushPacket(Packets packet, Callback<Packets> callback)
        {
            // Hands the packet straight back on the caller's thread, without encoding it.
            callback.on(packet);
        }

        @Override
        public boolean configure()
        {
            // Never locks its configuration, so register and unregister keep working on an Option
            // writer.
            return false;
        }

        @Override
        public boolean startup()
        {
            return false;
        }

        @Override
        public boolean pauseProcessing()
        {
            return false;
        }

        @Override
        public boolean resumeProcessing()
        {
            return false;
        }

        @Override
        public boolean shutdown()
        {
            return false;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Configuration
    {
        public static final String[] AUDIO_EXTENSIONS = new String[]{
                                                                    Extension.MP3,
                                                                    Extension.M4A
                                                              };
        public static final String[] VIDEO_EXTENSIONS = new String[]{Extension.MP4};

        /**
         * These are x264 preset names, in order from fastest to slowest encoding.
         * isValidPresetKeyword checks against this list.
         */
        public static final String[] PRESET_KEYWORDS = {
                                                       "ultrafast",
                                                       "superfast",
                                                       "veryfast",
                                                       "faster",
                                                       "fast",
                                                       "medium",
                                                       "slow",
                                                       "slower",
                                                       "veryslow",
                                                       "placebo"
                                                  };
        /**
         * These are x264 tune names, checked by isValidTuneKeyword.
         */
        public static final String[] TUNE_KEYWORDS   = {
                                                       "film",
                                                       "animation",
                                                       "grain",
                                                       "stillimage",
                                                       "psnr",
                                                       "ssim",
                                                       "fastdecode",
                                                       "zerolatency"
                                                  };

        private String _id;
        private MediaTypes.Encoder _mediaType;
        private boolean _hasAudioCodecConfiguration = false,
                        _hasVideoCodecConfiguration = false;
        /**
         * Once configure() or lockConfiguration() sets this, every setter below refuses changes.
         * It is cleared only through compareAndSetLock(true, false).
         */
        private final AtomicBoolean _isLocked = new AtomicBoolean(false);

        /**
         * <p>The absolute directory to the media + filename + extension.</p>
         * <p>Example: <i>/home/stuff/my_media_is_awesome.m4a</i> (Where the media is called my_media_is_awesome)</p>
         */
        private String _wellFormedFullPath = "";

        /**
         * <p>The absolute directory to the media without the filename and extension.</p>
         * <p>Example: <i>/home/stuff</i> (Where the media is called my_media_is_awesome)</p>
         */
        private String _outputDirectory = "";

        /**
         * <p>The filename only portion of the _wellFormedFullPath</p>
         * <p>Example: <i>my_media_is_awesome</i> (Where the media is called my_media_is_awesome)</p>
         */
        private String _filename = "";

        /**
         * <p>The extension only portion of the _wellFormedFullPath</p>
         * <p>Example: <i>m4a</i> (Where the media is called my_media_is_awesome and has a extension of m4a)</p>
         */
        private String _extension = Extension.OPTION;

        private String _presetURL = "";
        private boolean _hasPresetURL = false;

        private boolean _willForceInterleave = false;

        private String _presetKeyword = "";
        private String _tuneKeyword = "";

        private int _bufSizeInKb = -1;
        private int _maxBitrateInKb = -1;
        private int _targetBitrateInKb = -1;

        /**
         * A VO which contains the audio media specifications
         */
        private final CodecConfig.Audio _audioCodecConfigurationVO = new CodecConfig.Audio();

        /**
         * A VO which contains the video media specifications
         */
        private final CodecConfig.Video _videoCodecConfigurationVO = new CodecConfig.Video();

        private double _targetFPS = 22.0;


        public static Configuration make(final boolean hasAudio,
                                         final boolean hasVideoStream,
                                         final String mediaDirectory,
                                         final String lectureTitle,
                                         final int frameWidth,
                                         final int frameHeight,
                                         final String presetURL)
        {
            return make(hasAudio, hasVideoStream, mediaDirectory, lectureTitle, frameWidth, frameHeight, presetURL, ICodec.ID.CODEC_ID_AAC, ICodec.ID.CODEC_ID_H264);
        }
        public static Configuration make(final boolean hasAudio,
                                         final boolean hasVideoStream,
                                         final String mediaDirectory,
                                         final String lectureTitle,
                                         final int frameWidth,
                                         final int frameHeight,
                                         final String presetURL,
                                         final ICodec.ID audioCodecID,
                                         final ICodec.ID videoCodecID
                                         )
        {
            Configuration retVal;
            // The channel count and sample rate are always the class defaults. AAC gets the m4a
            // extension and any other audio codec gets mp3.
            if (hasAudio && !hasVideoStream)
            {
                // IDs have the form "Audio_" + NAME + "_for_" + title, and the title is also the
                // filename.
                retVal = new Configuration("Audio_" + NAME + "_for_" + lectureTitle,
                                                        mediaDirectory,
                                                        lectureTitle,
                                                        audioCodecID == ICodec.ID.CODEC_ID_AAC ? Extension.M4A : Extension.MP3,
                                                        audioCodecID,
                                                        DEFAULT_NUMB_CHANNELS,
                                                        DEFAULT_SAMPLE_RATE);
            }
            else if (!hasAudio && hasVideoStream)
            {
                retVal = new Configuration("Video_" + NAME + "_for_" + lectureTitle,
                                                        mediaDirectory,
                                                        lectureTitle,
                                                        Extension.MP4,
                                                        videoCodecID,
                                                        frameWidth,
                                                        frameHeight,
                                                        presetURL);
            }
            else if (hasAudio && hasVideoStream)
            {
                retVal = new Configuration("Audio_Video_" + NAME + "_for_" + lectureTitle,
                                           mediaDirectory,
                                           lectureTitle,
                                           Extension.MP4,
                                           audioCodecID,
                                           DEFAULT_NUMB_CHANNELS,
                                           DEFAULT_SAMPLE_RATE,
                                           videoCodecID,
                                           frameWidth,
                                           frameHeight,
                                           presetURL);
            }
            else
            {
                // When there is neither audio nor video, the result is a Configuration.Option with
                // a null codec and the "option" extension. make(Configuration, ...) turns it into
                // a no-op writer.
                retVal = new Option("Option",
                                     mediaDirectory,
                                     lectureTitle,
                                     Extension.OPTION,
                                     (ICodec.ID)null,
                                     frameWidth,
                                     frameHeight,
                                     presetURL);
            }

            return retVal;
        }

        public Configuration()
        {
            super();
        }

        /**
         * <p>
         *     Copy constructor for a media-writer configuration.
         * </p>
         *
         * @param configuration The configuration to copy.
         */
        public Configuration(Configuration configuration)
        {
            // Always builds an AUDIO_VIDEO configuration. Whether each stream is present still
            // depends on whether its codec config validates. Keywords, bitrates, FPS, the
            // interleave flag and the lock state are not copied.
            this(configuration.getID(),
                 configuration.getOutputDirectory(),
                 configuration.getFilename(),
                 configuration.getExtension(),
                 configuration.getAudioCodecID(),
                 configuration.getNumberOfChannels(),
                 configuration.getSampleRate(),
                 configuration.getVideoCodecID(),
                 configuration.getWidth(),
                 configuration.getHeight(),
                 configuration.getPresetURL());
        }

        /**
         * <p>
         *     Constructor for initializing an audio/video media-writer configuration
         * </p>
         *
         * @param id The unique id associated with the writer.
         * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
         * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
         * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
         * @param audioCodecID The CodecDescription ID of the audio codec (e.g., ICodec.ID.CODEC_ID_MP3)
         * @param numberOfChannels The number of channels of the audio stream.
         * @param sampleRate The sample rate of the audio stream.
         * @param videoCodecID The CodecDescription ID of the video codec (e.g., ICodec.ID.CODEC_ID_H264)
         * @param frameWidth The width of the video frames.
         * @param frameHeight The height of the video frames.
         * @param presetURL
         * @param presetKeyword H.264 preset keyword (see PRESET_KEYWORDS)
         * @param tuneKeyword H.264 tune keyword (see TUNE_KEYWORDS)
         */
        public Configuration(final String id,
                             final String outputDirectory,
                             final String filename,
                             final String extension,
                             final ICodec.ID audioCodecID,
                             final int numberOfChannels,
                             final int sampleRate,
                             final ICodec.ID videoCodecID,
                             final int frameWidth,
                             final int frameHeight,
                             final String presetURL,
                             final String presetKeyword,
                             final String tuneKeyword)
        {
            // The path has to be set first, because addAudioStream and addVideoStream pass
            // _wellFormedFullPath to the codec configs.
            this(id,
                 MediaTypes.Encoder.AUDIO_VIDEO,
                 outputDirectory,
                 filename,
                 extension);
            addAudioStream(audioCodecID,
                           null,
                           numberOfChannels,
                           sampleRate);
            addVideoStream(videoCodecID,
                           null,
                           frameWidth,
                           frameHeight);
            setPresetURL(presetURL);
            setPresetKeyword(presetKeyword);
            setTuneKeyword(tuneKeyword);
        }

        /**
         * <p>
         *     Constructor for initializing an audio/video media-writer configuration
         * </p>
         *
         * @param id The unique id associated with the writer.
         * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
         * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
         * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
         * @param audioCodecID The CodecDescription ID of the audio codec (e.g., ICodec.ID.CODEC_ID_MP3)
         * @param numberOfChannels The number of channels of the audio stream.
         * @param sampleRate The sample rate of the audio stream.
         * @param videoCodecID The CodecDescription ID of the video codec (e.g., ICodec.ID.CODEC_ID_H264)
         * @param frameWidth The width of the video frames.
         * @param frameHeight The height of the video frames.
         * @param presetURL
         */
        public Configuration(final String id,
                             final String outputDirectory,
                             final String filename,
                             final String extension,
                             final ICodec.ID audioCodecID,
                             final int numberOfChannels,
                             final int sampleRate,
                             final ICodec.ID videoCodecID,
                             final int frameWidth,
                             final int frameHeight,
                             final String presetURL)
        {
            this(id,
                 MediaTypes.Encoder.AUDIO_VIDEO,
                 outputDirectory,
                 filename,
                 extension);
            addAudioStream(audioCodecID,
                           null,
                           numberOfChannels,
                           sampleRate);
            addVideoStream(videoCodecID,
                           null,
                           frameWidth,
                           frameHeight);
            setPresetURL(presetURL);
        }

        /**
         * <p>
         *     Constructor-helper for building an audio media-writer configuration.
         * </p>
         *
         * @param id The unique id associated with the writer.
         * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
         * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
         * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
         * @param audioCodecID The CodecDescription ID of the audio codec (e.g., ICodec.ID.CODEC_ID_MP3)
         * @param numberOfChannels The number of channels of the audio stream.
         * @param sampleRate The sample rate of the audio stream.
         */
        public Configuration(final String id,
                             final String outputDirectory,
                             final String filename,
                             final String extension,
                             final ICodec.ID audioCodecID,
                             final int numberOfChannels,
                             final int sampleRate)
        {
            this(id,
                 MediaTypes.Encoder.AUDIO,
                 outputDirectory,
                 filename,
                 extension);
            addAudioStream(audioCodecID,
                           null,
                           numberOfChannels,
                           sampleRate);
        }

        /**
         * <p>
         *     Constructor-helper for building a video media-writer configuration.
         * </p>
         *
         * @param id The unique id associated with the writer.
         * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
         * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
         * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
         * @param videoCodecID The CodecDescription ID of the video codec (e.g., ICodec.ID.CODEC_ID_H264)
         * @param frameWidth The width of the video frames.
         * @param frameHeight The height of the video frames.
         */
        public Configuration(final String id,
                             final String outputDirectory,
                             final String filename,
                             final String extension,
                             final ICodec.ID videoCodecID,
                             final int frameWidth,
                             final int frameHeight,
                             final String presetURL)
        {
            this(id,
                 MediaTypes.Encoder.VIDEO,
                 outputDirectory,
                 filename,
                 extension);
            addVideoStream(videoCodecID,
                           null,
                           frameWidth,
                           frameHeight);
            setPresetURL(presetURL);
        }

        public Configuration(final String id,
                             final MediaTypes.Encoder mediaType,
                             final String outputDirectory,
                             final String filename,
                             final String extension)
        {
            this(id,
                 outputDirectory,
                 filename,
                 extension);
            setMediaType(mediaType);
        }

        /**
         * Base constructor setting the id and output path.
         *
         * @param id The unique id associated with the writer.
         * @param outputDirectory The directory to where the media exists (e.g., C:\\Documents and Settings\\This\\Is\\The\\Directory). NOTE: You should not include the slash "/" nor an upper one "~" character on your input.
         * @param filename The name of the media source you wish to dump the data into (e.g., stuff_about_school)
         * @param extension The expected extension of your media source that you wish to dump into (e.g., mp3, wav, m4a, avi, mp4)
         */
        private Configuration(final String id,
                              final String outputDirectory,
                              final String filename,
                              final String extension)
        {
            this._id = id;
            updateOutputPath(outputDirectory,
                             filename,
                             extension);
        }

        public final boolean addAudioStream(final ICodec.ID codecID,
                                            final IMediaWriter mediaWriter,
                                            final int numberOfChannels,
                                            final int sampleRate)
        {
            if (_isLocked.get())
            {
                return false;
            }

            _audioCodecConfigurationVO.updateAudioFormatProperties(numberOfChannels,
                                                                   sampleRate);
            _audioCodecConfigurationVO.updateCodecID(codecID,
                                                     mediaWriter,
                                                     _wellFormedFullPath);
            // hasAudioStream() reports this value. If the codec config is invalid, configure()
            // adds no audio stream.
            _hasAudioCodecConfiguration = _audioCodecConfigurationVO.isValid();

            return _hasAudioCodecConfiguration;
        }

        public final boolean addVideoStream(final ICodec.ID codecID,
                                            final IMediaWriter mediaWriter,
                                            final int frameWidth,
                                            final int frameHeight)
        {
            if (_isLocked.get())
            {
                return false;
            }

            _videoCodecConfigurationVO.updateDimensions(frameWidth, frameHeight);
            _videoCodecConfigurationVO.updateCodecID(codecID,
                                                     mediaWriter,
                                                     _wellFormedFullPath);
            // hasVideoStream() reports this value. If the codec config is invalid, configure()
            // adds no video stream.
            _hasVideoCodecConfiguration = _videoCodecConfigurationVO.isValid();

            return _hasVideoCodecConfiguration;
        }

        public final void lockConfiguration()
        {
            // Has no effect if the configuration is already locked.
            _isLocked.compareAndSet(false, true);
        }

        public final boolean setMediaType(final MediaTypes.Encoder mediaType)
        {
            if (_isLocked.get())
            {
                return false;
            }

            // A null type, or one equal to the current type, returns false.
            if(mediaType != null && mediaType != _mediaType)
            {
                _mediaType = mediaType;
                return true;
            }

            return false;
        }

        /**
         * Updates the absolute directory to where the media is.
         *
         * @param absoluteDirectory  The full path where the media is stored. This value should not include trailing slashes "/" and windows characters "\".
         * @param filenameWithoutExtension The name of your media file, without the extension.
         * @param extension The resource extension.
         */
        public final boolean updateOutputPath(final String absoluteDirectory,
                                           final String filenameWithoutExtension,
                                           final String extension)
        {
            if (_isLocked.get())
            {
                return false;
            }

            // Returns false and changes nothing when any part fails validation or when all three
            // equal the current values.
            if (!(Validate.isValid(absoluteDirectory, filenameWithoutExtension, extension)) ||
                StringValidator.isEqual(absoluteDirectory, filenameWithoutExtension, extension,
                                        this._outputDirectory, this._filename, this._extension))
            {
                return false;
            }

            this._outputDirectory = absoluteDirectory;
            this._filename = filenameWithoutExtension;
            this._extension = extension;
            // For example, "/home/stuff", "lecture" and "m4a" give "/home/stuff/lecture.m4a" where
            // the separator is "/".
            this._wellFormedFullPath = absoluteDirectory + File.separator + filenameWithoutExtension + "." + extension;

            return true;
        }

        public final boolean setPresetURL(final String presetURL)
        {
            if (_isLocked.get())
            {
                return false;
            }

            this._presetURL = presetURL;
            // The file's existence is checked only at this moment. A file created later is not
            // seen until setPresetURL is called again.
            this._hasPresetURL = presetURL != null && !presetURL.isEmpty() && new File(this._presetURL).exists();
            return true;
        }

        public final boolean setPresetKeyword(final String presetKeyword)
        {
            if (_isLocked.get())
            {
                return false;
            }

            this._presetKeyword = presetKeyword;
            return true;
        }

        public final boolean setTuneKeyword(final String tuneKeyword)
        {
            if (_isLocked.get())
            {
                return false;
            }

            this._tuneKeyword = tuneKeyword;
            return true;
        }

        public final boolean setMaxBitrateInKb(final int bufSizeInKb, final int maxBitrateInKb)
        {
            if (_isLocked.get())
            {
                return false;
            }

            _bufSizeInKb = bufSizeInKb;
            _maxBitrateInKb = maxBitrateInKb;

            return true;
        }

        public final boolean setTargetBitrateInKb(final int targetBitrateInKb)
        {
            if (_isLocked.get())
            {
                return false;
            }

            _targetBitrateInKb = targetBitrateInKb;

            return true;
        }

        public final boolean setTargetFPS(double targetFPS)
        {
            if (_isLocked.get())
            {
                return false;
            }

            _targetFPS = targetFPS;

            return true;
        }

        public final void willForceInterleave(final boolean willForceInterleave)
        {
            // Silently ignored once the configuration is locked, and there is no return value to
            // check.
            if (_isLocked.get())
            {
                return;
            }

            this._willForceInterleave = willForceInterleave;
        }

        /**
         * Updates the width/height of the video.
         *
         * @param width The new width to encode the video with.
         * @param height The new height to encode the video with.
         */
        public final boolean updateDimensions(int width, int height)
        {
            if (_isLocked.get())
            {
                return false;
            }

            return _videoCodecConfigurationVO.updateDimensions(width, height);
        }

        /**
         * Atomically sets the lock state if it currently has the expected value.
         *
         * @return Whether the lock state was updated.
         */
        public final boolean compareAndSetLock(final boolean expected, final boolean updated)
        {
            return this._isLocked.compareAndSet(expected, updated);
        }

        public final String getID()
        {
            return _id;
        }

        public final boolean isLocked()
        {
            return _isLocked.get();
        }

        /**
         * @return Whether the IMediaWriter will be strict for the time-stamps.
         */
        public final boolean willForceInterleave()
        {
            return _willForceInterleave;
        }

        public final MediaTypes.Encoder getMediaType()
        {
            return _mediaType;
        }

        public final boolean hasAudioStream()
        {
            return _hasAudioCodecConfiguration;
        }

        public final boolean hasVideoStream()
        {
            return _hasVideoCodecConfiguration;
        }

        /**
         * @return Whether a preset URL pointing to an existing file is set.
         */
        public final boolean hasPreset()
        {
            return _hasPresetURL;
        }

        public final String getPresetURL()
        {
            return _presetURL;
        }

        public final String getPresetKeyword()
        {
            return _presetKeyword;
        }

        public final String getTuneKeyword()
        {
            return _tuneKeyword;
        }

        public final int bufSizeInKb()
        {
            return _bufSizeInKb;
        }

        public final int maxBitrateInKb()
        {
            return _maxBitrateInKb;
        }

        public final int targetBitrateInKb()
        {
            return _targetBitrateInKb;
        }

        public final ICodec.ID getAudioCodecID()
        {
            return _audioCodecConfigurationVO.getCodecID();
        }

        public final int getNumberOfChannels()
        {
            return _audioCodecConfigurationVO.getNumberOfChannels();
        }

        public final int getSampleRate()
        {
            return _audioCodecConfigurationVO.getSampleRate();
        }

        public final ICodec.ID getVideoCodecID()
        {
            return _videoCodecConfigurationVO.getCodecID();
        }

        public final int getWidth()
        {
            return _videoCodecConfigurationVO.getWidth();
        }

        public final int getHeight()
        {
            return _videoCodecConfigurationVO.getHeight();
        }

        /**
         * <p>The absolute directory to the media + filename + extension.</p>
         * <p>Example: <i>/home/stuff/my_media_is_awesome.m4a</i> (Where the media is called my_media_is_awesome)</p>
         *
         * @return The full path to the media.
         */
        public final String getWellFormedFullPath()
        {
            return _wellFormedFullPath;
        }

        /**
         * @return The absolute directory to the media without the filename and extension (e.g., <i>/home/stuff</i>)
         */
        public final String getOutputDirectory()
        {
            return _outputDirectory;
        }

        /**
         * @return The filename (without the extension) of the output media.
         */
        public final String getFilename()
        {
            return _filename;
        }

        /**
         * @return The extension only portion of the full system path (e.g., mp3).
         */
        public final String getExtension()
        {
            return _extension;
        }

        /**
         * Returns the frames per seconds the media will be written to.
         * @return The FPS.
         */
        public final double getTargetFPS()
        {
            return _targetFPS;
        }

        @Override
        public final String toString()
        {
            return ToStringBuilder.reflectionToString(this);
        }

        @Override
        public final int hashCode()
        {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public final boolean equals(Object other)
        {
            return EqualsBuilder.reflectionEquals(this, other);
        }

        public static boolean isValidPresetKeyword(String presetKeyword)
        {
            // An exact, case-sensitive match against the list.
            return Validate.isValid(presetKeyword)
                   ? Arrays.asList(PRESET_KEYWORDS).contains(presetKeyword) : false;
        }

        public static boolean isValidTuneKeyword(String tuneKeyword)
        {
            return Validate.isValid(tuneKeyword)
                   ? Arrays.asList(TUNE_KEYWORDS).contains(tuneKeyword) : false;
        }

//**********************************
// [ BEGIN - Static ]
// *********************************

        public static final class Option extends Configuration
        {
            /**
             * A shared instance. Passing it to XugglerMediaWriter.make yields a no-op Option
             * writer.
             */
            public static final Configuration.Option INVALID = new Configuration.Option("",
                                                                                        "",
                                                                                        "",
                                                                                        "");

            public Option(Configuration configuration)
            {
                super(configuration);
            }

            public Option(String id,
                          String outputDirectory,
                          String filename,
                          String extension,
                          ICodec.ID audioCodecID,
                          int numberOfChannels,
                          int sampleRate,
                          ICodec.ID videoCodecID,
                          int frameWidth,
                          int frameHeight,
                          String presetURL)
            {
                super(id,
                      outputDirectory,
                      filename,
                      extension,
                      audioCodecID,
                      numberOfChannels,
                      sampleRate,
                      videoCodecID,
                      frameWidth,
                      frameHeight,
                      presetURL);
            }

            public Option(String id,
                          String outputDirectory,
                          String filename,
                          String extension,
                          ICodec.ID audioCodecID,
                          int numberOfChannels,
                          int sampleRate)
            {
                super(id,
                      outputDirectory,
                      filename,
                      extension,
                      audioCodecID,
                      numberOfChannels,
                      sampleRate);
            }

            public Option(String id,
                          String outputDirectory,
                          String filename,
                          String extension,
                          ICodec.ID videoCodecID,
                          int frameWidth,
                          int frameHeight,
                          String presetURL)
            {
                super(id,
                      outputDirectory,
                      filename,
                      extension,
                      videoCodecID,
                      frameWidth,
                      frameHeight,
                      presetURL);
            }

            public Option(String id,
                          MediaTypes.Encoder mediaType,
                          String outputDirectory,
                          String filename,
                          String extension)
            {
                super(id,
                      mediaType,
                      outputDirectory,
                      filename,
                      extension);
            }

            private Option(String id,
                           String outputDirectory,
                           String filename,
                           String extension)
            {
                super(id,
                      outputDirectory,
                      filename,
                      extension);
            }
        }

        public static interface Extension
        {
            public static final String MP3 = "mp3";
            public static final String M4A = "m4a";
            public static final String MP4 = "mp4";
            public static final String OPTION = "option";
        }
    }

// -------------------------------------------
// [ END - Static methods ]
// -------------------------------------------

// -------------------------------------------
// [ BEGIN - Helper VOs ]
// -------------------------------------------

    public static final class VO
    {
        private VO(){}

        public static final class PacketWithCallback
        {
            /**
             * The default callback when none is given; it ignores the packet.
             */
            public static final Callback<Packets> NOOP = new Callback<Packets>()
            {
                @Override
                public void on(Packets v,
                               Object... options)
                {
                }
            };
            private final Packets _packet;
            private final Callback<Packets> _callback;

            PacketWithCallback(Packets packet)
            {
                this(packet, NOOP);
            }

            PacketWithCallback(Packets packet, Callback<Packets> callback)
            {
                _packet = packet;
                _callback = callback;
            }

            /**
             * Get the packet.
             * @return The packet.
             */
            public Packets getPacket()
            {
                return _packet;
            }

            /**
             * Get the callback.
             * @return The callback.
             */
            public Callback<Packets> getCallback()
            {
                return _callback;
            }
        }
    }

// -------------------------------------------
// [ END - Helper VOs ]
// -------------------------------------------

// -------------------------------------------
// [ BEGIN - Interface ]
// -------------------------------------------

    /**
     * Listens for the FLUSH event emitted from the encoder.
     */
    public interface Listener
    {
        /**
         * A listener that ignores flush events, for callers that need a non-null Listener.
         */
        Listener NOOP = new Listener()
        {
            @Override
            public final void onFlush()
            {
            }
        };

        /**
         * An event which denotes the stream has been flushed.
         */
        void onFlush();
    }

// -------------------------------------------
// [ END - Interface ]
// -------------------------------------------
}
