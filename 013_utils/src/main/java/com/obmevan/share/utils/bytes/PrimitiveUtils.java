package com.obmevan.share.utils.bytes;

import java.util.List;

/**
 * Helpers for 16-bit sample buffers: peaks, endianness, copies and per-sample measures.
 */
public final class PrimitiveUtils {

    private PrimitiveUtils() {
        // static class
    }

    /**
     * @return the largest absolute value of the 16-bit samples in data
     */
    public static int getMax(final byte[] data, final boolean isBigEndian) {
        int max = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            max = Math.max(max, Math.abs(Convert.unsafeBytesToShort(data, i, isBigEndian)));
        }
        return max;
    }

    /**
     * @return the largest absolute value in data
     */
    public static int getMax(final short[] data) {
        int max = 0;
        for (final short sample : data) {
            max = Math.max(max, Math.abs(sample));
        }
        return max;
    }

    public static double getMaxShortAsDouble(final boolean isSigned) {
        return isSigned ? Short.MAX_VALUE : 0xFFFF;
    }

    /**
     * Swaps each byte pair of [0, length) in place.
     */
    public static void toOppositeEndianness(final byte[] data, final int length) {
        for (int i = 0; i + 1 < length; i += 2) {
            final byte b = data[i];
            data[i] = data[i + 1];
            data[i + 1] = b;
        }
    }

    public static byte[] deepCopy(final byte[] data) {
        return data.clone();
    }

    public static short[] deepCopy(final short[] data) {
        return data.clone();
    }

    /**
     * Hands every sample to every callback.
     *
     * @param swapEndianness true to swap the bytes of each sample first
     */
    public static void analyze(final short[] samples,
                               final boolean swapEndianness,
                               final List<? extends ShortCalculationCallback> callbacks) {
        for (final short raw : samples) {
            final short sample = swapEndianness ? Convert.Endianness.swap(raw) : raw;
            for (final ShortCalculationCallback callback : callbacks) {
                callback.onSample(sample);
            }
        }
    }

    /**
     * A measure taken over samples: fed one sample at a time, read with getVal, started over with
     * reset.
     */
    public interface ShortCalculationCallback {

        void onSample(short sample);

        short getVal();

        void reset();

        /**
         * Largest absolute sample, capped at Short.MAX_VALUE.
         */
        class CurrentPeak implements ShortCalculationCallback {
            private int _peak = 0;

            @Override
            public void onSample(final short sample) {
                _peak = Math.max(_peak, Math.min(Math.abs(sample), Short.MAX_VALUE));
            }

            @Override
            public short getVal() {
                return (short) _peak;
            }

            @Override
            public void reset() {
                _peak = 0;
            }
        }

        /**
         * Largest signed sample.
         */
        class Max implements ShortCalculationCallback {
            private short _max = Short.MIN_VALUE;

            @Override
            public void onSample(final short sample) {
                if (sample > _max) {
                    _max = sample;
                }
            }

            @Override
            public short getVal() {
                return _max;
            }

            @Override
            public void reset() {
                _max = Short.MIN_VALUE;
            }
        }

        /**
         * Smallest sample, compared unsigned when started at the unsigned bound and signed otherwise;
         * starts (and resets) at the given bound.
         */
        class Min implements ShortCalculationCallback {
            private final short _start;
            private short _min;

            public Min(final short start) {
                _start = start;
                _min = start;
            }

            /**
             * @return the starting bound for a minimum: the largest value of the sample type
             */
            public static short getMinBound(final boolean isUnsigned) {
                return isUnsigned ? (short) 0xFFFF : Short.MAX_VALUE;
            }

            @Override
            public void onSample(final short sample) {
                final boolean smaller = _start == getMinBound(true)
                        ? (sample & 0xFFFF) < (_min & 0xFFFF)
                        : sample < _min;
                if (smaller) {
                    _min = sample;
                }
            }

            @Override
            public short getVal() {
                return _min;
            }

            @Override
            public void reset() {
                _min = _start;
            }
        }

        /**
         * Noise estimate of a buffer: the mean absolute sample.
         */
        class NoiseFloor implements ShortCalculationCallback {
            private long _sum = 0;
            private long _count = 0;

            @Override
            public void onSample(final short sample) {
                _sum += Math.abs(sample);
                _count++;
            }

            @Override
            public short getVal() {
                return _count == 0 ? 0 : (short) Math.min(_sum / _count, Short.MAX_VALUE);
            }

            @Override
            public void reset() {
                _sum = 0;
                _count = 0;
            }
        }

        /**
         * Root mean square of the samples, capped at Short.MAX_VALUE.
         */
        class RMS implements ShortCalculationCallback {
            private double _sumOfSquares = 0;
            private long _count = 0;

            @Override
            public void onSample(final short sample) {
                _sumOfSquares += (double) sample * sample;
                _count++;
            }

            @Override
            public short getVal() {
                return _count == 0 ? 0 : (short) Math.min(Math.sqrt(_sumOfSquares / _count), Short.MAX_VALUE);
            }

            @Override
            public void reset() {
                _sumOfSquares = 0;
                _count = 0;
            }
        }
    }
}
