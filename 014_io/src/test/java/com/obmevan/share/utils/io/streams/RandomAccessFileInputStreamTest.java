package com.obmevan.share.utils.io.streams;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomAccessFileInputStreamTest {

    @Test
    void readsSkipsAndReturnsToItsMark(@TempDir Path dir) throws Exception {
        File file = dir.resolve("data").toFile();
        Files.write(file.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
        try (RandomAccessFileInputStream in = new RandomAccessFileInputStream(file)) {
            assertTrue(in.markSupported());
            in.reset(); // no mark yet: back to the start
            assertEquals(0, in.read());
            assertEquals(3, in.skip(3));
            in.mark(0);
            byte[] buf = new byte[3];
            assertEquals(3, in.read(buf));
            assertArrayEquals(new byte[]{4, 5, 6}, buf);
            assertEquals(3, in.available());
            in.reset();
            assertEquals(6, in.available());

            ByteBuffer viaChannel = ByteBuffer.allocate(2);
            in.getChannel().read(viaChannel);
            assertEquals(6, in.read(), "the channel shares the position");
            assertEquals(3, in.read(new byte[5], 0, 5));
            assertEquals(-1, in.read());
        }
    }
}
