/*
 * Parses "--key=value" strings into capture settings for a capture board and holds them for later
 * reads. The constructor walks the arguments once and fills the fields, and the getters only
 * return what it stored. Board options are resolved during parsing by indexing the native board
 * list. Enum-valued options go through getValueForArg, which matches text against constant names.
 * The static explain() returns the usage text for these options.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.BmdBoard;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleRate;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleType;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EDisplayMode;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoConnector;
import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class BlackMagicArguments {

    /**
     * Display modes, boards and video connectors are kept as lists so that repeated options
     * accumulate in the order they were given.
     */
    private List<EDisplayMode> _displayModes = Lists.newArrayList();
    private List<BmdBoard> _boards = Lists.newArrayList();
    private List<EVideoConnector> _vConnectors = Lists.newArrayList();
    /**
     * Audio settings stay null until their option appears, and a later occurrence overwrites an
     * earlier one.
     */
    private EAudioConnector _aConnector;
    private EAudioSampleRate _audioSampleRate;
    private EAudioSampleType _audioSampleDepth;
    /**
     * The numeric settings stay zero when their option is absent.
     */
    private int _numChannels;
    private int _size;
    private double _fps;
    private int _detectTimeout;

    public BlackMagicArguments(String... args) {
        for (String arg : args) {
            // Arguments without '=' are skipped without any error.
            if (!arg.contains("="))
                continue;

            // A limit of 2 keeps any further '=' inside the value, so "--fps=a=b" yields the value
            // "a=b".
            String[] kv = arg.split("=", 2);
            // Keys that match no branch are ignored.
            if (kv[0].equals("--board")) {
                // "--board=1" selects the second entry of the native board array. A non-numeric
                // value throws NumberFormatException, and an index past the end throws
                // ArrayIndexOutOfBoundsException.
                _boards.add(BmdNative.bmdGetBoards()[Integer.parseInt(kv[1])]);
            } else if (kv[0].equals("--displayMode")) {
                // When no constant matches, getValueForArg returns null and that null is appended
                // to the list.
                _displayModes.add(this.<EDisplayMode>getValueForArg(kv[1], EDisplayMode.class));
            } else if (kv[0].equals("--videoConnector")) {
                _vConnectors.add(this.<EVideoConnector>getValueForArg(kv[1], EVideoConnector.class));
            } else if (kv[0].equals("--audioConnector")) {
                _aConnector = this.<EAudioConnector>getValueForArg(kv[1], EAudioConnector.class);
            } else if (kv[0].equals("--audioSampleRate")) {
                _audioSampleRate = this.<EAudioSampleRate>getValueForArg(kv[1], EAudioSampleRate.class);
            } else if (kv[0].equals("--audioSampleDepth")) {
                _audioSampleDepth = this.<EAudioSampleType>getValueForArg(kv[1], EAudioSampleType.class);
            } else if (kv[0].equals("--channels")) {
                _numChannels = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("--size")) {
                _size = Integer.parseInt(kv[1]);
            } else if (kv[0].equals("--fps")) {
                _fps = Double.parseDouble(kv[1]);
            } else if (kv[0].equals("--detectionTimeout")) {
                _detectTimeout = Integer.parseInt(kv[1]);
            }
        }
    }

    public EDisplayMode getDisplayMode() {
        // The first mode given is returned. Later ones are reachable only through getDisplayModes.
        return _displayModes.isEmpty() ? null : _displayModes.get(0);
    }

    public BmdBoard getBoard() {
        return _boards.isEmpty() ? null : _boards.get(0);
    }

    public EVideoConnector getVideoConnector() {
        return _vConnectors.isEmpty() ? null : _vConnectors.get(0);
    }

    public EAudioConnector getAudioConnector() {
        return _aConnector;
    }

    public EAudioSampleRate getAudioSampleRate() {
        return _audioSampleRate;
    }

    public EAudioSampleType getAudioSampleDepth() {
        return _audioSampleDepth;
    }

    public int getChannels() {
        return _numChannels;
    }

    public int getSize() {
        return _size;
    }

    public double getFPS() {
        return _fps;
    }

    public List<EDisplayMode> getDisplayModes() {
        // Returns a read-only view backed by the internal list rather than a separate copy.
        return Collections.unmodifiableList(_displayModes);
    }

    public List<BmdBoard> getBoards() {
        return Collections.unmodifiableList(_boards);
    }

    public List<EVideoConnector> getVideoConnectors() {
        return Collections.unmodifiableList(_vConnectors);
    }

    public int getDetectionTimeoutMillis() {
        return _detectTimeout;
    }

    /**
     * This method is static, so usage text can be shown without parsing any arguments.
     */
    public static String explain() {
        StringBuilder sb = new StringBuilder();
        sb.append("--board=X: use board X. first board is 0\n");
        sb.append("--displayMode=X: capture video at X display mode e.g. 1080p60\n");
        sb.append("--videoConnector=X: capture video from X connector, one of: sdi, hdmi, svideo, composite, component, optical_sdi\n");
        sb.append("--audioConnector=X: capture audio from X connector, either embedded or analog\n");
        sb.append("--audioSampleRate=X: capture audio at X Hz sample rate, valid values are 44100 and 48000\n");
        sb.append("--audioSampleDepth=X: capture audio at X bit depth, only supported value is 16\n");
        sb.append("--channels=X: capture X channels of audio\n");
        sb.append("--fps=X: throttle reader to X frames per second\n");
        sb.append("--detectionTimeout=X: use a detection timeout of X milliseconds\n");
        sb.append("--size=X: stop reading when X amount of bytes is reached\n");
        return sb.toString();
    }

    // Returns the first constant whose name contains the given text, ignoring case, or null.
    private <T extends Enum<T>> T getValueForArg(String str, Class<T> type) {
        try {
            // Every enum has a static values() method, which is why it can be invoked here with a
            // null receiver.
            Method valuesMethod = type.getDeclaredMethod("values");
            T[] values = (T[]) valuesMethod.invoke(null);

            // Constants are checked in declaration order, so when the text is a substring of
            // several names, the first declared constant wins. For example, "hdmi" matches any
            // constant whose name contains HDMI in any case.
            for (T value : values) {
                String enumName = value.name();
                if (enumName.toLowerCase().contains(str.toLowerCase()))
                    return value;
            }

            return null;
        } catch (Exception exception) {
            // Reflection failures are rethrown unchecked, so the constructor does not declare any
            // exceptions.
            throw new RuntimeException(exception);
        }
    }
}
