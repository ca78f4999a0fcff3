/*
 * Lets a read-only RandomAccessFile be used as an InputStream: each read, skip and available call
 * works on the file's own pointer. mark records that pointer and reset seeks back to it, so the
 * read limit is ignored and any number of bytes may be read in between.
 */
package com.obmevan.share.utils.io.streams;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class RandomAccessFileInputStream extends InputStream {
    private final RandomAccessFile _raf;
    /**
     * File pointer saved by mark; it starts at 0, so reset before any mark seeks to the file's
     * start.
     */
    private long _markedPos;

    public RandomAccessFileInputStream(final File $file) throws FileNotFoundException {
        _raf = new RandomAccessFile($file, "r");
    }

    @Override
    public int read() throws IOException {
        return _raf.read();
    }

    @Override
    public int read(final byte[] $dest) throws IOException {
        return _raf.read($dest);
    }

    @Override
    public int read(final byte[] $dest, final int $off, final int $len) throws IOException {
        return _raf.read($dest, $off, $len);
    }

    @Override
    public int available() throws IOException {
        // This is the number of bytes from the current position to the end of the file, capped at Integer.MAX_VALUE.
        return (int)Math.min(_raf.length() - _raf.getFilePointer(), Integer.MAX_VALUE);
    }

    @Override
    public long skip(final long $len) throws IOException {
        // skipBytes takes an int, so one call skips at most Integer.MAX_VALUE bytes, and it
        // returns fewer near the end of the file.
        return _raf.skipBytes((int)Math.min($len, Integer.MAX_VALUE));
    }

    @Override
    public void mark(final int $readLimit) {
        try {
            _markedPos = _raf.getFilePointer();
        } catch (final IOException $exception) {
            // If the pointer cannot be read, the mark falls back to the start of the file.
            _markedPos = 0L;
        }
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void reset() throws IOException {
        _raf.seek(_markedPos);
    }

    @Override
    public void close() throws IOException {
        _raf.close();
    }

    public FileDescriptor getFD() throws IOException {
        return _raf.getFD();
    }

    public FileChannel getChannel() {
        return _raf.getChannel();
    }

}
