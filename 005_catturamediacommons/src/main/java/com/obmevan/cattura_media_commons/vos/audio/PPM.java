/*
 * Converts raw PCM samples into level figures. It maps peak amplitudes to decibels or to readings
 * of about 0–100, provides plain dB and amplitude conversions, and includes a streaming meter that
 * computes the block peak, running min and max, RMS and a noise-floor average and passes them to a
 * callback. The int-peak paths (makeReadable, getDB with int or short[], and getPeakLevel with an
 * isSigned flag) all scale through getMixerPeak, which changes the static peakDivider, so every
 * caller shares that scale. The tolerance-based byte[] getPeakLevel overloads use their own fixed
 * full scale instead. NotThreaded meters analyse on the caller's thread, while Threaded meters
 * keep only the newest block until onCycle runs.
 */
package com.obmevan.cattura_media_commons.vos.audio;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.utils.bytes.Convert;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

/**
 * <b>peak-program-meter</b> or <b>peak-power-meter</b> or <b>peak-power-measurement</b> utilities.
 */
public class PPM {

    public static int MIN_DB = -96, MAC_DB = 0;
    /**
     * This divider is shared mutable state. getMixerPeak only multiplies it by 4 or caps it, so
     * once a loud peak has raised it, later quieter peaks read lower than they would have before.
     */
    public static double peakDivider = 1024;
    public static final int MAX_PRACTICAL_RANGE_DB_FOR_16_BIT = 90;

    public static int getPeakLevel(final byte[] $data, final boolean $isBigEndian, final boolean $isSigned) {
        return makeReadable(PrimitiveUtils.getMax($data, $isBigEndian), $isSigned);
    }
    public static int getPeakLevel(final short[] $audioData, final boolean $isSigned) {
        return makeReadable(PrimitiveUtils.getMax($audioData), $isSigned);
    }

    public static int makeReadable(final int $peak, final boolean $isSigned) {
        // Adds 100 to the truncated dB value, so 0 dB reads 100 and the -96 floor reads 4. Example
        // with the divider at 1024: a peak of 512 gives a ratio of 0.5, which is about -6.02 dB,
        // truncated to -6, for a result of 94. A peak of 0 gives 4.
        return (int)getDB($peak, $isSigned) + 100;
    }

    public static int dbToDecimal(final int $db) {
        return dbToDecimal((double)$db);
    }

    public static int dbToDecimal(final double $db) {
        // Maps one dB to one point with truncation and clamps the result to the range 0 to 100.
        // For example, -20.7 dB gives 100 - 20 = 80, -96 gives 4, anything below -96 gives 0 and
        // anything above 0 gives 100.
        if($db < -96.0) {
            return 0;
        } else if($db > 0.0) {
            return 100;
        }
        return 100 - (int)(Math.abs($db) * 1.0);
    }

    public static double getDB(final short[] $data, boolean $isSigned) {
        int peak = PrimitiveUtils.getMax($data);
        return getDB(peak, $isSigned);
    }

    public static double getMixerPeak(int $peak, final boolean $isSigned) {
        // The divider grows in steps of 4 until it is at least the peak, and it is then capped at
        // the largest short for the given signedness. Example: from 1024 with a peak of 5000, it
        // goes to 4096 and then 16384, which stands if the cap is larger. 5000/16384 is about
        // 0.31, or roughly -10.3 dB. Peaks at or below the current divider leave it unchanged.
        if($peak > peakDivider) {
            while ($peak > peakDivider) {
                peakDivider *= 4;
            }
            final double maxPeak = PrimitiveUtils.getMaxShortAsDouble($isSigned);
            if(peakDivider > maxPeak) { // never divide by more than the largest short value
                peakDivider = maxPeak;
            }
        }
        return peakDivider;
    }

    public static double getDB(int $peak, boolean $isSigned) {
        // The floor is forced, so a zero or negative peak reads -96 instead of -Infinity or NaN.
        double peak = $peak / getMixerPeak($peak, $isSigned);
        return getDB(peak, true);
    }

    public static double getDB(final double $amplitude, final boolean $enforceFloor) {
        // Without the floor, Math.log10 gives -Infinity for 0 and NaN for negative input. An
        // amplitude of 1.0 gives 0 dB and 0.1 gives -20 dB.
        return $enforceFloor && $amplitude <= 0.0 ? -96.0 : 20.0 * Math.log10($amplitude);
    }

    public static int getPercentage16Bit(final short $amplitude) {
        // The short is widened to int before Math.abs, so -32768 becomes 32768, is capped at
        // 32767, and yields 100. A value of 16384 gives about 0.50, so the truncating cast returns
        // 50.
        final double val = ((double)(Math.min(Math.max(0, Math.abs($amplitude)), Short.MAX_VALUE)) / Short.MAX_VALUE);
        return (int)(val * 100);
    }

    /** In units of: decibel (dB) */
    public static double getAttenuation(final double $dbAmplitude, final double $dbMax, final boolean $enforceFloor) {
        // With the floor on, any level at or above dbMax returns 0. Otherwise dB is converted to
        // an amplitude ratio: -6 gives about 0.50 and -20 gives 0.1. dbMax has no effect when the
        // floor is off.
        return $enforceFloor && $dbAmplitude >= $dbMax ? 0 : Math.pow(10, $dbAmplitude / 20.0);
    }

    /** In units of: decibel (dB) */
    public static double getGain(final double $dbAmplitude, final double $dbMax) {
        // Levels at or below 0 return 0. Otherwise the level is measured against dbMax: 80 against
        // 90 gives 10^(-0.5), about 0.316, and equal levels give 1.0.
        return $dbAmplitude <= 0 ? 0 : Math.pow(10, ($dbAmplitude - $dbMax) / 20.0);
    }

    /** In units of: decibel (dB) */
    public static double getDBPower(final double $dbNum, final double $dbDen) {
        // A power ratio of 2 gives about 3.01 dB and a ratio of 10 gives 10 dB. For the same
        // ratio, the amplitude form below doubles these figures.
        return 10 * Math.log10($dbNum / $dbDen);
    }

    public static double getDBAmplitude(final double $amplitude, final double $amplitudeReference) {
        return 20 * Math.log10($amplitude / $amplitudeReference);
    }

    public static double getVolumeLevel(final double $normalizedAmplitude) {
        // Uses the natural log, so the result equals 20 times ln(x): 0.5 gives about -13.86 and
        // 1.0 gives 0.
        return -20.0 * Math.log(1.0 / $normalizedAmplitude);
    }

    public static double getPeakLevel(
            final byte[] $audioBytes,
            final double $maxTolerancePercent,
            final AudioFormat $format,
            final double $default) {

        // Any exception, including one from a null format or from a sample size other than 8 or
        // 16, returns the caller's default.
        try {
            return getPeakLevel($audioBytes, $maxTolerancePercent, $format);
        } catch (final Exception $ex) {
            return $default;
        }
    }

    public static double getPeakLevel(
            final byte[] $audioBytes,
            final double $maxTolerancePercent,
            final AudioFormat $format) throws IllegalArgumentException, Exception {

        // Only byte order and sample size are taken from the format. Encoding and channel count
        // are ignored, so interleaved channels are scanned as one stream.
        return getPeakLevel($audioBytes, $maxTolerancePercent, $format.isBigEndian(), $format.getSampleSizeInBits());
    }

    public static double getPeakLevel(
            final  byte[] $audioBytes,
            final double $maxTolerancePercent,
            final boolean $isBigEndian,
            final int $sampleSizeInBits) throws IllegalArgumentException, Exception {

        if(!Validate.isValid($audioBytes)) {
            throw new IllegalArgumentException("Audio bytes must be valid.");
        } else if($sampleSizeInBits != 8 && $sampleSizeInBits != 16) {
            throw new IllegalArgumentException("Sample size in bits be 8 or 16 only.");
        }

        // Eight-bit samples are read as Java signed bytes whatever the format's signedness, and
        // are measured against 128.
        final boolean samplesAreAByte = $sampleSizeInBits == 8;

        // Get max tolerance sample value
        final double maxValue = samplesAreAByte ? 128D : 32768D;
        // The tolerance is a fraction of full scale. Example: 0.05 on 16-bit gives 32768 - 1638.4
        // = 31129.6, and a peak at or above that returns 1.0 at once.
        final double tempMaxSampleValue = maxValue - (maxValue * $maxTolerancePercent);

        // Find peak level
        final int audioDataLength = $audioBytes.length;
        final int increment = samplesAreAByte ? 1 : 2;
        int peak = 0;

        for (int i = 0; i < audioDataLength; i += increment) {

            peak = Math.max(
                    peak,
                    samplesAreAByte
                            ? Math.abs($audioBytes[i])
                            : Math.abs(Convert.unsafeBytesToShort($audioBytes, i, $isBigEndian)));

            // The scan stops early once the threshold is reached. With a tolerance of 0 the
            // threshold equals full scale, so only -128 or -32768 can trigger the early return.
            if(peak >= tempMaxSampleValue) {
                return 1.0;
            }
        }
        // Normalised against the signed full scale, e.g. a 16-bit peak of 16384 gives 0.5.
        return peak / maxValue;
    }

    /**
     * Immutable pairing of a sample block with its capture time and unit. The data reference is
     * kept as given, so later writes to the array show through getData.
     */
    public static final class TimestampedSamples<V> {

        private final V _data;
        private final long _timestamp;
        private final TimeUnit _timeUnit;

        public TimestampedSamples(final V $data, final long $timestamp, final TimeUnit $timeUnit) {
            _data = $data;
            _timestamp = $timestamp;
            _timeUnit = $timeUnit;
        }

        public V getData() {
            return _data;
        }

        public long getTimestamp() {
            return _timestamp;
        }

        public TimeUnit getTimeUnit() {
            return _timeUnit;
        }
    }

    /**
     * A streaming meter. Each analyze call handles one block, the calculate flags choose which
     * figures are computed, the min and max peaks accumulate across blocks, and the results go to
     * the registered Callback.
     */
    public interface OutputMeter {

        void analyze(final short[] $samples, final long $timestamp, final TimeUnit $timeUnit);

        void analyze(final TimestampedSamples<short[]> $data);

        boolean calculateCurrentPeak();

        void calculateCurrentPeak(boolean $calculateCurrentPeak);

        boolean calculateMinPeak();

        void calculateMinPeak(boolean $calculateMinPeak);

        boolean calculateMaxPeak();

        void calculateMaxPeak(boolean $calculateMaxPeak);

        boolean calculateRMS();

        void calculateRMS(boolean $calculateRMS);

        boolean calculateNoiseFloor();

        void calculateNoiseFloor(boolean $calculateNoiseFloor);

        short getMinPeak();

        /** @return true if min peak changed */
        boolean tryUpdateMin(final short $val);

        short getMaxPeak();

        /** @return true if max peak changed */
        boolean tryUpdateMax(final short $val);

        void register(Callback $callback);

        void unregister();

        Callback callback();

        public interface Callback {

            void onCalculation(final long $timestamp, final TimeUnit $timeUnit, final short $currentRMS, final short $currentPeak, final short $minPeak, final short $maxPeak, final short $avgNoiseFloor);

            /**
             * A no-op default, so a meter never has to check for a missing listener.
             */
            Callback option = new Callback() {
                @Override
                public void onCalculation(long $timestamp, TimeUnit $timeUnit, short $currentRMS, short $currentPeak, short $minPeak, short $maxPeak, short $avgNoiseFloor) {}
            };
        }

        class Abstract implements OutputMeter {

            /**
             * tryUpdateMin only lowers the min and tryUpdateMax only raises the max, and nothing
             * here resets them. The reported min therefore never rises above -1024 and the max
             * never falls below 1024.
             */
            public static final short DEFAULT_MIN_PEAK = -1024;
            public static final short DEFAULT_MAX_PEAK = 1024;

            private short _minPeak = DEFAULT_MIN_PEAK;
            private short _maxPeak = DEFAULT_MAX_PEAK;
            private Callback _callback = Callback.option;

            /**
             * _count starts at 1, so the average divides by one more than the number of measured
             * blocks and never by zero. For example, one block with a floor of 200 reports 200 / 2
             * = 100.
             */
            private long _noiseFloorSum = 0,
                         _count = 1;

            private boolean _calculateCurrentPeak = true,
                            _calculateMinPeak = true,
                            _calculateMaxPeak = true,
                            _calculateRMS = true,
                            _calculateNoiseFloor = true;

            private final PrimitiveUtils.ShortCalculationCallback.CurrentPeak _peakAnalyzer = new PrimitiveUtils.ShortCalculationCallback.CurrentPeak();
            private final PrimitiveUtils.ShortCalculationCallback.Min _minAnalyzer = new PrimitiveUtils.ShortCalculationCallback.Min(PrimitiveUtils.ShortCalculationCallback.Min.getMinBound(false));
            private final PrimitiveUtils.ShortCalculationCallback.Max _maxAnalyzer = new PrimitiveUtils.ShortCalculationCallback.Max();
            private final PrimitiveUtils.ShortCalculationCallback.NoiseFloor _noiseFloorAnalyzer = new PrimitiveUtils.ShortCalculationCallback.NoiseFloor();
            private final PrimitiveUtils.ShortCalculationCallback.RMS _rmsAnalyzer = new PrimitiveUtils.ShortCalculationCallback.RMS();

            public Abstract() {
            }

            public Abstract(final Callback $callback) {
                register($callback);
            }

            /** {@inheritDoc} */
            public final void analyze(final short[] $data, final long $timestamp, final TimeUnit $timeUnit) {
                analyze(new TimestampedSamples<short[]>($data, $timestamp, $timeUnit));
            }

            /** {@inheritDoc} */
            public void analyze(final TimestampedSamples<short[]> $data) {

                // The list is rebuilt on every call, so a flag change takes effect on the next
                // block.
                final List<PrimitiveUtils.ShortCalculationCallback> analyzers = Lists.newArrayList();
                if(_calculateCurrentPeak) {
                    analyzers.add(_peakAnalyzer);
                }
                if(_calculateMaxPeak) {
                    analyzers.add(_maxAnalyzer);
                }
                if(_calculateMinPeak) {
                    analyzers.add(_minAnalyzer);
                }
                if(_calculateNoiseFloor) {
                    analyzers.add(_noiseFloorAnalyzer);
                }
                if(_calculateRMS) {
                    analyzers.add(_rmsAnalyzer);
                }

                PrimitiveUtils.analyze($data.getData(), false, analyzers);

                // Each analyzer is read and then reset, so its value covers only this block. The
                // block's min and max are then merged into the running extremes.
                if(_calculateMinPeak) {
                    tryUpdateMin(_minAnalyzer.getVal());
                    _minAnalyzer.reset();
                }

                if(_calculateMaxPeak) {
                    tryUpdateMax(_maxAnalyzer.getVal());
                    _maxAnalyzer.reset();
                }

                // Disabled figures are reported as -1. The peak and RMS analyzers are reset either
                // way.
                final short currentPeak = _calculateCurrentPeak ? _peakAnalyzer.getVal() : -1;
                _peakAnalyzer.reset();

                final short rms = _calculateRMS ? _rmsAnalyzer.getVal() : -1;
                _rmsAnalyzer.reset();

                // While the noise floor is disabled, the sum and count stay frozen, so the
                // callback keeps receiving the last average.
                if(_calculateNoiseFloor) {
                    _noiseFloorSum += _noiseFloorAnalyzer.getVal();
                    _noiseFloorAnalyzer.reset();
                    _count++;
                }

                // The callback runs on the thread that called analyze, so a slow callback delays
                // the next block.
                _callback.onCalculation(
                        $data.getTimestamp(),
                        $data.getTimeUnit(),
                        rms,
                        currentPeak,
                        _minPeak,
                        _maxPeak,
                        (short)(_noiseFloorSum / _count));
            }

            public final boolean calculateCurrentPeak() {
                return _calculateCurrentPeak;
            }

            public final void calculateCurrentPeak(final boolean $calculateCurrentPeak) {
                _calculateCurrentPeak = $calculateCurrentPeak;
            }

            public final boolean calculateMinPeak() {
                return _calculateMinPeak;
            }

            public final void calculateMinPeak(final boolean $calculateMinPeak) {
                _calculateMinPeak = $calculateMinPeak;
            }

            public final boolean calculateMaxPeak() {
                return _calculateMaxPeak;
            }

            public final void calculateMaxPeak(final boolean $calculateMaxPeak) {
                _calculateMaxPeak = $calculateMaxPeak;
            }

            public final boolean calculateRMS() {
                return _calculateRMS;
            }

            public final void calculateRMS(final boolean $calculateRMS) {
                _calculateRMS = $calculateRMS;
            }

            public final boolean calculateNoiseFloor() {
                return _calculateNoiseFloor;
            }

            public final void calculateNoiseFloor(final boolean $calculateNoiseFloor) {
                _calculateNoiseFloor = $calculateNoiseFloor;
            }

            public final short getMinPeak() {
                return _minPeak;
            }

            /** @return true if min peak changed */
            public final boolean tryUpdateMin(final short $val) {
                if($val >= _minPeak) {
                    return false;
                }
                else {
                    _minPeak = $val;
                    return true;
                }
            }

            public final short getMaxPeak() {
                return _maxPeak;
            }

            /** @return true if max peak changed */
            public final boolean tryUpdateMax(final short $val) {
                if($val <= _maxPeak) {
                    return false;
                }
                else {
                    _maxPeak = $val;
                    return true;
                }
            }

            public final void register(final Callback $callback) {
                // A null argument becomes the no-op callback, so _callback is never null.
                _callback = $callback == null ? Callback.option : $callback;
            }

            public final void unregister() {
                _callback = Callback.option;
            }

            public final Callback callback() {
                return _callback;
            }
        }

        class NotThreaded extends Abstract {

            public NotThreaded() {
            }

            public NotThreaded(final Callback $callback) {
                super($callback);
            }
        }

        class Threaded extends Abstract implements Runner.Listener {

            /**
             * A single slot rather than a queue. A block that arrives before onCycle has taken the
             * previous one replaces it, so under load the blocks in between are skipped.
             */
            private volatile TimestampedSamples<short[]> _currData = null;

            public Threaded(final OutputMeter.Callback $callback) {
                this($callback, 10);
            }

            public Threaded(final OutputMeter.Callback $callback, final int $queueSize) {

                super($callback);
            }

            @Override
            public void analyze(final TimestampedSamples<short[]> $data) {
                synchronized (this) {
                    _currData = $data;
                }
            }

            @Override
            public void onCycle() {

                // When no block is waiting, it sleeps briefly and returns, so an idle loop does
                // not spin.
                if(_currData == null) {
                    Time.safeSleep(10);
                    return;
                }

                final TimestampedSamples<short[]> data;
                // Taking and clearing the slot under the same lock as analyze hands each block
                // over at most once. The analysis itself runs outside the lock, so producers are
                // not blocked while it runs.
                synchronized (this) {
                    data = _currData;
                    _currData = null;
                }

                super.analyze(data);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onHalt() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onShutdown() {

            }
        }
    }
}
