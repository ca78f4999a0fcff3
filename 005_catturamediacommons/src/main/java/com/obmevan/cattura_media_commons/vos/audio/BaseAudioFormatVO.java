/*
 * Holds a PCM audio description: sample rate, channels, sample size, signedness and byte order. It
 * can be built from a javax.sound AudioFormat, from another instance or from raw values, and it
 * can be turned back into an AudioFormat. Every constructor ends in the five-argument one, which
 * calls the public setters, so each numeric value passes through
 * NumericalValidator.returnWithinRange with the MINIMUM_ and MAXIMUM_ constants. Each value lives
 * in a ModifyIf wrapper, and each setter returns whatever that wrapper's set call reports.
 */
package com.obmevan.cattura_media_commons.vos.audio;

import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.share.utils.data_structures.ModifyIf;

import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BaseAudioFormatVO implements Serializable {

    /**
     * These are the bounds the setters pass to returnWithinRange. The minimums are also the
     * starting field values that the no-argument constructor leaves in place.
     */
    public static final int     MINIMUM_NUMBER_OF_AUDIO_CHANNELS = 1;
    public static final int     MAXIMUM_NUMBER_OF_AUDIO_CHANNELS = 2;
    public static final int     MINIMUM_AUDIO_SAMPLE_RATE = 44100;
    public static final int     MAXIMUM_AUDIO_SAMPLE_RATE = 48000;
    public static final int     MINIMUM_SAMPLE_SIZE_IN_BITS = 8;
    public static final int     MAXIMUM_SAMPLE_SIZE_IN_BITS = 32;

    /**
     * These defaults only survive through the no-argument constructor, because every other
     * constructor overwrites all five fields through the setters.
     */
    private final ModifyIf<Integer>     _sampleRate = new ModifyIf(MINIMUM_AUDIO_SAMPLE_RATE, ModifyIf.CONDITION.DIFFERENT);
    private final ModifyIf<Integer>     _channels = new ModifyIf(MINIMUM_NUMBER_OF_AUDIO_CHANNELS, ModifyIf.CONDITION.DIFFERENT);
    private final ModifyIf<Integer>     _sampleSizeInBits = new ModifyIf(MINIMUM_SAMPLE_SIZE_IN_BITS, ModifyIf.CONDITION.DIFFERENT);
    private final ModifyIf<Boolean>     _isSigned = new ModifyIf(false, ModifyIf.CONDITION.DIFFERENT);
    private final ModifyIf<Boolean>     _isBigEndian = new ModifyIf(false, ModifyIf.CONDITION.DIFFERENT);

    public BaseAudioFormatVO() {
    }

    /**
     * Signedness is taken from the source format's encoding (PCM_SIGNED means signed).
     */
    public BaseAudioFormatVO(AudioFormat $audioFormat) {
        // The float rate is cast to int, so a fraction is dropped (44100.5f becomes 44100) before
        // the range check. Any encoding other than PCM_SIGNED, including PCM_UNSIGNED and
        // PCM_FLOAT, is stored as unsigned.
        this((int)$audioFormat.getSampleRate(), $audioFormat.getChannels(), $audioFormat.getSampleSizeInBits(), $audioFormat.isBigEndian(), AudioFormat.Encoding.PCM_SIGNED.equals($audioFormat.getEncoding()));
    }

    /**
     * The copy keeps the signedness of the source.
     */
    public BaseAudioFormatVO(BaseAudioFormatVO $audioFormat) {
        this($audioFormat.getSampleRate(), $audioFormat.getChannels(), $audioFormat.getSampleSizeInBits(), $audioFormat.isBigEndian(), $audioFormat.isSigned());
    }

    public BaseAudioFormatVO(final float $sampleRate, final int $channels, final int $sampleSizeInBits, final boolean $isBigEndian) {
        // Truncates the float rate to int and then takes the int overload, which sets signedness
        // to false.
        this((int)$sampleRate, $channels, $sampleSizeInBits, $isBigEndian);
    }

    public BaseAudioFormatVO(final int $sampleRate, final int $channels, final int $sampleSizeInBits, final boolean $isBigEndian) {
        this($sampleRate, $channels, $sampleSizeInBits, $isBigEndian, false);
    }

    public BaseAudioFormatVO(final int $sampleRate, final int $channels, final int $sampleSizeInBits, final boolean $isBigEndian, boolean $isSigned) {

        super();
        // Each setter touches only its own field, so the order of these calls has no effect on the
        // result.
        setSampleRate($sampleRate);
        setChannels($channels);
        setSampleSizeInBits($sampleSizeInBits);
        setBigEndian($isBigEndian);
        setSigned($isSigned);

    }

    public final int getSampleRate() {
        return _sampleRate.get();
    }

    public final boolean setSampleRate(int $sampleRate) {
        $sampleRate = NumericalValidator.returnWithinRange($sampleRate, MINIMUM_AUDIO_SAMPLE_RATE, MAXIMUM_AUDIO_SAMPLE_RATE);
        return _sampleRate.set($sampleRate);
    }

    public final int getChannels() {
        return _channels.get();
    }

    public final boolean setChannels(int $channels) {
        $channels = NumericalValidator.returnWithinRange($channels, MINIMUM_NUMBER_OF_AUDIO_CHANNELS, MAXIMUM_NUMBER_OF_AUDIO_CHANNELS);
        return _channels.set($channels);
    }

    public final int getSampleSizeInBits() {
        return _sampleSizeInBits.get();
    }

    public final boolean setSampleSizeInBits(int $sampleSizeInBits) {
        $sampleSizeInBits = NumericalValidator.returnWithinRange($sampleSizeInBits, MINIMUM_SAMPLE_SIZE_IN_BITS, MAXIMUM_SAMPLE_SIZE_IN_BITS);
        return _sampleSizeInBits.set($sampleSizeInBits);
    }

    public final boolean isSigned() {
        return _isSigned.get();
    }

    public final boolean setSigned(boolean $signed) {
        return _isSigned.set($signed);
    }

    public final boolean isBigEndian() {
        return _isBigEndian.get();
    }

    public final boolean setBigEndian(boolean $bigEndian) {
        return _isBigEndian.set($bigEndian);
    }

    //
    // METHODS
    //

    public AudioFormat getAudioFormat() {
        // AudioFormat's constructor takes sample size before channels, which is the reverse of
        // this class's constructors. Its signed flag selects PCM_SIGNED or PCM_UNSIGNED, and
        // AudioFormat derives the frame size and frame rate from these values.
        return new AudioFormat(_sampleRate.get(), _sampleSizeInBits.get(), _channels.get(), _isSigned.get(), _isBigEndian.get());
    }

    @Override
    public String toString() {
        // Reflection picks up the ModifyIf wrappers, so each field appears as ModifyIf's own
        // toString renders it.
        return ToStringBuilder.reflectionToString(this);
    }
}
