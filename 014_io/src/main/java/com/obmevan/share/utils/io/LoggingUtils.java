/*
 * Provides java.util.logging helpers around a shared single-line Formatter that stamps each record
 * with time, process id, host name, source and thread. printStackTrace and logMethodCall build
 * their own LogRecords so the source class and method name the throwable's top frame or the
 * calling method instead of this class. Other helpers log plain or concatenated messages, find a
 * logger's effective level through its parents, and send a logger's output to any PrintStream
 * through a ConsoleHandler subclass. Timer measures the caller's elapsed nanoseconds between start
 * and stop and logs them at INFO.
 */
package com.obmevan.share.utils.io;

import com.obmevan.share.utils.reflection.ReflectionUtilities;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jodd.io.FileUtil;

import org.apache.commons.lang.StringUtils;

public class LoggingUtils {
    private static final String NEWLINE = System.getProperty("line.separator");
    private static final SimpleDateFormat DATE_LOG_FORMATTER = new SimpleDateFormat("MM/dd/yyyy h:m:s a");

    /**
     * Formats a LogRecord as one line with date, pid, machine name, source, thread, logger name and level,
     * followed by the stack trace of any attached throwable.
     */
    public static final Formatter FORMATTER = new Formatter() {
        // Resolved once, when the formatter is created, and reused for every record.
        private String _machineName = getMachineName();
        // Stays -1 whenever /proc/self/stat is absent or unreadable.
        private int _pid = getPIDOfSelf();

        @Override
        public String format(LogRecord record) {
            // formatMessage needs a non-null message, so a null message prints as the text "null".
            if (record.getMessage() == null) record.setMessage("null");

            String source;

            // With no method name the full class name is used; otherwise the package is cut off,
            // so "com.a.Foo" with method "bar" gives "Foo.bar", and a class with no dot keeps its
            // whole name because lastIndexOf returns -1.
            if (record.getSourceMethodName() == null || record.getSourceMethodName().isEmpty()) {
                source = record.getSourceClassName();
            } else {
                String sourceClassShortName = record.getSourceClassName().substring(record.getSourceClassName().lastIndexOf('.') + 1);
                source = sourceClassShortName + '.' + record.getSourceMethodName();
            }

            // Brings the shared date format back in line with the JVM's current default zone
            // before each record is formatted.
            if (DATE_LOG_FORMATTER.getTimeZone() != TimeZone.getDefault()) {
               DATE_LOG_FORMATTER.setTimeZone(TimeZone.getDefault()); 
            }

            StringBuilder out = new StringBuilder();
            
                    // Line layout is "<date> <pid>@<host> [<source>@<threadId>] <logger> <LEVEL>:
                    // <message>". formatMessage applies the record's parameters and resource
                    // bundle.
                    out
                    .append(DATE_LOG_FORMATTER.format(new Date(record.getMillis())))
                    .append(" ")
                    .append(_pid)
                    .append("@")
                    .append(_machineName)
                    .append(" [")
                    .append(source)
                    .append("@")
                    .append(record.getThreadID())
                    .append("] ")
                    .append(record.getLoggerName())
                    .append(" ")
                    .append(record.getLevel())
                    .append(": ")
                    .append(formatMessage(record))
                    .append(NEWLINE);

            // The trace follows the newline, so it starts on a line of its own below the message.
            if (record.getThrown() != null) {
                StringWriter stackOut = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(stackOut));
                out.append(stackOut.toString());
            }

            return out.toString();
        }
    };

    public static void printStackTrace(Logger logger, Throwable throwable) {
        printStackTrace(logger, Level.SEVERE, throwable);
    }

    /**
     * The throwable must carry at least one stack frame, because frame 0 (where it was filled in)
     * supplies the source class and method.
     */
    public static void printStackTrace(Logger logger, Level level, Throwable throwable) {
        String sourceClass = throwable.getStackTrace()[0].getClassName();
        String sourceMethod = throwable.getStackTrace()[0].getMethodName();
        LogRecord record = new LogRecord(level, throwable.getLocalizedMessage());
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        record.setThrown(throwable);
        logger.log(record);
    }

    public static void logMethodCall(Logger logger, Object... args) {
        logMethodCall(Level.FINER, logger, args);
    }

    /**
     * Builds "Foo.bar(1,<null>,x);" for a call from Foo.bar with arguments 1, null and "x".
     * Logging a prebuilt record makes the source fields name the caller rather than this utility.
     */
    public static void logMethodCall(Level level, Logger logger, Object... args) {
        List<String> argStrings = Lists.newArrayList();

        for (Object arg : args) {
            argStrings.add(arg == null ? "<null>" : arg.toString());
        }

        ReflectionUtilities.MethodCallInfo caller = ReflectionUtilities.getCallerInfo();

        Class aClass = caller.getCalledClass();
        String aMethod = caller.getMethodName();
        String logString = aClass.getSimpleName() + '.' + aMethod + '(' + StringUtils.join(argStrings, ",") + ");";
        LogRecord record = new LogRecord(level, logString);
        record.setSourceClassName(aClass.getName());
        record.setSourceMethodName(aMethod);
        logger.log(record);
    }

    /**
     * Each message becomes a separate record, and a null element fails with NullPointerException
     * at toString.
     */
    public static void log(Logger logger, Level level, Object... messages) {
        for (Object message : messages) {
            logger.log(level, message.toString());
        }
    }

    /**
     * Messages are joined with no separator, and StringBuilder writes null as "null", so ("a", 1,
     * null) logs "a1null".
     */
    public static void joinAndLog(Logger logger, Level level, Object... messages) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Object message : messages) {
            stringBuilder.append(message);
        }

        logger.log(level, stringBuilder.toString());
    }

    public static void logIfLevel(Level level, Logger logger, String message) {
        // Returns without logging whenever Validate.isValid rejects the level, logger and message
        // together.
        if (!Validate.isValid(new Object[]{level, logger, message}))
            return;

        if (logger.isLoggable(level)) {
            logger.log(level, message);
        }
    }

    private static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "<machine>";
        }
    }

    private static int getPIDOfSelf() {
        File procSelfStat = new File("/proc/self/stat");
        if (procSelfStat.exists()) {
            try {
                // The first space-separated field of /proc/self/stat is the process id, so "1234
                // (java) S ..." yields 1234.
                return Integer.parseInt(FileUtil.readString(procSelfStat).split(" ")[0]);
            } catch (IOException e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    public static Level getEffectiveLevel(Logger logger) {
        // Walks up the parents until one has an explicit level. A child with no level under a
        // parent set to FINE gives FINE, and a chain with no level at all ends at null.
        return logger == null ? null : logger.getLevel() != null ? logger.getLevel() : getEffectiveLevel(logger.getParent());
    }

    /**
     * Makes a logger definitely write into an arbitrary PrintStream.
     */
    public static Logger connectLoggerToPrintStream(Logger logger, PrintStream printStream) {
        // Without this, records would also reach the parents' handlers and could print twice.
        logger.setUseParentHandlers(false);
        final PrintStreamConsoleHandler handler = new PrintStreamConsoleHandler();
        // A null stream falls back to System.out.
        handler.setOutputStream(printStream != null ? printStream : System.out);
        logger.addHandler(handler);
        return logger;
    }

    /**
     * Console handler that lets us change the underlying PrintStream.
     */
    public static final class PrintStreamConsoleHandler extends ConsoleHandler {
        /**
         * Redeclared so code in this package can call the otherwise protected setter and replace
         * ConsoleHandler's default stream. Replacing a stream closes the one before it, the first
         * being System.err, so each stream is set behind a wrapper whose close only flushes.
         */
        @Override
        protected void setOutputStream(OutputStream outputStream) {
            super.setOutputStream(new FilterOutputStream(outputStream) {
                @Override
                public void write(byte[] bytes, int offset, int length) throws IOException {
                    // Forwards the whole slice in one call instead of FilterOutputStream's
                    // byte-by-byte default.
                    out.write(bytes, offset, length);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        }
    }

    /**
     * A Timer records the caller's name and start time when it is created; each stop logs the time
     * elapsed since that start, so calling stop again logs a larger figure.
     */
    public static final class Timer {
        private Object[] _args;
        private String _methodName;
        private long _startTime;

        Timer(String methodName, Object... args) {
            _methodName = methodName;
            _args = args;
            _startTime = System.nanoTime();
        }

        public static Timer start(Object... args) {
            ReflectionUtilities.MethodCallInfo caller = ReflectionUtilities.getCallerInfo();
            // The name is the caller's full class name plus method, for example "com.a.Foo.bar".
            return new Timer(caller.getCalledClass().getName() + "." + caller.getMethodName(), args);
        }

        public void stop() {
            stop(Logger.getLogger("global"));
        }

        public void stop(Logger logger) {
            // Uses MessageFormat placeholders, so the arguments print as a list such as "[a, b]"
            // and the elapsed time is taken when stop runs.
            logger.log(Level.INFO, "{0}({1}) took {2} nanos", new Object[]{_methodName, Arrays.asList(_args), System.nanoTime() - _startTime});
        }
    }
}
