package com.obmevan.share.utils.bytes;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import com.obmevan.share.utils.bytes.PrimitiveUtils.ShortCalculationCallback;
import org.junit.jupiter.api.Test;

class PrimitiveUtilsTest {

    @Test
    void measuresAToneSampleBySample() {
        short[] tone = new short[4800];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) Math.round(10000 * Math.sin(2 * Math.PI * 1000 * i / 48000.0));
        ShortCalculationCallback.CurrentPeak peak = new ShortCalculationCallback.CurrentPeak();
        ShortCalculationCallback.Max max = new ShortCalculationCallback.Max();
        ShortCalculationCallback.Min min = new ShortCalculationCallback.Min(ShortCalculationCallback.Min.getMinBound(false));
        ShortCalculationCallback.NoiseFloor floor = new ShortCalculationCallback.NoiseFloor();
        ShortCalculationCallback.RMS rms = new ShortCalculationCallback.RMS();
        List<ShortCalculationCallback> all = Arrays.asList(peak, max, min, floor, rms);

        PrimitiveUtils.analyze(tone, false, all);
        assertEquals(10000, peak.getVal());
        assertEquals(10000, max.getVal());
        assertEquals(-10000, min.getVal());
        assertEquals(10000 / Math.sqrt(2), rms.getVal(), 2);
        assertEquals(10000 * 2 / Math.PI, floor.getVal(), 15); // mean |x|

        all.forEach(ShortCalculationCallback::reset);
        assertEquals(Short.MAX_VALUE, min.getVal());
        assertEquals(Short.MIN_VALUE, max.getVal());
        assertEquals(0, peak.getVal());
        assertEquals(0, rms.getVal());

        PrimitiveUtils.analyze(new short[]{Short.MIN_VALUE}, false, all);
        assertEquals(Short.MAX_VALUE, peak.getVal(), "-32768 caps at 32767");
        all.forEach(ShortCalculationCallback::reset);
        PrimitiveUtils.analyze(new short[]{0x0100, 0x0080}, true, all);
        assertEquals(0x0001, max.getVal(), "swapped 0x0100");
        assertEquals(Short.MIN_VALUE, min.getVal(), "swapped 0x0080");
    }

    @Test
    void peaksEndiannessAndCopies() {
        byte[] bigEndian = {0x01, 0x00, (byte) 0x80, 0x00, 0x00, 0x05}; // 256, -32768, 5
        assertEquals(32768, PrimitiveUtils.getMax(bigEndian, true));
        assertEquals(1280, PrimitiveUtils.getMax(bigEndian, false)); // 1, 128, 1280
        assertEquals(32768, PrimitiveUtils.getMax(new short[]{3, Short.MIN_VALUE, 7}));
        assertEquals(65535.0, PrimitiveUtils.getMaxShortAsDouble(false));
        assertEquals(32767.0, PrimitiveUtils.getMaxShortAsDouble(true));

        byte[] copy = PrimitiveUtils.deepCopy(bigEndian);
        PrimitiveUtils.toOppositeEndianness(copy, 4);
        assertArrayEquals(new byte[]{0x00, 0x01, 0x00, (byte) 0x80, 0x00, 0x05}, copy, "only [0, length) swaps");
        assertEquals(0x01, bigEndian[0], "the copy is separate");
        assertEquals(256, Convert.unsafeBytesToShort(copy, 0, false));
    }
}
