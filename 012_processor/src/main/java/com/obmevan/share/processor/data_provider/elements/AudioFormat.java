/*
 * Holds audio format settings as a serializable form element: sample rate, channel count, sample
 * size, signedness and byte order. It converts from and to javax.sound.sampled.AudioFormat. Each
 * numeric setter clamps its input into the range given by the limit constants, and each setter
 * reports whether the stored value changed. Every value-taking constructor routes through these
 * setters, so the stored values stay in range. to writes the fields as JSON with a Jackson
 * generator, and populate reads the same keys back through Element.OBJECT_MAPPER.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.forms.Form;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;

public class AudioFormat extends Form implements Element, Serializable {

    // Limits
    public static final int MINIMUM_NUMBER_OF_AUDIO_CHANNELS = 1,
            MAXIMUM_NUMBER_OF_AUDIO_CHANNELS = 2,
            MINIMUM_AUDIO_SAMPLE_RATE = 44100,
            MAXIMUM_AUDIO_SAMPLE_RATE = 48000,
            MINIMUM_SAMPLE_SIZE_IN_BITS = 8,
            MAXIMUM_SAMPLE_SIZE_IN_BITS = 32;
    // Required Members
    private int _sampleRate = MINIMUM_AUDIO_SAMPLE_RATE;
    /* Audio Mode: Mono or Stereo */
    private int _channels = MINIMUM_NUMBER_OF_AUDIO_CHANNELS;
    /**
     * The defaults equal the minimum limits, so a new instance is 44100 Hz, one channel, 8-bit,
     * unsigned and little-endian.
     */
    private int _sampleSizeInBits = MINIMUM_SAMPLE_SIZE_IN_BITS;
    private boolean _isSigned = false;
    private boolean _isBigEndian = false;
    // Generic Members
    private String _id, _name;

    public AudioFormat() {
        super(AudioFormat.class.getName());
    }

    public AudioFormat(
            final javax.sound.sampled.AudioFormat audioFormat) {
        // Rate, channels, sample size and byte order are taken over; signedness from the encoding.
        this(
                audioFormat.getSampleRate(),
                audioFormat.getChannels(),
                audioFormat.getSampleSizeInBits(),
                audioFormat.isBigEndian());
        // Only PCM_SIGNED counts as signed; PCM_UNSIGNED, PCM_FLOAT or any other encoding leaves
        // the format unsigned.
        isSigned(javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED.equals(audioFormat.getEncoding()));
    }

    public AudioFormat(
            final AudioFormat audioFormat) {
        this(
                audioFormat.getSampleRate(),
                audioFormat.getChannels(),
                audioFormat.getSampleSizeInBits(),
                audioFormat.isBigEndian());
        // Signedness is not a constructor parameter, so it is copied separately after the other
        // four settings.
        isSigned(audioFormat.isSigned());
    }

    public AudioFormat(
            final float sampleRate,
            final int channels,
            final int sampleSizeInBits,
            final boolean isEndianBig) {
        // The rate is truncated, not rounded, so 44100.9f becomes 44100 before clamping.
        this((int) sampleRate, channels, sampleSizeInBits, isEndianBig);
    }

    public AudioFormat(
            final int sampleRate,
            final int channels,
            final int sampleSizeInBits,
            final boolean isEndianBig) {
        // this() runs first so the Form base is set up and the fields hold their minimum defaults;
        // the setters then clamp the given values.
        this();
        setSampleRate(sampleRate);
        setChannels(channels);
        setSampleSizeInBits(sampleSizeInBits);
        isBigEndian(isEndianBig);
    }

    @Override
    public final StringMimeType to(final String id) {
        try {
            final StringWriter writer = new StringWriter();
            final JsonGenerator json = new JsonFactory().createJsonGenerator(writer);
            json.writeStartObject();
            json.writeStringField("@class", getClassType());
            json.writeStringField("id", getID());
            json.writeStringField("name", getName());
            json.writeArrayFieldStart("tags");
            for (final String tag : getTags()) {
                json.writeString(tag);
            }
            json.writeEndArray();
            json.writeNumberField("sampleRate", getSampleRate());
            json.writeNumberField("numberChannels", getChannels());
            json.writeNumberField("sampleSizeInBits", getSampleSizeInBits());
            json.writeBooleanField("isSigned", isSigned());
            json.writeBooleanField("isBigEndian", isBigEndian());
            json.writeEndObject();
            // close flushes the generator into the StringWriter, so the text is read only after
            // it.
            json.close();
            return new StringMimeType(
                    StringMimeType.FORMAT_TYPE.JSON,
                    writer.toString());
        } catch (Exception ex) {
            Logger.getLogger(AudioFormat.class.getName()).log(Level.SEVERE, null, ex);
            // Any generation failure is logged and reported as the INVALID value instead of being
            // thrown.
            return StringMimeType.Option.INVALID;
        }
    }

    @Override
    public final boolean populate(final StringMimeType stringVO) {
        // Content of any other format type is not read at all, and the method still returns true.
        if (stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
            try {
                JsonNode rootNode = Element.OBJECT_MAPPER.readTree(stringVO.getContent());
                setID(rootNode.path("id").asText());
                setName(rootNode.path("name").asText());
                final List<String> tags = Lists.newArrayList();
                JsonNode node;
                // The tag array is copied into a list of texts; a missing tags field yields an
                // empty list.
                for (final Iterator<JsonNode> iterator = ImmutableList.copyOf(rootNode.path("tags").getElements()).iterator(); iterator.hasNext(); tags.add(node.asText())) {
                    node = iterator.next();
                }
                setTags(tags);
                // A missing field reads as 0 and is then clamped up to the minimum, so an empty
                // object gives 44100 Hz, one channel and 8 bits.
                setSampleRate(rootNode.path("sampleRate").asInt());
                setChannels(rootNode.path("numberChannels").asInt());
                setSampleSizeInBits(rootNode.path("sampleSizeInBits").asInt());
                isSigned(rootNode.path("isSigned").asBoolean());
                isBigEndian(rootNode.path("isBigEndian").asBoolean());

            } catch (Exception ex) {
                Logger.getLogger(List.class.getName()).log(Level.SEVERE, null, ex);
                // A JSON parse failure is logged and reported as false rather than thrown.
                return false;
            }
        }
        return true;
    }

    public final boolean setSampleRate(int sampleRate) {
        // For example, 22050 is raised to 44100, 96000 is cut to 48000, and 46000 is kept.
        sampleRate = sampleRate < MINIMUM_AUDIO_SAMPLE_RATE
                ? MINIMUM_AUDIO_SAMPLE_RATE
                : sampleRate > MAXIMUM_AUDIO_SAMPLE_RATE
                ? MAXIMUM_AUDIO_SAMPLE_RATE
                : sampleRate;
        // Returns false when the clamped value equals the current one, so callers can tell whether
        // anything changed; setting 96000 on a 48000 format returns false.
        if (_sampleRate == sampleRate) {
            return false;
        }
        _sampleRate = sampleRate;
        return true;
    }

    public final boolean setChannels(int channels) {
        // Clamped into 1 to 2, so 0 becomes 1 and 6 becomes 2.
        channels = channels < MINIMUM_NUMBER_OF_AUDIO_CHANNELS
                ? MINIMUM_NUMBER_OF_AUDIO_CHANNELS
                : channels > MAXIMUM_NUMBER_OF_AUDIO_CHANNELS
                ? MAXIMUM_NUMBER_OF_AUDIO_CHANNELS
                : channels;
        if (_channels == channels) {
            return false;
        }
        _channels = channels;
        return true;
    }

    public final boolean setSampleSizeInBits(int sampleSizeInBits) {
        // Clamped into 8 to 32 bits.
        sampleSizeInBits = sampleSizeInBits < MINIMUM_SAMPLE_SIZE_IN_BITS
                ? MINIMUM_SAMPLE_SIZE_IN_BITS
                : sampleSizeInBits > MAXIMUM_SAMPLE_SIZE_IN_BITS
                ? MAXIMUM_SAMPLE_SIZE_IN_BITS
                : sampleSizeInBits;
        if (_sampleSizeInBits == sampleSizeInBits) {
            return false;
        }
        _sampleSizeInBits = sampleSizeInBits;
        return true;
    }

    /**
     * Like the numeric setters, this returns true only when the flag actually changes.
     */
    public final boolean isSigned(final boolean isSigned) {
        if (_isSigned == isSigned) {
            return false;
        }
        _isSigned = isSigned;
        return true;
    }

    public final boolean isBigEndian(final boolean isBigEndian) {
        if (_isBigEndian == isBigEndian) {
            return false;
        }
        _isBigEndian = isBigEndian;
        return true;
    }

    @Override
    public String getID() {
        // Id and name are kept in this class and stay null until set directly or by populate.
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public final int getSampleRate() {
        return _sampleRate;
    }

    public final int getChannels() {
        return _channels;
    }

    public final int getSampleSizeInBits() {
        return _sampleSizeInBits;
    }

    public final boolean isSigned() {
        return _isSigned;
    }

    public final boolean isBigEndian() {
        return _isBigEndian;
    }

    public final javax.sound.sampled.AudioFormat asAudioFormat() {
        // The JDK constructor takes the sample size before the channel count, unlike this class's
        // constructors. It creates a PCM_SIGNED or PCM_UNSIGNED format according to _isSigned,
        // with the frame size derived from the channels and sample size.
        return new javax.sound.sampled.AudioFormat(
                _sampleRate,
                _sampleSizeInBits,
                _channels,
                _isSigned,
                _isBigEndian);
    }

    @Override
    public final TYPE getType() {
        return Element.TYPE.AUDIO_FORMAT;
    }

    @Override
    public void setID(String id) {
        _id = id;
    }

    @Override
    public void setName(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        // Built by reflection over the fields of this class and its superclasses.
        return ToStringBuilder.reflectionToString(this);
    }
}
