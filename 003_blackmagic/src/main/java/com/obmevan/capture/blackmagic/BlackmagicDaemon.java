/*
 * Runs a capture daemon for Blackmagic cards that takes control commands on one server socket and
 * streams audio and video on another. The constructor loads settings from a JSON file, loads the
 * native library, opens both servers and starts a first detection, which either reads a per-card
 * JSON cache or probes every connector and display mode and saves thumbnails. A shared Results
 * object, guarded by RESULT_LOCK, holds the future that data requests wait on before they open a
 * reader. Each data connection sends one line of semicolon-separated key=value options, and the
 * DataServer then either sends one preview frame or starts a ReaderBridge shared by all
 * connections to a card. Native frames pass from the bridge's callback through a FrameBuffer into
 * per-connection queues and out through a MediaWriter.
 */
package com.obmevan.capture.blackmagic;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;
import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.impl.SocketsIPC;
import com.obmevan.ipc_plugin.impl.SocketsIPC.IPCServer;
import com.obmevan.media_protocol.MediaProtocol;
import com.obmevan.media_protocol.MediaWriter;
import com.obmevan.plugins.audio.analysis.dumper.AudioDumper;
import com.obmevan.plugins.capture.blackmagic.BlackMagic;
import com.obmevan.plugins.capture.blackmagic.Reader;
import com.obmevan.plugins.capture.blackmagic.Tester;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.ProcessHelper;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.os.OSSystemState;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import lombok.SneakyThrows;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

/**
 * Building an instance is enough to run the daemon: the constructor opens both servers and starts
 * detection, and main does nothing with the instance afterwards.
 */
public class BlackmagicDaemon {

    public static final String NAME = BlackmagicDaemon.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    //<editor-fold defaultstate="collapsed" desc="Constants">
    private static final File DEFAULT_SOCKET_DIR = new File("/run/blackmagic-daemon");
    /**
     * The settings file below lives here; _settings reads it when the daemon is built and writes
     * to it on SET_SETTINGS.
     */
    private static final File DEFAULT_CONFIG_DIR = new File("/etc/blackmagic-daemon");
    private static final File DEFAULT_CONFIG_FILE = new File(DEFAULT_CONFIG_DIR, "config.json");
    /**
     * main binds the Unix socket files below, not these TCP ports; the ports apply only when a
     * caller passes its own internet socket addresses to the constructor.
     */
    public static final int DEFAULT_DATA_PORT = 1516;
    public static final File DEFAULT_DATA_SOCKET = new File(DEFAULT_SOCKET_DIR, "data.sock");
    public static final File DEFAULT_COMMAND_SOCKET = new File(DEFAULT_SOCKET_DIR, "command.sock");
    public static final int DEFAULT_COMMAND_PORT = 1779;

    private static final String VERSION = "1.1.7";
    /**
     * Computed once, when the class loads, by getBlackmagicDriverVersion; it is the text "?.?.?"
     * on non-Unix systems or when modinfo prints no version line.
     */
    private static final String DRIVER_VERSION = getBlackmagicDriverVersion();
    /**
     * Already ends with a separator; the detection-cache supplier adds one only to a configured
     * path that lacks it.
     */
    private static final String DEFAULT_CACHE_DIR = System.getProperty("user.home") + File.separator + ".capturecast" + File.separator + "blackmagic" + File.separator;
    /**
     * A path relative to _dataDirectory, not an absolute path; the constructor copies the
     * placeholder image there and loadCachedInputs falls back to it.
     */
    private static final String NO_PREVIEW = "resources" + File.separator + "no-preview.png";
    //</editor-fold>

    public static final class SettingNames {

        /**
         * Keys looked up in config.json. The detection timeout has no entry in SettingDefaults;
         * getDetectionTimeoutMillis supplies its default of 600 ms.
         */
        public static final String DETECTION_TIMEOUT_MILLIS = "detection-timeout-millis";
        /**
         * With no value set, the detection cache uses DEFAULT_CACHE_DIR.
         */
        public static final String CACHE_DIR = "cache-dir";
        public static final String IS_DEBUG = "is-debug";
        public static final String DUMP_AUDIO = "dump-audio";
        public static final String AUDIO_DUMP_DIR = "audio-dump-dir";
        /**
         * Both log frequencies are passed to LogEvery; each is read again whenever a session or
         * connection starts, so a change applies to the next one.
         */
        public static final String AUDIO_LOG_FREQUENCY = "audio-log-frequency";
        public static final String VIDEO_LOG_FREQUENCY = "video-log-frequency";
        /**
         * When true, getReader asks BlackMagic to verify the configuration and rebuild an existing
         * reader instead of retuning it in place.
         */
        public static final String RESCAN_ON_CAPTURE_START = "rescan-on-capture-start";

        private SettingNames() {
        }
    }

    /**
     * Fallbacks passed to Optional.or whenever a key is missing from the settings file.
     */
    public static final class SettingDefaults {

        public static final boolean RESCAN_ON_CAPTURE_START = false;
        public static final boolean IS_DEBUG = false;
        public static final boolean DUMP_AUDIO = false;
        /**
         * The directory is created only when dumping is on, by the DataRequestHandler and
         * ReaderBridge constructors.
         */
        public static final String AUDIO_DUMP_DIR = "/root/dumps";
        public static final int AUDIO_LOG_FREQUENCY = 3000;
        public static final int VIDEO_LOG_FREQUENCY = 1000;

        private SettingDefaults() {
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Members">
    private final Object RESULT_LOCK = new Object();
    /**
     * Describes the current detection round; redetect replaces it when no round is running.
     * Because the constructor calls redetect, it is non-null by the time any data request reaches
     * getReader, which blocks on its future.
     */
    private Results _results;

    /**
     * Memoized, so the cache directory is resolved and created once, on first use by a Redetector;
     * changing cache-dir afterwards has no effect until restart. Example: a configured
     * "/var/cache/bmd" becomes "/var/cache/bmd/".
     */
    private Supplier<File> _detectionCache = Suppliers.memoize(new Supplier<File>() {
        @Override
        public File get() {
            String cacheDirPath = _settings.getString(SettingNames.CACHE_DIR).or(DEFAULT_CACHE_DIR);
            if (!cacheDirPath.endsWith(File.separator)) {
                cacheDirPath += File.separator;
            }

            File cacheDir = new File(cacheDirPath);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            return cacheDir;
        }
    });

    /**
     * Returns the same runner each time a card is looked up, so its last detection future and
     * progress persist across rounds; a card seen for the first time gets a runner on demand.
     */
    private final LoadingCache<BlackMagic.Card, RedetectRunner> _redetectors = CacheBuilder
            .newBuilder()
            .build(new CacheLoader<BlackMagic.Card, RedetectRunner>() {
                @Override
                public RedetectRunner load(BlackMagic.Card card) throws Exception {
                    return new RedetectRunner(card);
                }
            });

    /**
     * One thread runs every future listener registered in this class (reader restarts, completing
     * the cards future, sending CARDS_DETECTED), so they run in order and never overlap.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    /**
     * Several keys are read once in the constructor and others on every use, so SET_SETTINGS
     * affects only the latter while the daemon runs.
     */
    private final Settings _settings = new Settings.JSONFile(DEFAULT_CONFIG_FILE);

    private final SocketsIPC.IPCServer _commandServer;
    private final DataServer _dataServer;
    private final File _dataDirectory;
    private final boolean _isDebug;

    private final boolean _dumpAudio;
    private final File _audioDumpsDir;

    /**
     * Set in initializeBlackmagic rather than at declaration, which is why it is not final.
     */
    private BlackMagic _magic;
    //</editor-fold>

    public BlackmagicDaemon(SocketAddress commandAddress, SocketAddress dataAddress) throws IOException {
        // The same folder as DEFAULT_CACHE_DIR but not controlled by cache-dir; thumbnails and the
        // placeholder image live here.
        _dataDirectory = new File(new File(System.getProperty("user.home")), ".capturecast" + File.separator + "blackmagic");
        // The cache refresh falls back to this placeholder, which ships in the jar
        File noPreview = new File(_dataDirectory, NO_PREVIEW);
        // Creates both the data directory and its resources subfolder before the copy needs them.
        noPreview.getParentFile().mkdirs();
        if (!noPreview.exists()) {
            // Copied only when absent, so a placeholder that is already present survives a
            // restart.
            Resources.asByteSource(Resources.getResource(BlackmagicDaemon.class, "no-preview.png")).copyTo(Files.asByteSink(noPreview));
        }

        LOGGER.log(Level.INFO, "Blackmagic Daemon version [{0}] using driver version [{1}]", new Object[]{VERSION, DRIVER_VERSION});

        // Debug, dump-audio and the dump directory are fixed for the life of the process; changing
        // them through SET_SETTINGS needs a restart.
        _isDebug = _settings.getBoolean(SettingNames.IS_DEBUG).or(SettingDefaults.IS_DEBUG);

        _dumpAudio = _settings.getBoolean(SettingNames.DUMP_AUDIO).or(SettingDefaults.DUMP_AUDIO);
        _audioDumpsDir = new File(_settings.getString(SettingNames.AUDIO_DUMP_DIR).or(SettingDefaults.AUDIO_DUMP_DIR));

        // Must run before the servers start and before redetect, because both the handlers and
        // redetect use _magic.
        initializeBlackmagic();

        // The methods below marked with @AnnotatedHandler.Handles receive the command types they
        // name on this server.
        _commandServer = SocketsIPC.createServer(BlackmagicDaemon.openServer(commandAddress), AnnotatedHandler.forTarget(this));
        // The data server starts accepting at once; requests that need a reader block in getReader
        // until the initial detection completes.
        _dataServer = new DataServer(dataAddress);

        LOGGER.log(Level.INFO, "Listening for commands at [{0}], providing A/V data at [{1}]", new Object[]{commandAddress, dataAddress});

        // We kick off an initial detect.
        redetect(false);
    }

    /**
     * When the native library is missing, this returns before any runner is created; redetect
     * still calls getCards, and a card list that is empty completes detection at once.
     */
    private void initializeBlackmagic() {
        if (!_dataDirectory.exists()) {
            _dataDirectory.mkdirs();
        }

        _magic = BlackMagic.getInstance();

        try {
            if (!BmdNative.isLoaded()) {
                LOGGER.log(Level.WARNING, "Blackmagic Daemon cannot load the native library!");
                return;
            }
        } catch (UnsatisfiedLinkError linkError) {
            LOGGER.log(Level.WARNING, "Blackmagic Daemon cannot load the native library! Error was: {0}", linkError.getLocalizedMessage());
            return;
        }

        // Creates a runner for each card up front so progress and detection state exist before the
        // first request.
        for (BlackMagic.Card card : _magic.getCards()) {
            _redetectors.getUnchecked(card);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="Command Server Handlers">
    @AnnotatedHandler.Handles("REDETECT")
    public void redetect(final IPCServer.IPCClientMessage message) {
        // Always forces a probe. The reply goes back under the request's id only when the cards
        // future completes, so a REDETECT that arrives during a running round waits for that round
        // instead of starting another.
        @SuppressWarnings("unchecked")
        Map<String, Object> options = MoreObjects.firstNonNull((Map<String, Object>) message.getBody(), Collections.<String, Object>emptyMap());
        redetect(true).addListener(new Runnable() {
            @Override
            public void run() {
                BlackmagicDaemon.this.transmitDetectedCards(message);
            }
        }, _executor);
    }

    /**
     * Replies immediately with whatever inputs the cards hold now, which during a detection may be
     * the previous results.
     */
    @AnnotatedHandler.Handles("REQUEST_CARDS")
    public void requestCards(IPCServer.IPCClientMessage message) {
        transmitDetectedCards(message);
    }

    /**
     * The value ranges from 0 to 1 and is the average across cards computed by
     * getOverallDetectionProgress.
     */
    @AnnotatedHandler.Handles("REQUEST_DETECTION_PROGRESS")
    public void requestDetectionProgress(IPCServer.IPCClientMessage message) {
        message.getClient().transmit("DETECTION_PROGRESS", getOverallDetectionProgress(), message.getId());
    }

    /**
     * The body must be a map of key to value; each entry is written through to the settings file.
     * A body that is not a map throws ClassCastException, and a null body throws
     * NullPointerException.
     */
    @AnnotatedHandler.Handles("SET_SETTINGS")
    public void setSettings(IPCServer.IPCClientMessage message) {
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) message.getBody();
        for (Map.Entry<String, Object> entry : settings.entrySet()) {
            _settings.set(entry.getKey(), entry.getValue());
        }
    }

    @AnnotatedHandler.Handles("REQUEST_SETTINGS")
    public void requestSettings(IPCServer.IPCClientMessage message) {
        // Make sure that the detection-timeout-millis is rendered correctly.
        Map<String, Object> retval = (Map<String, Object>) Maps.newLinkedHashMap(_settings.toMap());
        // Overwrites the stored value with the effective one, so clients see 600 even when the key
        // was never set.
        retval.put(SettingNames.DETECTION_TIMEOUT_MILLIS, getDetectionTimeoutMillis());
        message.getClient().transmit("REQUEST_SETTINGS_RESPONSE", retval, message.getId());
    }

    @AnnotatedHandler.Handles("REQUEST_VERSION")
    public void requestVersion(IPCServer.IPCClientMessage message) {
        // The reply body is a two-entry map with the keys "daemon" and "driver".
        message.getClient().transmit("REQUEST_VERSION_RESPONSE", ImmutableMap.builder()
                .put("daemon", VERSION)
                .put("driver", DRIVER_VERSION)
                .build(), message.getId());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Redetection Stuff">
    private ListenableFuture<List<BlackMagic.Card>> redetect(boolean forceRedetect) {
        // Reads the card list before taking RESULT_LOCK. The round starts under the lock, and the
        // runners are asked outside it. Each runner's completion checks whether every runner is
        // done, and only then completes the shared future, so one future represents all cards.
        final List<BlackMagic.Card> cards = _magic.getCards();

        synchronized (RESULT_LOCK) {
            // A round is still in progress, so its future is returned rather than starting an
            // overlapping detection.
            if (_results != null && !_results.cards().isDone()) {
                // A forced request arriving during a round that read the cache marks the round to
                // probe again once the cache load finishes. A round that is already a complete
                // redetection ignores the flag.
                if (!_results.isCompleteRedetection() && forceRedetect) {
                    LOGGER.warning("Doing full redetection after parse cache since request was made during reading cache.");
                    _results.doFullRedetectOnComplete(true);
                }

                return _results.cards();
            }

            // The round is marked complete only when forced; a cache-based round can be upgraded
            // later through doFullRedetectOnComplete.
            _results = new Results(forceRedetect);

            // With no cards, the future completes at once and no reader is stopped.
            if (cards.isEmpty()) {
                _results.cards().set(cards);
                return _results.cards();
            }

            /* Shutdown all active readers in preparation for the inputs
             * being redetected. On futures completion we'll re-enable
             * the active output readers.
             * Hopefully redetection is short when they're restarted.
             */
            final Set<Reader> activeReaders = shutdownActiveReaders();
            // Only readers that were running are restarted, and only after every card finishes, on
            // the shared single-thread executor.
            _results.cards().addListener(new Runnable() {
                @Override
                public void run() {
                    for (Reader reader : activeReaders) {
                        reader.start();
                    }
                }
            }, _executor);
        }

        // Each runner may reuse its earlier future when not forced; if that future is already
        // done, addListener runs the check immediately.
        for (BlackMagic.Card card : cards) {
            ((RedetectRunner) _redetectors.getUnchecked(card)).getInputs(forceRedetect).addListener(new Runnable() {
                @Override
                public void run() {
                    // Every runner in the cache counts, not only the cards listed above. Several
                    // listeners can reach the set call, but a SettableFuture takes only the first
                    // value, so later calls do nothing.
                    for (RedetectRunner redetector : _redetectors.asMap().values()) {
                        if (!redetector.isDone()) {
                            return;
                        }
                    }

                    _results.cards().set(cards);
                }
            },
            _executor);
        }

        return _results.cards();
    }

    /**
     * Returns only the readers that were running, so the restart listener brings back exactly
     * those and leaves stopped readers stopped.
     */
    private Set<Reader> shutdownActiveReaders() {
        Set<Reader> activeReaders = new HashSet<>();

        for (Reader reader : _dataServer.getActiveReaders()) {
            if (!reader.isRunning()) {
                continue;
            }

            activeReaders.add(reader);
            reader.stop();
        }

        return activeReaders;
    }

    /**
     * The average of each card's last reported fraction; for example, two cards at 0.5 and 1.0
     * give 0.75. No cards at all counts as fully done (1), so clients do not wait forever.
     */
    private double getOverallDetectionProgress() {
        List<BlackMagic.Card> cards = _magic.getCards();
        if (cards.isEmpty()) {
            return 1;
        }

        double progress = 0;
        for (BlackMagic.Card card : _magic.getCards()) {
            progress += ((RedetectRunner) _redetectors.getUnchecked(card)).getProgress();
        }

        return progress / cards.size();
    }

    /**
     * The reply maps card ID to an object with alias, index and videoInputs, where videoInputs
     * maps connector name to alias, tested display modes and connector name. An input on the same
     * connector replaces the earlier one.
     */
    private void transmitDetectedCards(IPCServer.IPCClientMessage request) {
        Map<String, Object> jsonValue = Maps.newLinkedHashMap();
        for (BlackMagic.Card card : _magic.getCards()) {
            Map<String, Object> jsonCard = Maps.newLinkedHashMap();

            jsonCard.put("alias", card.getAlias());
            jsonCard.put("index", card.getIndex());

            Map<String, Object> jsonCardInputs = Maps.newLinkedHashMap();

            for (BlackMagic.VideoInput input : card.getVideoInputs()) {
                jsonCardInputs.put(input.getConnector().name(), ImmutableMap.builder()
                        .put("alias", input.getAlias())
                        .put("displayModes", input.getTestedDisplayModes())
                        .put("videoConnector", input.getConnector().name())
                        .build());
            }

            jsonCard.put("videoInputs", jsonCardInputs);

            jsonValue.put(card.getID(), jsonCard);
        }

        request.getClient().transmit("CARDS_DETECTED", jsonValue, request.getId());
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Utilities">
    private long getDetectionTimeoutMillis() {
        // Read on each call, so a changed timeout applies to the next detection or cached refresh.
        return _settings.getLong(SettingNames.DETECTION_TIMEOUT_MILLIS).or(600L);
    }

    /**
     * Builds the full .png path from the same name that XugglerImageUtilities.save is given during
     * detection, so loadCachedInputs finds the file the last detection wrote.
     */
    private File getDeviceThumbnailFile(BlackMagic.VideoInput input, BmdNative.EDisplayMode displayMode) {
        return new File(_dataDirectory.getAbsolutePath() + File.separator + getFilenameForDeviceThumbnail(input, displayMode) + "." + ImageExtension.png.toString());
    }

    /**
     * The input ID and display mode name are passed through createSafeID before use as a file
     * name.
     */
    private String getFilenameForDeviceThumbnail(BlackMagic.VideoInput input, BmdNative.EDisplayMode displayMode) {
        return "thumbnail_" + StringUtilities.createSafeID(input.getID() + "_" + displayMode.name());
    }

    /**
     * A Unix domain address gets a junixsocket server bound on that path; any other address gets a
     * standard TCP ServerSocket bound to it.
     */
    private static ServerSocket openServer(SocketAddress address) throws IOException {
        if (address instanceof AFUNIXSocketAddress) {
            return AFUNIXServerSocket.bindOn((AFUNIXSocketAddress) address);
        } else {
            ServerSocket server = new ServerSocket();
            server.bind(address);
            return server;
        }
    }

    /**
     * A short tag for log lines: the MD5 of the object's hashCode, cut to six hex characters.
     * Objects with equal hash codes share a tag, so the tag is not unique.
     */
    private static String createStringIdFor(Object object) {
        return Hashing.md5().hashInt(object.hashCode()).toString().substring(0, 6);
    }

    /**
     * Lets a full stack trace go into a single log parameter.
     */
    private static String stackTraceAsString(Throwable throwable) {
        StringWriter out = new StringWriter();
        throwable.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * Runs "modinfo blackmagic" and returns the text after the first line that starts with
     * "version:", trimmed; for example, "version:   abc" gives "abc".
     */
    private static String getBlackmagicDriverVersion() {
        if (OSSystemState.isUnix()) {
            List<String> processOutput = Splitter.on('\n').splitToList(new ProcessHelper("modinfo").arg("blackmagic").callUnchecked());
            for (String entry : processOutput) {
                if (entry.startsWith("version:")) {
                    return entry.substring("version:".length()).trim();
                }
            }
        }

        return "?.?.?";
    }
    //</editor-fold>

    private final class RedetectRunner {

        /**
         * Guards _detectedInputs so that a check-and-submit in getInputs and a read in isDone see
         * a consistent future.
         */
        private final Object LOCK = new Object();
        /**
         * Each card has its own single-thread executor, so different cards detect in parallel
         * while jobs for one card run one at a time; a forced job waits behind one that is
         * running.
         */
        private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

        private final BlackMagic.Card _card;
        /**
         * Null until the first request; isDone reports false until then.
         */
        private ListenableFuture<List<BlackMagic.VideoInput>> _detectedInputs;
        private double _progress;

        /**
         * Holds only the card; no detection starts until getInputs is called.
         */
        public RedetectRunner(BlackMagic.Card card) {
            _card = card;
        }

        /**
         * Reuses the stored future unless none exists or detection is forced, in which case a new
         * Redetector is queued and replaces the stored future at once.
         */
        public ListenableFuture<List<BlackMagic.VideoInput>> getInputs(boolean forceRedetect) {
            synchronized (LOCK) {
                if ((_detectedInputs == null) || forceRedetect) {
                    _detectedInputs = _executor.submit(
                            new Redetector(_card,
                            forceRedetect,
                            new Callback<Double>() {
                                @Override
                                public void on(Double progress, Object... options) {
                                    // Each update from this card re-sends the overall average to
                                    // every command client, not only to the one that asked.
                                    _progress = progress;
                                    _commandServer.transmit("DETECTION_PROGRESS", getOverallDetectionProgress());
                                }
                            }));
                }

                return _detectedInputs;
            }
        }

        /**
         * Checked by redetect's completion listener for every runner before the cards future is
         * set.
         */
        public boolean isDone() {
            synchronized (LOCK) {
                return (_detectedInputs != null) && _detectedInputs.isDone();
            }
        }

        /**
         * The last fraction this card's Redetector reported; it stays at the last value between
         * rounds.
         */
        public double getProgress() {
            return _progress;
        }
    }

    /**
     * One detection job for one card. It loads from cache or probes, saves a thumbnail for every
     * tested mode, rewrites the cache and, if a forced request came in meanwhile, runs again as a
     * full probe.
     */
    private final class Redetector implements Callable<List<BlackMagic.VideoInput>> {

        private final boolean _forceRedetect;
        private final BlackMagic.Card _card;
        private final Callback<Double> _progressCallback;

        public Redetector(BlackMagic.Card card, boolean forceRedetect, Callback<Double> progressCallback) {
            _forceRedetect = forceRedetect;
            _card = card;
            _progressCallback = progressCallback;
        }

        /**
         * Runs on the card's runner thread and returns the card's video inputs, which also become
         * the value of the runner's future.
         */
        @Override
        public List<BlackMagic.VideoInput> call() throws Exception {
            // Read here rather than at construction, so a timeout set with SET_SETTINGS applies to
            // the next job.
            long detectionTimeoutMillis = getDetectionTimeoutMillis();
            LOGGER.log(Level.INFO, "Detection timeout is {0} ms", detectionTimeoutMillis);

            // Resets progress at the start so the overall average drops back while this card
            // works.
            _progressCallback.on(0D);

            // Only the cache directory's existence is checked here; if the directory exists but
            // this card's file does not, loadCachedInputs returns absent and the code falls back
            // to probing.
            boolean isCached = _detectionCache.get().exists() && !_forceRedetect;
            boolean isTesting = !isCached;

            if (isCached) {
                // On success, loadCachedInputs has already replaced the card's inputs and reported
                // progress 1.
                if (loadCachedInputs().isPresent()) {
                    LOGGER.info("Loaded from cache.");
                } else {
                    LOGGER.warning("Cache was invalid! Will force redetection.");
                    isTesting = true;
                }
            }

            List<BlackMagic.VideoInput> inputs = Lists.newArrayList();
            if (isTesting) {
                // Probes every video connector in every display mode, each test limited by the
                // timeout, which is why a full redetect is slow and the cache is preferred.
                Tester tester = _magic.tester(_card);

                // Let's just get all available display modes for this.
                 tester.setVideoConnectorsToTest(EnumSet.allOf(BmdNative.EVideoConnector.class));
                 tester.setDisplayModesToTest(EnumSet.allOf(BmdNative.EDisplayMode.class));

                 tester.setDetectionTimeoutMillis(detectionTimeoutMillis);

                // The tester's fractions are forwarded unchanged, so a full probe moves this
                // card's share of overall progress.
                Tester.AggregateTesterResult result = tester.test(new Callback<Tester.Progress>() {
                    @Override
                    public void on(Tester.Progress progress, Object... options) {
                        _progressCallback.on(progress.getProgress());
                    }
                });

                LOGGER.log(Level.INFO, "Redetection on card [{0}] complete.", new Object[]{_card.getID()});
                LOGGER.log(Level.INFO, "Longest successful redetection took [{0} ns]", new Object[]{result.getLongestSuccessfulDurationNs()});

                // Only the probing path writes inputs and audio connectors here; the cached path
                // set the inputs inside loadCachedInputs.
                _card.setVideoInputs(tester.getVideoInputs());
                _card.setAudioConnectors(tester.getAudioConnectors());
            }

            // Runs on both paths, so thumbnails refreshed from the cache are written to disk
            // again.
            for (BlackMagic.VideoInput input : _card.getVideoInputs()) {
                LOGGER.log(Level.INFO, "Detected video input at connector: {0}", input.getConnector());
                LOGGER.log(Level.INFO, "Available display modes are: {0}", input.getTestedDisplayModes());

                for (BmdNative.EDisplayMode displayMode : input.getTestedDisplayModes()) {
                    //Assuming first we have YUV video
                    IVideoPicture vPic = XugglerImageUtilities.getIVideoPictureFromVideoData(input.getPreviewForDisplayMode(displayMode));
                    // Saved under the name that getDeviceThumbnailFile rebuilds later, so the next
                    // cached load can fall back to it.
                    XugglerImageUtilities.save(vPic, _dataDirectory.getAbsolutePath(), getFilenameForDeviceThumbnail(input, displayMode), ImageExtension.png.name());
                    // Releases the native picture memory that Xuggler allocated for the
                    // conversion.
                    vPic.delete();
                }

                inputs.add(input);
            }

            LOGGER.info("Is caching detected devices");
            // The cache is rewritten after every run, including runs that only read it.
            cacheDetectedInputs();
            synchronized (RESULT_LOCK) {
                // Runs under RESULT_LOCK because redetect may set the flag from another thread.
                // Marking the round complete before the recursive call keeps that call from
                // triggering a third pass.
                if (!_results.doFullRedetectOnComplete()) {
                    LOGGER.info("Finished detection");
                    return _card.getVideoInputs();
                }

                _results.coerceAsCompleteRedetection();
            }

            // The full probe runs on the same thread, inside the same future, so the round
            // completes only after it finishes.
            return new Redetector(_card, true, _progressCallback).call();
        }

        // <editor-fold defaultstate="collapsed" desc="Cache Management">
        private void cacheDetectedInputs() {
            // The cache keeps only connector names and display mode names, keyed by connector
            // name; thumbnails are not stored in it and are tested or loaded again on each load.
            Map<String, Object> cache = Maps.newLinkedHashMap();

            for (BlackMagic.VideoInput input : _card.getVideoInputs()) {
                cache.put(input.getConnector().name(), ImmutableMap.builder()
                        .put("displayModes", input.getTestedDisplayModes())
                        .put("videoConnector", input.getConnector().name())
                        .build());
            }

            FileWrapper wrapper = new FileWrapper(getCacheFile());
            wrapper.write(JSON.JSON.stringify(cache).getVal());
            LOGGER.info("Saved to cache");
        }

        /**
         * Returns absent when the card's file is missing or is not valid JSON, and the caller then
         * probes. For each cached connector and mode, it runs one quick live test to refresh the
         * thumbnail, falls back to the saved image and then to the placeholder, and writes the
         * rebuilt inputs back to the card. An unknown enum name throws IllegalArgumentException,
         * which fails this card's future.
         */
        @SuppressWarnings("unchecked")
        private Optional<List<BlackMagic.VideoInput>> loadCachedInputs() {
            File cacheFile = getCacheFile();
            if (!cacheFile.exists()) {
                return Optional.absent();
            }

            Either<Map> maybeCached = JSON.JSON.parse(new FileWrapper(cacheFile).read(), Map.class);
            if (!maybeCached.hasValue()) {
                return Optional.absent();
            }

            long detectionTimeoutMillis = getDetectionTimeoutMillis();
            Map<String, Map> inputs = maybeCached.getOrRethrow();

            Set<BmdNative.EDisplayMode> displayModes = Sets.newHashSet();
            Set<BmdNative.EVideoConnector> videoConnectors = Sets.newHashSet();

            for (Map input : inputs.values()) {
                // A connector counts as having signal only if the cache lists at least one display
                // mode for it.
                boolean connectorHasSignal = false;

                for (Object displayMode : (List) input.get("displayModes")) {
                    connectorHasSignal = true;
                    displayModes.add(BmdNative.EDisplayMode.valueOf(displayMode.toString()));
                }

                if (connectorHasSignal) {
                    videoConnectors.add(BmdNative.EVideoConnector.valueOf(input.get("videoConnector").toString()));
                }
            }

            // We'll pull in thumbnails but, this will do a quick test on known
            // display modes for each input.
            LOGGER.log(Level.INFO, "Loading {0} from cached data.", _card.getID());

            // A linked map keyed by connector keeps the card's current inputs in order; cached
            // connectors replace entries for the same connector, and new ones are added at the
            // end.
            Map<BmdNative.EVideoConnector, BlackMagic.VideoInput> cardInputs = Maps.newLinkedHashMap();

            for (BlackMagic.VideoInput input : _card.getVideoInputs()) {
                cardInputs.put(input.getConnector(), input);
            }

            for (Map input : inputs.values()) {
                BmdNative.EVideoConnector videoConnector = BmdNative.EVideoConnector.valueOf(input.get("videoConnector").toString());
                // A provisional input with no previews, built only to get the ID used for the
                // thumbnail path and the log lines.
                BlackMagic.VideoInput videoInput = new BlackMagic.VideoInput(_card, videoConnector, Collections.<BmdNative.EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata>emptyMap());

                Map<BmdNative.EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> displayModesForInput = Maps.newLinkedHashMap();

                for (Object displayModeName : (List<Object>) input.get("displayModes")) {
                    BmdNative.EDisplayMode displayMode = BmdNative.EDisplayMode.valueOf(displayModeName.toString());
                    File thumbnailFile = getDeviceThumbnailFile(videoInput, displayMode);

                    LOGGER.log(Level.INFO, "Refreshing thumbnail for input {0}, display mode {1}", new Object[]{videoInput.getID(), displayMode});

                    // One live test for each cached mode, each limited by the timeout; for
                    // example, three modes at 600 ms can add up to 1.8 s for one connector.
                    Tester.TesterResult result = Tester.test(_card, videoConnector, displayMode, detectionTimeoutMillis);
                    PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata thumbnail = result.isSuccessful() ? result.asChunk() : null;

                    if (thumbnail == null) {
                        LOGGER.log(Level.INFO, "Failed to refresh thumbnail for input {0}, display mode {1}, so reusing old one", new Object[]{videoInput.getID(), displayMode});

                        // Falls back to the thumbnail from the previous detection, read as YUV420P
                        // to match the live previews.
                        IVideoPicture loadedThumbnail = XugglerImageUtilities.load(thumbnailFile.getAbsolutePath(), IPixelFormat.Type.YUV420P).orNull();

                        if (loadedThumbnail == null) {
                            LOGGER.log(Level.INFO, "Failed to load existing thumbnail for input {0}, display mode {1}", new Object[]{videoInput.getID(), displayMode});
                            // The constructor copied this placeholder into the data directory; if
                            // it cannot be loaded, get throws and the load fails.
                            loadedThumbnail = XugglerImageUtilities.load(_dataDirectory + File.separator + NO_PREVIEW, IPixelFormat.Type.YUV420P).get();
                        }

                        thumbnail = XugglerImageUtilities.getVideoDataFromIVideoPicture(loadedThumbnail);
                        loadedThumbnail.delete();
                    }

                    displayModesForInput.put(displayMode, thumbnail);
                }

                cardInputs.put(videoConnector, new BlackMagic.VideoInput(
                        _card,
                        videoConnector,
                        displayModesForInput));
            }

            // Copied into an immutable list before being handed to the card.
            _card.setVideoInputs(ImmutableList.copyOf(cardInputs.values()));
            _progressCallback.on(1D);

            return Optional.of(_card.getVideoInputs());
        }

        private File getCacheFile() {
            // One file per card, named by its index; card index 0 uses "0.json" in the cache
            // directory.
            return new File(_detectionCache.get(), _card.getIndex() + ".json");
        }
        // </editor-fold>
    }

    /**
     * The state of one detection round. Its flags are read and changed only while RESULT_LOCK is
     * held.
     */
    private static final class Results {

        private final SettableFuture<List<BlackMagic.Card>> _cards;
        private boolean _isCompleteRedetection;
        private boolean _doFullRedetectOnComplete = false;

        /**
         * Marked complete only when the round was forced; a cache-based round starts as
         * incomplete.
         */
        public Results(boolean isCompleteRedetection) {
            _cards = SettableFuture.create();
            _isCompleteRedetection = isCompleteRedetection;
        }

        public boolean doFullRedetectOnComplete() {
            return _doFullRedetectOnComplete;
        }

        public boolean doFullRedetectOnComplete(boolean doFullRedetectOnComplete) {
            // A round that is already a complete redetection never takes the flag. For example,
            // calling this with true on a forced round stores and returns false.
            _doFullRedetectOnComplete = _isCompleteRedetection ? false : doFullRedetectOnComplete;
            return _doFullRedetectOnComplete;
        }

        /**
         * Called just before the extra full probe, so a later forced request returns this round's
         * future instead of setting the flag again.
         */
        public void coerceAsCompleteRedetection() {
            _isCompleteRedetection = true;
            _doFullRedetectOnComplete = false;
        }

        public SettableFuture<List<BlackMagic.Card>> cards() {
            return _cards;
        }

        public boolean isCompleteRedetection() {
            return _isCompleteRedetection;
        }
    }

    /**
     * With "c" as the first argument, runs one test client for each later argument against the
     * default socket files; otherwise it clears leftover socket files and starts the daemon.
     */
    public static void main(String... args) throws Exception {
        if (!DEFAULT_SOCKET_DIR.exists()) {
            DEFAULT_SOCKET_DIR.mkdirs();
        }

        if (args.length > 0 && args[0].equals("c")) {
            // Non-daemon threads keep the JVM alive until every test client finishes.
            ExecutorService executor = Executors.newCachedThreadPool(
                    new ThreadFactoryBuilder()
                    .setDaemon(false)
                    .build());

            for (String arg : Arrays.asList(args).subList(1, args.length)) {
                // AFUNIXSocketAddress.of: the File constructor of junixsocket 2.8 shares one native buffer between addresses made on a thread.
                executor.submit(new BlackmagicTestClient(AFUNIXSocketAddress.of(DEFAULT_COMMAND_SOCKET), AFUNIXSocketAddress.of(DEFAULT_DATA_SOCKET), arg));
            }
        } else {
            // A socket file left by an earlier run would block binding to the same path, so both
            // files are deleted first.
            if (DEFAULT_COMMAND_SOCKET.exists()) {
                LOGGER.log(Level.INFO, "Removed dangling socket [{0}]", DEFAULT_COMMAND_SOCKET);
                DEFAULT_COMMAND_SOCKET.delete();
            }

            if (DEFAULT_DATA_SOCKET.exists()) {
                LOGGER.log(Level.INFO, "Removed dangling socket [{0}]", DEFAULT_DATA_SOCKET);
                DEFAULT_DATA_SOCKET.delete();
            }

            // The executors the daemon creates use the standard non-daemon threads, so the JVM
            // keeps running after main returns.
            BlackmagicDaemon daemon = new BlackmagicDaemon(
                    AFUNIXSocketAddress.of(DEFAULT_COMMAND_SOCKET),
                    AFUNIXSocketAddress.of(DEFAULT_DATA_SOCKET));
        }
    }

    /**
     * Accepts data connections, parses each request's first line and hands the socket to a preview
     * sender or a streaming handler, sharing one ReaderBridge per card among all of them.
     */
    private final class DataServer {

        /**
         * Parses the request line into a map; for example, "input=X; format=raw;fps=15" gives
         * input, format and fps. Pieces are trimmed and empty ones skipped. A piece without '=' or
         * a repeated key makes Guava throw IllegalArgumentException, which handleConnection
         * catches before closing the socket.
         */
        private final Splitter.MapSplitter ARG_SPLITTER = Splitter.on(';').trimResults().omitEmptyStrings().withKeyValueSeparator('=');
        /**
         * Separate from the daemon's single-thread executor: each request parse, preview and
         * stream gets its own pooled thread, so a long stream does not block new connections.
         */
        private final ExecutorService _executor = Executors.newCachedThreadPool();

        private final ServerSocket _server;

        /**
         * One monitor for each key "bmd:" plus the card index, created on first use, so lookups
         * and starts for the same card are serialized while different cards proceed in parallel.
         */
        private final LoadingCache<String, Object> READER_LOCKS = CacheBuilder.newBuilder()
                .build(new CacheLoader<String, Object>() {
                    @Override
                    public Object load(String key) throws Exception {
                        return new Object();
                    }
                });

        /**
         * A concurrent map, because getActiveReaders iterates it from the detection path while
         * connection threads add entries.
         */
        private final Map<String, ReaderBridge> _openReaders;

        DataServer(SocketAddress address) throws IOException {
            _openReaders = Maps.newConcurrentMap();

            // Let's accept forever.
            _server = BlackmagicDaemon.openServer(address);

            // Each cycle blocks in accept and hands the socket off at once; an accept failure is
            // rethrown unchecked to the Runner.
            Runner runner = new Runner.Atomic("Blackmagic Daemon Data Server", false);
            runner.register(new Runner.Listener.Mixin() {
                public void onCycle() {
                    try {
                        handleConnection(_server.accept());
                    } catch (IOException exception) {
                        throw new RuntimeException(exception);
                    }
                }
            });
            runner.requestStartup();
        }

        /**
         * Includes bridges that are stopped; shutdownActiveReaders picks out the running ones
         * itself.
         */
        public Set<Reader> getActiveReaders() {
            Set<Reader> readers = Sets.newHashSet();

            for (Map.Entry<String, ReaderBridge> entry : _openReaders.entrySet()) {
                readers.add(entry.getValue().getReader());
            }

            return Collections.unmodifiableSet(readers);
        }

        /**
         * Work happens on the pool so the accept loop is never held up by a slow client sending
         * its request line.
         */
        private void handleConnection(final Socket client) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    String reqId = BlackmagicDaemon.createStringIdFor(client);

                    try {
                        // Let's try to read the first line. That will give us what we
                        // need to know.
                        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

                        // Only the first line is read. If the client closes before sending one,
                        // readLine returns null, the split throws, and the catch below closes the
                        // socket.
                        String request = in.readLine();
                        LOGGER.log(Level.INFO, "[{0}] Got data request for [{1}]", new Object[]{reqId, request});

                        Map<String, String> args = ARG_SPLITTER.split(request);
                        // An absent format means "serialized"; "raw" and "png" are recognized, and
                        // any other value also gets the default protocol.
                        String format = MoreObjects.firstNonNull(args.get("format"), "serialized").toLowerCase();

                        final MediaProtocol protocol;
                        if (format.equalsIgnoreCase("raw")) {
                            protocol = new MediaProtocol.Raw();
                        } else if (format.equalsIgnoreCase("png")) {
                            protocol = new ImageFormatProtocol(ImageExtension.png.name());
                        } else {
                            protocol = new MediaProtocol.Default();
                        }

                        // A missing or unparsable input option closes the connection without a
                        // reply.
                        BlackMagic.BlackMagicConfiguration config = BlackMagic.BlackMagicConfiguration.parse(args.get("input")).orNull();
                        if (config == null) {
                            LOGGER.log(Level.SEVERE, "[{0}] Failed to parse reader configuration {1}", new Object[]{reqId, args.get("input")});
                            client.close();
                            return;
                        }

                        // The preview path starts no capture when the request names a display
                        // mode. Without one, it gets the reader's current connector and mode
                        // through getReader, which can create a bridge but does not start it.
                        String preview = MoreObjects.firstNonNull(args.get("preview"), "false");
                        if (preview.equalsIgnoreCase("true")) {
                            BlackMagic.VideoInput videoInput = null;
                            BmdNative.EDisplayMode displayMode;

                            if (config.getDisplayMode() == null) {
                                Reader reader = getReader(config).getReader();

                                videoInput = reader.getCard().getVideoInput(reader.getVideoConnector()).get();
                                displayMode = reader.getDisplayMode();
                            } else {
                                displayMode = config.getDisplayMode();

                                for (BlackMagic.Card card : _magic.getCards()) {
                                    if (card.getIndex() == config.getIndex()) {
                                        videoInput = card.getVideoInput(config.getVideoConnector()).get();
                                    }
                                }
                            }

                            _executor.execute(new PreviewClient(client, videoInput, displayMode, protocol));
                            return;
                        }

                        // Blocks until the current detection round completes, so a stream cannot
                        // start in the middle of probing.
                        ReaderBridge reader = getReader(config);

                        if (reader != null) {
                            LOGGER.log(Level.INFO, "[{0}] Reader obtained", reqId);

                            // The channels, sampleDepth and sampleRate options are applied before
                            // start. A depth or rate that does not match a known value is ignored,
                            // while a non-numeric value throws NumberFormatException and the
                            // connection is closed.
                            if (args.containsKey("channels")) {
                                int numChannels = Integer.parseInt(args.get("channels"));
                                reader.getReader().setAudioChannelsNum(numChannels);
                            }

                            if (args.containsKey("sampleDepth")) {
                                int sampleType = Integer.parseInt(args.get("sampleDepth"));
                                Optional<BmdNative.EAudioSampleType> maybeType = BmdNative.EAudioSampleType.find(sampleType);
                                if (maybeType.isPresent()) {
                                    reader.getReader().setAudioSampleDepth(maybeType.get());
                                }
                            }

                            if (args.containsKey("sampleRate")) {
                                int sampleRate = Integer.parseInt(args.get("sampleRate"));
                                Optional<BmdNative.EAudioSampleRate> maybeType = BmdNative.EAudioSampleRate.find(sampleRate);
                                if (maybeType.isPresent()) {
                                    reader.getReader().setAudioSampleRate(maybeType.get());
                                }
                            }

                            // Uses the same per-card monitor as getReader. start restarts a
                            // session that is already running, so a new stream request
                            // reconfigures capture for every client of that card.
                            synchronized (READER_LOCKS.get("bmd:" + config.getIndex())) {
                                reader.start();
                            }

                            LOGGER.log(Level.INFO, "[{0}] Reader started", reqId);

                            // Matches letters, not words: the default "audiovideo" sends both,
                            // "video" has no 'a' and sends video only, and "audio" has no 'v' and
                            // sends audio only.
                            String mediaType = MoreObjects.firstNonNull(args.get("mediaType"), "audiovideo").toLowerCase();
                            DataRequestHandler dataReqHandler = new DataRequestHandler(client, reader,
                                    mediaType.contains("a"),
                                    mediaType.contains("v"),
                                    protocol);

                            // A positive fps adds a per-connection limit on top of the bridge's
                            // own cap; zero or a negative value leaves this connection
                            // unthrottled.
                            if (args.containsKey("fps")) {
                                double fps = Double.parseDouble(args.get("fps"));
                                if (fps > 0) {
                                    dataReqHandler.throttleVideoIn(fps);
                                }
                            }

                            _executor.execute(dataReqHandler);
                            return;
                        }

                        LOGGER.log(Level.SEVERE, "[{0}] Failed to obtain valid reader", reqId);
                        client.close();
                    } catch (Exception exception) {
                        LOGGER.log(Level.SEVERE, "[{0}] Data connection dropped: {1}", new Object[]{reqId, BlackmagicDaemon.stackTraceAsString(exception)});

                        try {
                            client.close();
                        } catch (IOException closeException) {
                            LOGGER.log(Level.SEVERE, "[{0}] Error closing data connection: {1}", new Object[]{reqId, BlackmagicDaemon.stackTraceAsString(closeException)});
                        }
                    }
                }
            });
        }

        /**
         * Waits for detection, then under the card's lock either retunes and returns the existing
         * bridge or, when rescan-on-capture-start is true, stops it, asks BlackMagic for a
         * verified reader and restarts the bridge if it was running. Returns null when BlackMagic
         * has no reader for the configuration.
         */
        private ReaderBridge getReader(BlackMagic.BlackMagicConfiguration config) {
            // Read on every call, so toggling this setting affects the next request.
            boolean verifyAndRollback = _settings.getBoolean(SettingNames.RESCAN_ON_CAPTURE_START).or(SettingDefaults.RESCAN_ON_CAPTURE_START);

            try {
                // The result is discarded; the call only waits for the round that was current when
                // it was made.
                _results.cards().get();

                String readerKey = "bmd:" + config.getIndex();

                synchronized (READER_LOCKS.get(readerKey)) {
                    boolean wasRunning = false;
                    // Only a missing key leads to creating a new bridge below; with rescan on, an
                    // existing bridge is kept.
                    boolean hasReaderKey = _openReaders.containsKey(readerKey);

                    if (hasReaderKey) {
                        final ReaderBridge existingReader = _openReaders.get(readerKey);

                        if (!verifyAndRollback) {
                            // Each setting the request leaves out keeps the reader's current
                            // value; the change takes effect when start next configures the native
                            // session.
                            if ((config.getDisplayMode() != null)) {
                                existingReader.setDisplayMode(config.getDisplayMode());
                            }

                            if (config.getAudioConnector() != null) {
                                existingReader.setAudioConnector(config.getAudioConnector());
                            }

                            if (config.getVideoConnector() != null) {
                                existingReader.setVideoInput(existingReader.getCard().getVideoInput(config.getVideoConnector()).get());
                            }

                            return existingReader;
                        }

                        // Stopping before the reader is rebuilt frees the card's native session;
                        // the flag restores it afterwards.
                        if (existingReader.isRunning()) {
                            existingReader.stop();
                            wasRunning = true;
                        }
                    }

                    // The verify flag is the same rescan setting, passed through to BlackMagic.
                    Reader reader = _magic.getReaderForConfiguration(config, verifyAndRollback).orNull();
                    if (reader != null) {
                        String cardID = reader.getCard().getID();

                        if (!hasReaderKey) {
                            ReaderBridge bridge = new ReaderBridge(reader);
                            _openReaders.put(cardID, bridge);
                        }

                        if (wasRunning) {
                            _openReaders.get(readerKey).start();
                        }

                        return _openReaders.get(cardID);
                    }

                    return null;
                }
            } catch (InterruptedException exception) {
                throw new AssertionError("Interrupted during redetection.");
            } catch (ExecutionException exception) {
                throw new AssertionError("Exception happened during redetection.");
            }
        }
        
            /**
             * Pumps frames from one shared bridge to one client. A listener fills a bounded queue,
             * the loop drains it with an optional frame-rate throttle, and removing the listener
             * on exit can stop the bridge.
             */
            private final class DataRequestHandler implements Runnable {
        
                private FPS.VO.AnalyzeTimestampsCounter _vFPSThrottle;
        
                private final Socket _socket;
                private final ReaderBridge _reader;
                private final MediaWriter _writer;
                private final String _reqId;
                private final boolean _transmitAudio;
                private final boolean _transmitVideo;
        
                /**
                 * The dump directory is created here so that run can open its file without
                 * checking.
                 */
                DataRequestHandler(Socket socket, ReaderBridge reader, boolean transmitAudio, boolean transmitVideo, MediaProtocol protocol) throws IOException {
                    _socket = socket;
                    _reader = reader;
                    _reqId = BlackmagicDaemon.createStringIdFor(socket) + "@" + _reader.getReader().getCard().getID();
                    _writer = new MediaWriter(socket.getOutputStream(), protocol);
                    _transmitAudio = transmitAudio;
                    _transmitVideo = transmitVideo;
        
                    if (_dumpAudio) {
                        _audioDumpsDir.mkdirs();
                    }
                }
        
                @Override
                public void run() {
                    // When the queue is full, add throws IllegalStateException, which the listener
                    // catches and prints, so a slow client loses frames instead of blocking
                    // capture for every client of the card.
                    final ArrayBlockingQueue<MediaProtocol.Frame> queue = new ArrayBlockingQueue<>(3000);
                    final Callback<MediaProtocol.Frame> listener = new Callback<MediaProtocol.Frame>() {
        
                        // This logger belongs to the listener and is separate from the take logger
                        // below, so each throttles its own messages.
                        private final Logger _pushLogger = new LogEvery(LOGGER, _settings.getInteger(SettingNames.VIDEO_LOG_FREQUENCY).or(SettingDefaults.VIDEO_LOG_FREQUENCY));
        
                        @Override
                        public void on(MediaProtocol.Frame frame, Object... options) {
                            try {
                                // && binds tighter than ||, so this reads as
                                // audio-wanted-and-audio or video-wanted-and-video.
                                if (_transmitAudio && frame.getStreamType() == MediaProtocol.Frame.TYPE.AUDIO
                                        || _transmitVideo && frame.getStreamType() == MediaProtocol.Frame.TYPE.VIDEO) {
                                    queue.add(frame);
                                    _pushLogger.log(Level.INFO,
                                            "[#{0}] pushed {1} frame; queue size {2}",
                                            new Object[]{_reqId, frame.getStreamType(), queue.size()});
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };
        
                    // From here on the bridge's dispatch thread feeds this queue; the listener is
                    // removed again after the loop.
                    _reader.addListener(listener);
        
                    // Counters for this connection only, separate from the bridge's own counters,
                    // so log rates reflect frames actually sent.
                    final FPS.VO.Counter aFpsCounter = new FPS.VO.Counter();
                    final FPS.VO.Counter vFpsCounter = new FPS.VO.Counter();
        
                    final Logger aLogger = new LogEvery(LOGGER, _settings.getInteger(SettingNames.AUDIO_LOG_FREQUENCY).or(SettingDefaults.AUDIO_LOG_FREQUENCY));
                    final Logger vLogger = new LogEvery(LOGGER, _settings.getInteger(SettingNames.VIDEO_LOG_FREQUENCY).or(SettingDefaults.VIDEO_LOG_FREQUENCY));
                    final Logger takeLogger = new LogEvery(LOGGER, _settings.getInteger(SettingNames.VIDEO_LOG_FREQUENCY).or(SettingDefaults.VIDEO_LOG_FREQUENCY));
        
                    // One raw file per connection, named from the request tag; it exists only
                    // while dumping is on.
                    final AudioDumper dumper = _dumpAudio ? new AudioDumper(new File(_audioDumpsDir, "DRQ-" + StringUtilities.createSafeID(_reqId) + ".raw")) : null;
        
                    // Both checks reflect local state only, so a peer that disconnects is usually
                    // noticed when a write fails.
                    while (!_socket.isClosed() && _socket.isConnected()) {
                        MediaProtocol.Frame frame = null;
        
                        try {
                            // The timeout lets the loop check the socket again even when no frames
                            // arrive; an interrupt is ignored and the loop simply polls again.
                            frame = queue.poll(100, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException ex) {
                        }
        
                        if (frame == null) {
                            continue;
                        }
        
                        takeLogger.log(Level.INFO,
                                "[#{0}] took {1} frame; queue size {2}",
                                new Object[]{_reqId, frame.getStreamType(), queue.size()});
        
                        if (frame.getStreamType() == MediaProtocol.Frame.TYPE.AUDIO) {
        
                            aFpsCounter.increment(1);
                            aLogger.log(Level.INFO,
                                    "[#{0}] A: Frame #{1} [{2}]; {3} frames/sec; queue size {4}",
                                    new Object[]{
                                _reqId,
                                aFpsCounter.getCount(),
                                frame.getAudioFormat().asAudioFormat(),
                                aFpsCounter.getCountPerUnit(TimeUnit.SECONDS),
                                queue.size()
                            });
        
                            // Writes the raw audio this client receives, after the media-type
                            // filter, to the connection's dump file.
                            if (_dumpAudio) {
                                dumper.dump(frame.getData());
                            }
                        } else if (frame.getStreamType() == MediaProtocol.Frame.TYPE.VIDEO) {
                            // Uses the bridge's elapsed timestamp; a frame the throttle rejects is
                            // skipped without writing or counting.
                            if (_vFPSThrottle != null && !_vFPSThrottle.shouldUseWithUpdateInternals(frame.getElapsedTimestampNs())) {
                                continue;
                            }
        
                            vFpsCounter.increment(1);
                            vLogger.log(Level.INFO,
                                    "[#{0}] V: Frame #{1} [{2}x{3} {4}]; {5} frames/sec; queue size {6}",
                                    new Object[]{
                                _reqId,
                                vFpsCounter.getCount(),
                                frame.getVideoFormat().getWidth(),
                                frame.getVideoFormat().getHeight(),
                                frame.getVideoFormat().getColorspaces(),
                                vFpsCounter.getCountPerUnit(TimeUnit.SECONDS),
                                queue.size()
                            });
                        }
        
                        try {
                            // The first write error ends the session and leads to the cleanup
                            // below.
                            _writer.write(frame);
                        } catch (IOException exception) {
                            LOGGER.log(Level.SEVERE, "[{0}] Error transmitting data: {1}", new Object[]{_reqId, stackTraceAsString(exception)});
                            break;
                        }
                    }
        
                    // Clearing drops unsent frames; removing the listener may stop the shared
                    // capture if this was its last client.
                    queue.clear();
                    _reader.removeListener(listener);
        
                    _vFPSThrottle = null;
        
                    if (dumper != null) {
                        dumper.close();
                    }
        
                    try {
                        _socket.close();
                    } catch (IOException exception) {
                        LOGGER.log(Level.SEVERE, "[{0}] Error closing data connection: {1}", new Object[]{_reqId, stackTraceAsString(exception)});
                    }
        
                }
        
                /**
                 * Called before the handler goes to the pool, so the throttle is in place before
                 * run starts.
                 */
                public void throttleVideoIn(double targetFps) {
                    _vFPSThrottle = new FPS.VO.AnalyzeTimestampsCounter(targetFps);
                }
            }
        
            /**
             * Sends one frame built from the stored preview for an input and display mode, then
             * closes the connection.
             */
            private final class PreviewClient implements Runnable {
        
                private final MediaWriter _writer;
                private final BlackMagic.VideoInput _input;
                private final BmdNative.EDisplayMode _displayMode;
                private final Socket _socket;
        
                PreviewClient(Socket socket, BlackMagic.VideoInput input, BmdNative.EDisplayMode displayMode, MediaProtocol protocol) throws IOException {
                    _displayMode = displayMode;
                    _input = input;
                    _writer = new MediaWriter(socket.getOutputStream(), protocol);
                    _socket = socket;
                }
        
                @Override
                @SneakyThrows
                public void run() {
                    try {
                        _writer.write(MediaProtocol.Frame.fromVideoData(_input.getPreviewForDisplayMode(_displayMode)));
                    } finally {
                        _socket.close();
                    }
                }
            }
        
            /**
             * Wraps a Reader and owns its native capture session. start and stop drive the native
             * library, native frames are turned into protocol frames and fanned out to listeners,
             * and the setters forward to the wrapped reader. The register and unregister listener
             * methods do nothing; frames reach clients only through addListener.
             */
            private final class ReaderBridge implements Reader {
        
                /**
                 * When true, the native callback only queues frames and returns, and conversion
                 * and fan-out happen on the buffer's own thread.
                 */
                private static final boolean USE_FRAME_BUFFER = true;
                /**
                 * Applied on every start as the bridge-wide video cap.
                 */
                public static final double MAX_FPS = 30.0;
        
                /**
                 * Sample rate and depth come from the enum constants, with 2 channels, signed and
                 * big-endian; used when the reader reports no format.
                 */
                private final AudioFormat DEFAULT_AFMT = new AudioFormat(
                        BmdNative.EAudioSampleRate.AUDIO_SAMPLE_RATE_48000.value(),
                        BmdNative.EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT.value(),
                        2,
                        true,
                        true);
        
                /**
                 * onRead passes each buffered frame to processAndDispatch with the counters and
                 * loggers of the current session.
                 */
                private final FrameBuffer<BmdNative.Frame> _frameProcessor = new FrameBuffer<>(100, 100L, new FrameBuffer.Listener.Mixin<BmdNative.Frame>() {
        
                    @Override
                    public void onRead(BmdNative.Frame value, Callback<BmdNative.Frame> callback) {
                        processAndDispatch(value, _aFpsCounter, _vFpsCounter, _aLogger, _vLogger);
                    }
                });
        
                private FPS.VO.Counter _aFpsCounter;
                private FPS.VO.Counter _vFpsCounter;
                private Logger _aLogger;
                private Logger _vLogger;
        
                private final Object START_STOP_LOCK = new Object();
                /**
                 * -1 means no earlier frame in this session; used only for debug gap logging.
                 */
                private long _prevSysNs = -1;
        
                private FPS.VO.AnalyzeTimestampsCounter _vFPSThrottle;
                /**
                 * Invalidated on each start, so video elapsed timestamps count from the start of
                 * the session.
                 */
                private final Clock.MonotonicFromZero _wallClock = new Clock.MonotonicFromZero();
                private AudioFormat _aFmt = DEFAULT_AFMT;
                /**
                 * -1 means no native session; isRunning and start test this value.
                 */
                private int _sessionId = -1;
                private AudioDumper _dumper;
        
                private final Reader _reader;
                /**
                 * A copy-on-write set, so dispatch iterates a stable snapshot while connections
                 * add and remove listeners; adding a listener that is already present does
                 * nothing.
                 */
                private final CopyOnWriteArraySet<Callback<MediaProtocol.Frame>> _listeners;
        
                ReaderBridge(Reader reader) {
                    _listeners = new CopyOnWriteArraySet<>();
        
                    if (_dumpAudio) {
                        _audioDumpsDir.mkdirs();
                    }
        
                    _reader = reader;
                    _frameProcessor.logReadTimeouts(false);
                }
        
                /**
                 * Sets up a full native session in order: initialize, start the buffer, make new
                 * counters and loggers, open the dump file, register the callback, pick the audio
                 * format, reset the clock and throttle, configure, then start. If any native step
                 * returns a negative value, the session is torn down and a RuntimeException is
                 * thrown.
                 */
                @Override
                public void start() {
                    synchronized (START_STOP_LOCK) {
                        // A running session is stopped first, so calling start on a live bridge
                        // restarts capture with the reader's current settings.
                        if (_sessionId > -1) {
                            stop();
                        }
        
                        int cardIndex = _reader.getCard().getIndex();
                        _sessionId = BmdNative.bmdCaptureInit(cardIndex);
        
                        if (_sessionId < 0) {
                            throw new RuntimeException("Failed to initialize session");
                        }
        
                        if (USE_FRAME_BUFFER) {
                            _frameProcessor.startup("FrameProcessor@" + cardIndex);
                        }
        
                        _aFpsCounter = new FPS.VO.Counter();
                        _vFpsCounter = new FPS.VO.Counter();
        
                        _aLogger = new LogEvery(LOGGER, _settings.getInteger(SettingNames.AUDIO_LOG_FREQUENCY).or(SettingDefaults.AUDIO_LOG_FREQUENCY));
                        _vLogger = new LogEvery(LOGGER, _settings.getInteger(SettingNames.VIDEO_LOG_FREQUENCY).or(SettingDefaults.VIDEO_LOG_FREQUENCY));
        
                        // A raw dump file named from the card ID, opened again on each start.
                        final AudioDumper dumper = _dumpAudio ? new AudioDumper(new File(_audioDumpsDir, "RB-" + StringUtilities.createSafeID(_reader.getCard().getID()) + ".raw")) : null;
                        _dumper = dumper;
        
                        _prevSysNs = -1;
                        BmdNative.CallBacks callback = new BmdNative.CallBacks() {
        
                            // Runs on the native library's thread. Frames are stamped with the
                            // arrival time at once, and frames that arrive with no listeners are
                            // dropped before any further work.
                            public void onInputFrameArrived(BmdNative.Frame nativeFrame) {
                                long nowSysNs = System.nanoTime();
                                nativeFrame.setSysTimestampNs(nowSysNs);
        
                                if (!hasListeners()) {
                                    if (_isDebug) {
                                        System.err.println(
                                                "ReaderBridge doesn't have listeners; dropping data at sys: "
                                                + nowSysNs * 1e-9
                                                + " [sec].");
                                    }
        
                                    return;
                                }
        
                                if (_isDebug) {
                                    double minLogIntervalSec = 0.05;
                                    // Example: frames at 1.00 s and then 1.08 s give a gap of 0.08
                                    // s, which is at least 0.05 and is logged; a 0.02 s gap is
                                    // not. The first frame has a gap of 0, so it is never logged.
                                    long sincePrevNs = (_prevSysNs == -1) ? 0 : nowSysNs - _prevSysNs;
        
                                    double sysSec = nowSysNs * 1e-9;
                                    double sincePrevSec = sincePrevNs * 1e-9;
        
                                    _prevSysNs = nowSysNs;
        
                                    if (sincePrevSec >= minLogIntervalSec) {
                                        LOGGER.log(Level.INFO, "ReaderBridge.onFrame:: sys:{0} [sec], since prev:{1} [sec]", new Object[]{sysSec, sincePrevSec});
                                    }
                                }
        
                                // Uses the dumper captured by this callback, so data goes to this
                                // session's file even if another session opens a new one.
                                if (_dumpAudio && nativeFrame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_AUDIO) {
                                    dumper.dump(nativeFrame.getData());
                                }
        
                                if (USE_FRAME_BUFFER) {
                                    _frameProcessor.push(nativeFrame, Callback.noop);
                                } else {
                                    processAndDispatch(nativeFrame, _aFpsCounter, _vFpsCounter, _aLogger, _vLogger);
                                }
                            }
                        };
        
                        // If registration fails, the session is uninitialized before the error is
                        // thrown, so the card is not left holding a session.
                        if (callback.bmdCaptureSetCallback(cardIndex, _sessionId) < 0) {
                            try {
                                uninit();
                            } catch (Exception exception) {
                                throw new RuntimeException("Failed to uninit after failing to set callback", exception);
                            }
        
                            throw new RuntimeException("Failed to set callback");
                        }
        
                        // Chosen before configure and kept for the session; processAndDispatch
                        // uses it to turn audio byte counts into durations.
                        _aFmt = MoreObjects.firstNonNull(_reader.getAFmt(), DEFAULT_AFMT);
                        // Resets the zero point so the throttle and video elapsed timestamps
                        // measure time since this start.
                        _wallClock.invalidate();
        
                        _wallClock.getElapsed(TimeUnit.NANOSECONDS);
        
                        // Each start replaces any earlier throttle with the bridge-wide cap; stop
                        // clears it.
                        throttleVideoIn(MAX_FPS);
        
                        // Passes enum ordinals for display mode, pixel format, audio connector and
                        // output flags, and the connector's value() for video, with rate, bit
                        // depth and channel count taken from the chosen audio format.
                        if (BmdNative.bmdCaptureConfigure(cardIndex, _sessionId,
                                _reader.getDisplayMode().ordinal(),
                                _reader.getPixelFormat().ordinal(),
                                (int) _aFmt.getSampleRate(),
                                _aFmt.getSampleSizeInBits(),
                                _aFmt.getChannels(),
                                _reader.getVideoConnector().value(),
                                _reader.getAudioConnector().ordinal(),
                                BmdNative.EVideoOutputFlags.VIDEO_OUTPUT_FLAG_DEFAULT.ordinal()) < 0) {
                            try {
                                uninit();
                            } catch (Exception exception) {
                                throw new RuntimeException("Failed to uninit after failing to configure", exception);
                            }
        
                            throw new RuntimeException("Failed to configure");
                        }
        
                        if (BmdNative.bmdCaptureStart(cardIndex, _sessionId) < 0) {
                            try {
                                uninit();
                            } catch (Exception exception) {
                                throw new RuntimeException("Failed to uninit after failing to start", exception);
                            }
        
                            throw new RuntimeException("Failed to start capture");
                        }
                    }
                }
        
                /**
                 * Clears the throttle even when no session is running. If the native stop fails,
                 * it throws before uninit, leaving the session id set.
                 */
                @Override
                public void stop() {
                    synchronized (START_STOP_LOCK) {
                        _vFPSThrottle = null;
        
                        int cardIndex = _reader.getCard().getIndex();
                        if (_sessionId > -1) {
                            if (BmdNative.bmdCaptureStop(cardIndex, _sessionId) < 0) {
                                throw new RuntimeException("Capture failed to stop");
                            }
        
                            uninit();
                        }
                    }
                }
        
                /**
                 * Closes the dump file, releases the native session, stops the buffer thread and
                 * drops queued frames, then marks no session. If the native uninit fails, it
                 * throws before the buffer is shut down and the id is reset.
                 */
                private void uninit() {
                    if (_dumper != null) {
                        _dumper.close();
                        _dumper = null;
                    }
        
                    int cardIndex = _reader.getCard().getIndex();
                    if (BmdNative.bmdCaptureUninit(cardIndex, _sessionId) < 0) {
                        throw new RuntimeException("Capture failed to uninit");
                    }
        
                    if (USE_FRAME_BUFFER) {
                        try {
                            _frameProcessor.shutdownAndJoin();
                        } catch (InterruptedException ex) {
                            // An interrupted join is only logged; the buffer is still emptied
                            // below.
                            Logger.getLogger(BlackmagicDaemon.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        _frameProcessor.dropBuffer(false);
                    }
        
                    _sessionId = -1;
        
                }
        
                /**
                 * Converts one native frame and delivers the same frame object to every listener.
                 * Audio is stamped with the arrival time moved back by its own duration, and video
                 * is throttled by the session clock and then stamped.
                 */
                private void processAndDispatch(
                        BmdNative.Frame nativeFrame,
                        FPS.VO.Counter aFpsCounter,
                        FPS.VO.Counter vFpsCounter,
                        Logger aLogger,
                        Logger vLogger) {
        
                    MediaProtocol.Frame frame = new MediaProtocol.Frame();
                    frame.setData(nativeFrame.getData());
                    frame.setSize(nativeFrame.getSize());
        
                    if (nativeFrame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_AUDIO) {
                        //Because native frame is notified when it's already read, so it's time of the beginning of processing plus read
                        long amtReadNs = MediaData.Utils.Audio.bytesToNs(nativeFrame.getSize(), _aFmt);
                        frame.setSysTimestampNs(nativeFrame.getSysTimestampNs() - amtReadNs);
        
                        frame.setStreamType(MediaProtocol.Frame.TYPE.AUDIO);
                        frame.setAudioFormat(new com.obmevan.share.processor.data_provider.elements.AudioFormat(getAFmt()));
        
                        aFpsCounter.increment(1);
                        aLogger.info(
                                "[" + _reader.getCard().getID() + "] "
                                + "A: Frame #" + aFpsCounter.getCount()
                                + " [" + frame.getAudioFormat().asAudioFormat() + "]; "
                                + aFpsCounter.getCountPerUnit(TimeUnit.SECONDS)
                                + " frames/sec");
        
                    } else {
                        // Measured when the frame is processed, after buffering, not when it
                        // arrived.
                        long elapsedNs = _wallClock.getElapsed(TimeUnit.NANOSECONDS);
        
                        // A frame rejected here never reaches any listener, so the cap applies to
                        // every client of the card.
                        if (_vFPSThrottle != null && !_vFPSThrottle.shouldUseWithUpdateInternals(elapsedNs)) {
                            return;
                        }
        
                        frame.setSysTimestampNs(nativeFrame.getSysTimestampNs());
                        frame.setElapsedTimestampNs(elapsedNs);
                        frame.setStreamType(MediaProtocol.Frame.TYPE.VIDEO);
                        // The fps written here is the rate measured so far, not a configured one;
                        // the size comes from the reader's display mode, and the colorspace label
                        // is always "YUV420p".
                        frame.setVideoFormat(
                                new VideoFrame()
                                .setFPS((float) vFpsCounter.getCountPerUnit(TimeUnit.SECONDS))
                                .setSize(getDisplayMode().getWidth(), getDisplayMode().getHeight())
                                .addColorspace("YUV420p"));
        
                        vFpsCounter.increment(1);
                        vLogger.info(
                                "[#" + _reader.getCard().getID() + "] "
                                + "V: Frame #" + vFpsCounter.getCount()
                                + " [" + frame.getVideoFormat().getWidth() + "x" + frame.getVideoFormat().getHeight() + " " + frame.getVideoFormat().getColorspaces() + "]; "
                                + vFpsCounter.getCountPerUnit(TimeUnit.SECONDS) + " frames/sec");
                    }
        
                    // Listeners run on the dispatch thread, so a listener that blocks delays
                    // frames for every client.
                    for (Callback<MediaProtocol.Frame> listener : _listeners) {
                        listener.on(frame);
                    }
        
                }
        
                void addListener(Callback<MediaProtocol.Frame> listener) {
                    _listeners.add(listener);
                }
        
                /**
                 * Removing the last listener stops capture; the next stream request starts it
                 * again through getReader and start.
                 */
                void removeListener(Callback<MediaProtocol.Frame> listener) {
                    _listeners.remove(listener);
        
                    if (!hasListeners()) {
                        LOGGER.log(Level.INFO, "[#{0}] Stopping reader automatically because there are no more listeners.", new Object[]{_reader.getCard().getID()});
                        stop();
                    }
                }
        
                boolean hasListeners() {
                    return !_listeners.isEmpty();
                }
        
                /**
                 * Returns the bridge itself, so callers get the wrapper that owns the native
                 * session rather than the wrapped reader.
                 */
                Reader getReader() {
                    return this;
                }
        
                @Override
                public Reader setVideoInput(BlackMagic.VideoInput input) {
                    _reader.setVideoInput(input);
                    return this;
                }
        
                @Override
                public Reader setAudioConnector(BmdNative.EAudioConnector aConnector) {
                    _reader.setAudioConnector(aConnector);
                    return this;
                }
        
                @Override
                public Reader setAudioSampleRate(BmdNative.EAudioSampleRate aSampleRate) {
                    _reader.setAudioSampleRate(aSampleRate);
                    return this;
                }
        
                @Override
                public Reader setAudioSampleDepth(BmdNative.EAudioSampleType aSampleDepth) {
                    _reader.setAudioSampleDepth(aSampleDepth);
                    return this;
                }
        
                @Override
                public Reader setAudioChannelsNum(int aChannelsNum) {
                    _reader.setAudioChannelsNum(aChannelsNum);
                    return this;
                }
        
                @Override
                public Reader setDisplayMode(BmdNative.EDisplayMode displayMode) {
                    _reader.setDisplayMode(displayMode);
                    return this;
                }
        
                /**
                 * The separate audio and video listeners are not supported; these return without
                 * registering anything.
                 */
                public Reader registerAListener(Reader.AudioListener listener) {
                    return this;
                }
        
                public Reader unregisterAListener(Reader.AudioListener listener) {
                    return this;
                }
        
                public Reader registerVListener(Reader.VideoListener listener) {
                    return this;
                }
        
                public Reader unregisterVListener(Reader.VideoListener listener) {
                    return this;
                }
        
                /**
                 * Replaces any current throttle; the next start resets it to MAX_FPS.
                 */
                public Reader throttleVideoIn(double targetFps) {
                    _vFPSThrottle = new FPS.VO.AnalyzeTimestampsCounter(targetFps);
                    return this;
        
                }
        
                /**
                 * Does nothing; stop is what releases the native session.
                 */
                public void close() {
                }
        
                /**
                 * Tied to the native session id, not to whether frames are flowing.
                 */
                @Override
                public boolean isRunning() {
                    return _sessionId > -1;
                }
        
                /**
                 * Returns true without probing the hardware.
                 */
                public boolean test() {
                    return true;
                }
        
                @Override
                public BmdNative.EPixelFormat getPixelFormat() {
                    return _reader.getPixelFormat();
                }
        
                @Override
                public BmdNative.EDisplayMode getDisplayMode() {
                    return _reader.getDisplayMode();
                }
        
                @Override
                public BmdNative.EAudioConnector getAudioConnector() {
                    return _reader.getAudioConnector();
                }
        
                @Override
                public BlackMagic.Card getCard() {
                    return _reader.getCard();
                }
        
                @Override
                public BmdNative.EVideoConnector getVideoConnector() {
                    return _reader.getVideoConnector();
                }
        
                /**
                 * Returns the format chosen at the last start, which may be the default rather
                 * than the wrapped reader's.
                 */
                @Override
                public AudioFormat getAFmt() {
                    return _aFmt;
                }
        
                @Override
                public int getAOutLen() {
                    return _reader.getAOutLen();
                }
            }
    }

    /**
     * Encodes each video frame as a complete image in the given ImageIO format, written one after
     * another on the stream. Frame data is treated as YUV420P with the frame's width and height;
     * audio is rejected and reading back is not supported.
     */
    private static class ImageFormatProtocol implements MediaProtocol {

        private final String _fmt;

        ImageFormatProtocol(String format) {
            _fmt = format;
        }

        /**
         * Audio frames throw IllegalArgumentException; DataRequestHandler catches only IOException
         * around writes, so a png stream should request video only.
         */
        public void serialize(MediaProtocol.Frame frame, OutputStream out) throws IOException {
            if (frame.getStreamType() == MediaProtocol.Frame.TYPE.AUDIO) {
                throw new IllegalArgumentException("PngProtocol does not support audio");
            }

            // Wraps the frame bytes in a YUV420P picture of the frame's dimensions so Xuggler can
            // convert it to a BufferedImage.
            IVideoPicture picture = MediaDataUtils.VideoPicture.Factory.make(
                    IPixelFormat.Type.YUV420P,
                    frame.getVideoFormat().getWidth(),
                    frame.getVideoFormat().getHeight(),
                    frame.getData());

            BufferedImage image = XugglerImageUtilities.getBufferedImageFromIVideoPicture(picture).orNull();
            // Frees the native picture as soon as the BufferedImage has been made, before
            // encoding.
            picture.delete();

            if (image == null) {
                throw new NullPointerException("Failed to obtain BufferedImage from frame");
            } else {
                ImageIO.write(image, _fmt, out);
            }
        }

        /**
         * The protocol only writes; any read attempt throws.
         */
        public MediaProtocol.Frame deserialize(InputStream in) throws IOException {
            throw new UnsupportedOperationException("PngProtocol does not support deserialization.");
        }
    }
}
