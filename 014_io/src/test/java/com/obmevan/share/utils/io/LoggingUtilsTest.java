/*
 * Checks LoggingUtils against a private anonymous logger: where printStackTrace says a record came
 * from, what FORMATTER writes for it, and that connecting a logger to a stream leaves System.err
 * open.
 */
package com.obmevan.share.utils.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class LoggingUtilsTest {

    private static IllegalStateException thrownHere() {
        return new IllegalStateException("broken");
    }

    @Test
    void logsAThrowableWhereItWasThrown() {
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getAnonymousLogger();
        // With parent handlers off, records reach only the list below and not the console.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { records.add(record); }
            @Override public void flush() { }
            @Override public void close() { }
        });

        LoggingUtils.printStackTrace(logger, thrownHere());
        LogRecord record = records.get(0);
        assertEquals(Level.SEVERE, record.getLevel());
        assertEquals(LoggingUtilsTest.class.getName(), record.getSourceClassName());
        // The expected source is the method that constructed the exception, thrownHere, not this
        // test that logged it, because a stack trace is filled where the exception is made.
        assertEquals("thrownHere", record.getSourceMethodName());

        String line = LoggingUtils.FORMATTER.format(record);
        // The formatted line holds the process id followed by "@", the short class and method in
        // brackets, then the level and message, then the stack trace.
        assertTrue(line.contains(" " + ProcessHandle.current().pid() + "@"), line);
        assertTrue(line.contains("[LoggingUtilsTest.thrownHere@"), line);
        assertTrue(line.contains("SEVERE: broken"), line);
        assertTrue(line.contains("java.lang.IllegalStateException: broken"), "stack trace follows");
    }

    @Test
    void connectingALoggerToAStreamLeavesStandardErrorOpen() {
        AtomicBoolean errClosed = new AtomicBoolean();
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream() {
            @Override public void close() { errClosed.set(true); }
        }));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        try {
            Logger logger = LoggingUtils.connectLoggerToPrintStream(Logger.getAnonymousLogger(), new PrintStream(written));
            logger.info("to the stream");
        } finally {
            // System.err is restored in finally so that a failure here does not leave later tests
            // writing into the fake stream.
            System.setErr(err);
        }
        assertFalse(errClosed.get());
        assertTrue(written.toString().contains("INFO: to the stream"), written.toString());
    }
}
