package com.obmevan.cattura_xuggler_commons.properties;

import com.xuggle.ferry.JNIMemoryManager;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IPixelFormat;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loading this class runs the static block once. That block sets the native-buffer memory model,
 * turns on turbo mode for ToolFactory and starts the memory manager's collection thread.
 */
@SuppressWarnings("restriction") public final
class XugglerConfiguration {

    // A default Constructor that should never actually be used, as we do not
    // want to instantiate this class.
    private XugglerConfiguration() {
        /* pass */
    }

    /**
     * This is the fully qualified class name, so this logger is not named like the simple-named
     * loggers in the utility classes.
     */
    public final static String NAME = XugglerConfiguration.class.getName();

    private final static Logger LOGGER = Logger.getLogger(NAME);

    public
    interface Factory {
        public
        interface Pool {
            /* pass */
        }
    }

    /**
     * The TimeUnit we want to all our time-based constants / methods to be
     * units of by default
     */
    public final static TimeUnit TIME_UNIT = TimeUnit.MICROSECONDS;

    /**
     * The minimum allowed width for output video
     */
    public final static int MINIMUM_WIDTH = 320;

    /**
     * The minimum allowed height for output video
     */
    public final static int MINIMUM_HEIGHT = 200;

    /**
     * The maximum allowed width for output video
     */
    public final static int MAXIMUM_WIDTH = 2560;

    /**
     * The maximum allowed height for output video
     */
    public final static int MAXIMUM_HEIGHT = 2048;

    public final static IPixelFormat.Type DEFAULT_PIXEL_FORMAT =
        IPixelFormat.Type.YUV420P;

    public final static ICodec.ID DEFAULT_VIDEO_CODEC_ID =
        ICodec.ID.CODEC_ID_H264;

    public final static ICodec.ID DEFAULT_AUDIO_CODEC_ID =
        ICodec.ID.CODEC_ID_AAC;

    public final static IAudioSamples.Format AUDIO_SAMPLES_FORMAT = IAudioSamples.Format.FMT_NONE;

    /**
     * How many audio samples can be stored inside a single IAudioSamples
     * object.
     * <br /><br />
     * Note: This is not the actually number of samples in an audio file, but
     * rather how many samples are stored in each IAudioSamples container.
     */
    public final static int AUDIO_SAMPLES_BUFFER_SIZE = 1024;

    /**
     * Minimum acceptable channel count
     */
    public final static int MINIMUM_NUMBER_OF_CHANNELS = 1;

    /**
     * Maximum acceptable channel count
     */
    public final static int MAXIMUM_NUMBER_OF_CHANNELS = 2;

    /**
     * Minimum acceptable audio sample rate
     */
    public final static int MINIMUM_AUDIO_SAMPLE_RATE = 44100;

    /**
     * Maximum acceptable audio sample rate
     */
    public final static int MAXIMUM_AUDIO_SAMPLE_RATE = 48000;

    /**
     * Video and audio default to different stream indices, 0 and 1.
     */
    public final static int DEFAULT_VIDEO_STREAM_ID = 0;
    public final static int DEFAULT_AUDIO_STREAM_ID = 1;

    private final static JNIMemoryManager MANAGER;

    static {
        MANAGER = JNIMemoryManager.getMgr();

        JNIMemoryManager.setMemoryModel(
            JNIMemoryManager.MemoryModel.NATIVE_BUFFERS);

        System.out.println();
        System.out.println("**********************************");

        System.out.println("Xuggler Version: " +
            Global.getVersionMajor() + "." +
            Global.getVersionMinor() + "." +
            Global.getVersionRevision());

        System.out.println("JNI Memory Model: " +
            JNIMemoryManager.getMemoryModel());

        ToolFactory.setTurboCharged(true);

        MANAGER.startCollectionThread();

        // Memory debugging depends on the logger level at the time the class is loaded. Raising
        // the level to FINEST later does not turn it on.
        if (LOGGER.isLoggable(Level.FINEST)) {
            System.out.println("Beggining Xuggler JNIMemoryManager Memory Debugging...");
            MANAGER.setMemoryDebugging(true);
        }

        System.out.println("Starting collection thread...");

        System.out.println("**********************************");
        System.out.println();
    }

    /**
     * Schedules a repeating collection by the JNI memory manager.
     */
    public static
    void scheduleGC(long timeout) {
        // Each call starts a new daemon timer thread, which does not keep the JVM alive and cannot
        // be cancelled because the Timer is not kept. The timeout is in milliseconds and is used
        // as both the first delay and the period. It must be greater than zero, or Timer throws
        // IllegalArgumentException.
        new Timer(true).schedule(new TimerTask() {
            @Override public
            void run() {
                System.out.println();
                System.out.println();

                System.out.println("*****************************************");
                System.out.println("Before run Xuggler JNI Memory Manager");

                getJNIMemoryManager().gc(true);

                System.out.println("After run Xuggler JNI Memory Manager");
                System.out.println("*****************************************");

                System.out.println();
                System.out.println();
            }
        }, timeout, timeout);
    }

    /**
     * The level is checked on every call, so this dumps and returns true only while the logger is
     * at FINEST.
     */
    public static
    boolean attemptToDumpMemoryLog() {
        if (LOGGER.isLoggable(Level.FINEST)) {
            System.out.println();
            System.out.println();

            System.out.println("*****************************************");

            getJNIMemoryManager().dumpMemoryLog();

            System.out.println("*****************************************");

            System.out.println();
            System.out.println();

            return true;
        }

        return false;
    }

    public static
    JNIMemoryManager getJNIMemoryManager() {
        return MANAGER;
    }

    public static
    JNIMemoryManager.MemoryModel getMemoryModel() {
        return JNIMemoryManager.getMemoryModel();
    }
}
