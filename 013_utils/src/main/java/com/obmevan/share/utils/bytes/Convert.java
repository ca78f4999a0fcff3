package com.obmevan.share.utils.bytes;

import com.google.common.base.Optional;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Static collection of procedures to facilitate type casting between primitives
 * and byte arrays.
 */
public class Convert {

    private Convert() {
        // static class
    }

    /**
     * Methods to convert endianness.
     *
     */
    public static final class Endianness {

        private Endianness() {
            // static class
        }

        /**
         * Swap the endianness of a short.
         *
         * @param value
         *            the value to convert
         * @return the converted value
         */
        public static short swap(final short value) {
            // Masking after the arithmetic shift drops sign-extended bits. Example: 0x1234 becomes
            // 0x3412, and (short) 0x80FF becomes (short) 0xFF80.
            return (short) ((value & 0xff) << 8 | value >> 8 & 0xff);
        }

        /**
         * Swap the endianness of an int.
         *
         * @param value
         *            the value to convert
         * @return the converted value
         */
        public static int swap(final int value) {
            // Each byte is masked before being moved, so a negative input does not smear sign
            // bits. Example: 0x11223344 becomes 0x44332211.
            return (value & 0xff) << 24 | (value >> 8 & 0xff) << 16 | (value >> 16 & 0xff) << 8 | value >> 24 & 0xff;
        }

        /**
         * Swap the endianness of a long.
         *
         * @param value
         *            the value to convert
         * @return the converted value
         */
        public static long swap(final long value) {
            // value is long, so 0xff widens to a long mask and shifts up to 56 stay in range.
            return ((value & 0xff) << 56 | (value >> 8 & 0xff) << 48)
                    | ((value >> 16 & 0xff) << 40 | (value >> 24 & 0xff) << 32)
                    | ((value >> 32 & 0xff) << 24 | (value >> 40 & 0xff) << 16)
                    | (value >> 48 & 0xff) << 8 | value >> 56 & 0xff;
        }

        /**
         * Swap the endianness of a float.
         *
         * @param value
         *            the value to convert
         * @return the converted value
         */
        public static float swap(final float value) {
            // Swaps the raw bit pattern. floatToIntBits maps every NaN to one canonical bit
            // pattern, so all NaN inputs give the same result.
            return Float.intBitsToFloat(Convert.Endianness.swap(Float.floatToIntBits(value)));
        }

        /**
         * Swap the endianness of a double.
         *
         * @param value
         *            the value to convert
         * @return the converted value
         */
        public static double swap(final double value) {
            return Double.longBitsToDouble(Convert.Endianness.swap(Double.doubleToLongBits(value)));
        }

        /**
         * Swap the endianness of an array of short values.
         *
         * @param values
         *            the array to convert (will be modified in place)
         */
        public static void swap(final short[] values) {
            // A null array throws NullPointerException.
            final int length = values.length;
            for (int i = 0; i < length; i++) {
                values[i] = Convert.Endianness.swap(values[i]);
            }
        }

        /**
         * Swap the endianness of an array of int values.
         *
         * @param values
         *            the array to convert (will be modified in place)
         */
        public static void swap(final int[] values) {
            final int length = values.length;
            for (int i = 0; i < length; i++) {
                values[i] = Convert.Endianness.swap(values[i]);
            }
        }

        /**
         * Swap the endianness of an array of long values.
         *
         * @param values
         *            the array to convert (will be modified in place)
         */
        public static void swap(final long[] values) {
            final int length = values.length;
            for (int i = 0; i < length; i++) {
                values[i] = Convert.Endianness.swap(values[i]);
            }
        }

        /**
         * Swap the endianness of an array of float values.
         *
         * @param values
         *            the array to convert (will be modified in place)
         */
        public static void swap(final float[] values) {
            final int length = values.length;
            for (int i = 0; i < length; i++) {
                values[i] = Convert.Endianness.swap(values[i]);
            }
        }

        /**
         * Swap the endianness of an array of double values.
         *
         * @param values
         *            the array to convert (will be modified in place)
         */
        public static void swap(final double[] values) {
            final int length = values.length;
            for (int i = 0; i < length; i++) {
                values[i] = Convert.Endianness.swap(values[i]);
            }
        }
    }

    /**
     * @param buffer
     *            containing the data. It is NOT checked to have enough data at
     *            offset, hence the method name
     * @param offset
     *            the position of the first byte to start reading
     * @param isBigEndian
     *            true if the buffer is stored in big endian format, false if it
     *            is in little endian
     * @return the interpreted short
     */
    public static short unsafeBytesToShort(final byte[] buffer, final int offset, final boolean isBigEndian) {
        // Has no bounds check: an offset outside 0..length-2 throws
        // ArrayIndexOutOfBoundsException. The value is read at absolute index 0, after both puts.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(buffer[offset]);
        byteBuffer.put(buffer[offset + 1]);
        return byteBuffer.getShort(0);
    }

    /**
     *
     * @param array
     *            containing the data
     * @param defaultValue
     *            returned if a value cannot be retrieved from array
     * @return the equivalent short, or the default if it cannot be retrieved
     */
    public static short bytesToShort(final byte[] array, final int offset, final boolean bigEndian, final short defaultValue) {
        short result = defaultValue;
        // Arrays shorter than two bytes give the default.
        if (array == null || array.length < Short.SIZE / 8) {
            return defaultValue;
        }
        // The offset must leave two bytes to read. For example, a 4-byte array accepts offsets 0
        // to 2.
        if (offset < 0 || offset > array.length - 2) {
            return defaultValue;
        }
        if (bigEndian) {
            // Masking stops the bytes from sign-extending. Example: bytes 0x12, 0x34 give 0x1234
            // big-endian and 0x3412 little-endian.
            result = (short) (((array[offset] & 0xFF) << 8) + (array[offset + 1] & 0xFF));
        } else {
            result = (short) ((array[offset] & 0xFF) + ((array[offset + 1] & 0xFF) << 8));
        }
        return result;
    }

    /**
     * Convert bytes array to shorts safely.
     *
     * @param array
     *            byte
     * @return shorts array
     */
    public static Optional<short[]> toShortArray(final byte[] array) {
        if (array == null) {
            return Optional.absent();
        }
        // Always reads big-endian. An odd trailing byte is ignored: 5 bytes give 2 shorts, and
        // fewer than 2 bytes give absent.
        final int s = array.length / 2;
        if (s <= 0) {
            return Optional.absent();
        }
        final short[] shorts = new short[s];
        int i = 0;
        int h = 0;
        for (int q = 0; q < s; q++, h++) {
            // The high byte is sign-extended, but the cast to short drops those bits. The low byte
            // must be masked so it does not overwrite the high byte with ones.
            int shortTemp = array[i++] << 8;
            shortTemp |= 0xFF & array[i++];
            shorts[h] = (short) shortTemp;
        }
        // shorts is never null here, so the result is always present.
        return Optional.fromNullable(shorts);
    }

    /**
     * Convert bytes array to shorts safely.
     *
     * @param array
     *            byte
     * @param defaultValue
     *            a default value to return
     * @return shorts array
     */
    public static short[] toShortArray(final byte[] array, final short[] defaultValue) {
        if (array == null) {
            return defaultValue;
        }
        // Same conversion as the Optional variant: big-endian, trailing odd byte dropped, and the
        // default returned for fewer than 2 bytes.
        final int s = array.length / 2;
        if (s < 1) {
            return defaultValue;
        }
        final short[] shorts = new short[s];
        int i = 0;
        int h = 0;
        for (int q = 0; q < s; q++, h++) {
            int shortTemp = array[i++] << 8;
            shortTemp |= 0xFF & array[i++];
            shorts[h] = (short) shortTemp;
        }
        return shorts;
    }

    /**
     *
     * @param buffer
     *            to convert
     * @param defaultValue
     *            returned if byte buffer is null
     * @return an int read from buffer, assuming Big Endian order
     */
    public static int toInt(final byte[] buffer, final int defaultValue) {
        if (buffer == null) {
            return defaultValue;
        }
        // An empty array gives 0. Arrays longer than four bytes keep only the last four, since
        // earlier bytes are shifted out: {1,2,3,4,5} gives 0x02030405.
        int result = 0;
        for (final byte b : buffer) {
            result = result << 8 | (b & 0xFF);
        }
        return result;
    }

    /**
     * Convert int to byte array.
     *
     * @param intInput
     *            value to convert
     * @return a four bytes array
     */
    public static byte[] intToByteArray(final int intInput) {
        final byte[] intInBytes = new byte[4];
        // Big-endian: 0x01020304 becomes {1,2,3,4}.
        intInBytes[3] = (byte) (intInput & 0xff);
        intInBytes[2] = (byte) (intInput >> 8 & 0xff);
        intInBytes[1] = (byte) (intInput >> 16 & 0xff);
        intInBytes[0] = (byte) (intInput >> 24 & 0xff);
        return intInBytes;
    }

    /**
     * Convert byte array to int safely.
     *
     * @param bytes
     *            array to convert
     * @param defaultValue
     *            returned if result is invalid or null array
     * @return int
     */
    public static int byteArrayToInt(final byte[] bytes, final int defaultValue) {
        // Only the first four bytes are read and any extras are ignored, unlike toInt, which keeps
        // the last four.
        if (bytes == null || bytes.length < 4) {
            return defaultValue;
        }
        // Inverse of intToByteArray: {1,2,3,4} gives 0x01020304.
        return bytes[3] & 0xFF | (bytes[2] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24;
    }
}
