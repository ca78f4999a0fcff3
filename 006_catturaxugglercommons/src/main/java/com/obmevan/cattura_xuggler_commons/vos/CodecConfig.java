/*
 * Holds the codec choice and stream parameters needed to add an audio or a video stream to a
 * Xuggler IMediaWriter. Audio and Video each wrap a private Codec, which fixes the codec type at
 * construction and resolves the codec ID, falling back to a guess from the output path and type
 * when no usable ID is given. Audio adds a channel count and a sample rate, and Video adds a width
 * and a height. Callers check isValid and then call isStreamAdded to register the stream with a
 * writer.
 */
package com.obmevan.cattura_xuggler_commons.vos;

import com.obmevan.cattura_media_commons.vos.audio.BaseAudioFormatVO;
import com.obmevan.cattura_media_commons.vos.video.BaseVideoDimensionVO;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerFactory;
import com.obmevan.share.utils.data_structures.ModifyIf;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.xuggler.ICodec;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class CodecConfig {

    /**
     * Private so that only the nested Audio and Video types are built.
     */
    private CodecConfig() {
    }

    /**
     * A configuration of required <b>Codec</b> and <b>AudioStreamCoder</b> properties for encoding.
     * <p/>
     * The following java code defines an instance of <b>_audioDeviceInfoVO</b>:
     * <blockquote><pre>
     * _audioDeviceInfoVO = new BaseAudioFormatVO(sampleRate, numberOfChannels, 50000, true);
     * </pre></blockquote>
     */
    public static final class Audio {

        /**
         * Description of a given audio stream's encoder/decoder and their properties
         */
        private Codec _codec;

        /**
         * Property of <b>Codec</b> & <b>AudioStreamCoder</b>
         */
        private final BaseAudioFormatVO _audioDeviceInfoVO;

        /**
         * Defaults give 1 channel at 44100 Hz with no codec ID, writer or path, so the codec ID
         * depends entirely on what guessCodecID returns for a null path and the audio type.
         */
        public Audio() {
            this(
                    null, //ICodec.ID
                    null, // IMediaWriter
                    null, //Path
                    1, //Number of channels
                    44100  //Sample rate
            );
        }

        public Audio(
                final ICodec.ID codecID,
                final IMediaWriter mediaWriter,
                final String outputMediaWellFormedPath,
                final int numberOfChannels,
                final int sampleRate
        ) {
            super();
            _codec = new Codec(ICodec.Type.CODEC_TYPE_AUDIO, codecID, mediaWriter, outputMediaWellFormedPath);
            _audioDeviceInfoVO = new BaseAudioFormatVO(sampleRate, numberOfChannels, 50000, true);
        }

        /**
         * @return <b>Codec</b> Name & <b>AudioStreamCoder</b> Property.
         */
        public ICodec.ID getCodecID() {
            return _codec.getID();
        }

        /**
         * @return Was the <b>Codec</b> Name successfully updated?
         */
        public boolean updateCodecID(
                final ICodec.ID codecID,
                final IMediaWriter mediaWriter,
                final String outputMediaWellFormedPath
        ) {
            // Delegates to Codec.updateID: a null ID, or one the given writer's lookup reports as
            // -1, is swapped for a guess from the path, and false comes back when no guess exists.
            return _codec.updateID(codecID, mediaWriter, outputMediaWellFormedPath);
        }

        public int getNumberOfChannels() {
            return _audioDeviceInfoVO.getChannels();
        }

        public int getSampleRate() {
            return _audioDeviceInfoVO.getSampleRate();
        }

        /**
         * Always reports true; the outcome of the two setters is not examined, so the result does
         * not tell callers whether the values were accepted.
         */
        public boolean updateAudioFormatProperties(final int numberOfChannels, final int sampleRate) {
            _audioDeviceInfoVO.setChannels(numberOfChannels);
            _audioDeviceInfoVO.setSampleRate(sampleRate);
            return true;
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public boolean equals(final Object other) {
            // Reflection compares _codec through Codec's inherited identity equals, and each
            // constructor creates its own Codec, so two distinct Audio objects are never equal.
            return EqualsBuilder.reflectionEquals(this, other);
        }

        /**
         * @return Is the given <b>Codec</b> name and the audio device properties valid?
         */
        public boolean isValid() {
            // Requires a resolved codec ID, and requires Validate.isPositive to accept both the
            // channel count and the sample rate, which are widened to double for the check.
            return _codec.getID() != null && Validate.isPositive(new double[]{_audioDeviceInfoVO.getChannels(), _audioDeviceInfoVO.getSampleRate()});
        }

        public boolean isStreamAdded(final IMediaWriter mediaWriter, final int audioStreamID) {
            // Passes audioStreamID as the writer's input index and 0 as the stream id, then treats
            // any non-negative return from addAudioStream as success and a negative one as
            // failure.
            return mediaWriter.addAudioStream(audioStreamID, 0, getCodecID(), getNumberOfChannels(), getSampleRate()) >= 0;
        }
    }

    public static final class Video {

        private Codec _codec;

        private final BaseVideoDimensionVO _dimension;

        public Video() {
            this(
                    null, //ICodec.ID
                    null, // IMediaWriter
                    null, //Path
                    -1, //Width
                    -1  //Height
            );
        }

        public Video(
                final ICodec.ID codecID,
                final IMediaWriter mediaWriter,
                final String outputMediaWellFormedPath,
                final int width,
                final int height
        ) {
            super();
            _codec = new Codec(ICodec.Type.CODEC_TYPE_VIDEO, codecID, mediaWriter, outputMediaWellFormedPath);
            _dimension = new BaseVideoDimensionVO(width, height);
        }

        public ICodec.ID getCodecID() {
            return _codec.getID();
        }

        public boolean updateCodecID(
                final ICodec.ID codecID,
                final IMediaWriter mediaWriter,
                final String outputMediaWellFormedPath
        ) {
            return _codec.updateID(codecID, mediaWriter, outputMediaWellFormedPath);
        }

        public int getWidth() {
            return _dimension.getWidth();
        }

        public int getHeight() {
            return _dimension.getHeight();
        }

        public boolean updateDimensions(final int width, final int height) {
            // Returns whatever BaseVideoDimensionVO reports, unlike the audio counterpart, which
            // always returns true.
            return _dimension.updateDimensions(width, height);
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this);
        }

        @Override
        public int hashCode() {
            return HashCodeBuilder.reflectionHashCode(this);
        }

        @Override
        public boolean equals(final Object other) {
            return EqualsBuilder.reflectionEquals(this, other);
        }

        /**
         * @return Is the given <b>Codec</b> name and the video properties valid?
         */
        public boolean isValid() {
            // Same rule as the audio check: a resolved codec ID, plus a width and a height that
            // Validate.isPositive accepts.
            return _codec.getID() != null && Validate.isPositive(new double[]{_dimension.getWidth(), _dimension.getHeight()});
        }

        public boolean isStreamAdded(final IMediaWriter mediaWriter, final int videoStreamID) {
            // Same contract as the audio version: videoStreamID is the input index and 0 the
            // stream id, and a negative result means the stream was not added.
            return mediaWriter.addVideoStream(videoStreamID, 0, getCodecID(), getWidth(), getHeight()) >= 0;
        }
    }

    /**
     * Each Codec is defined via a Codec Type ( Video, Audio, etc) & Codec Name.
     */
    private static final class Codec {

        private final ICodec.Type _codecType;

        /**
         * The holder starts with null and is given the NOT_NULL and DIFFERENT conditions; updateID
         * returns whatever its set reports.
         */
        private ModifyIf<ICodec.ID> _codecID =
                new ModifyIf<ICodec.ID>(
                        null,
                        new ModifyIf.CONDITION[]{
                                ModifyIf.CONDITION.NOT_NULL,
                                ModifyIf.CONDITION.DIFFERENT
                        }
                );

        /**
         * The shorter constructors supply no ID, so updateID always falls back to a guess from the
         * path and the codec type.
         */
        public Codec(final ICodec.Type codecType, final String outputMediaWellFormedPath) {
            this(codecType, null, outputMediaWellFormedPath);
        }

        public Codec(final ICodec.Type codecType, final IMediaWriter mediaWriter, final String outputMediaWellFormedPath) {
            this(codecType, null, mediaWriter, outputMediaWellFormedPath);
        }

        public Codec(
                final ICodec.Type codecType,
                final ICodec.ID codecID,
                final IMediaWriter mediaWriter,
                final String path
        ) {
            super();
            _codecType = codecType;
            // Runs the same resolution as later updates; the boolean result is discarded, so
            // construction goes ahead even when no ID can be found.
            updateID(codecID, mediaWriter, path);
        }

        public ICodec.ID getID() {
            return _codecID.get();
        }

        public boolean updateID(final ICodec.ID codecID, final IMediaWriter mediaWriter, final String path) {

            ICodec.ID toSetCodecID = codecID;

            // Falls back to guessing in two cases: no ID is given, or a writer is given and its
            // codec lookup returns -1 for the ID. With no writer, a non-null ID is kept without
            // any lookup.
            if (
                    (toSetCodecID == null) ||
                            (mediaWriter != null && XugglerFactory.Decoder.returnIndexOfCodecID(mediaWriter, toSetCodecID) == -1)
                    ) {
                final Optional<ICodec.ID> guessedCodecID = XugglerFactory.Writer.guessCodecID(path, _codecType);
                // Returns before touching _codecID, so a failed guess keeps the previous ID.
                if (!guessedCodecID.isPresent())
                    return false;
                toSetCodecID = guessedCodecID.get();
            }

            return _codecID.set(toSetCodecID);
        }

    }

}
