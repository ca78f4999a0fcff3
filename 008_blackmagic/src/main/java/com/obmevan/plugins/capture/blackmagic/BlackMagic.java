/*
 * Lazily created singleton that lists the capture boards reported by BmdNative and wraps each in a
 * Card. A Card holds detected video inputs and audio connectors that other code sets on it.
 * VideoInput maps each tested display mode to a preview picture. BlackMagicConfiguration parses
 * "bmd:…" strings. getReaderForConfiguration matches such a configuration against the cards, fills
 * in missing parts, optionally probes for a signal with Tester, and returns a configured
 * NativeReader.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EDisplayMode;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoConnector;
import com.obmevan.share.media.commons.PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point to the capture cards the native library reports: their inputs, testers and readers.
 */
public class BlackMagic {

    private static final Logger LOGGER = Logger.getLogger(BlackMagic.class.getName());
    /**
     * Created on the first getInstance call; the synchronized method keeps it to one instance.
     */
    private static BlackMagic _instance;

    /**
     * Null until getCards runs with the library loaded, then an immutable list reused afterwards.
     */
    private List<Card> _cards;

    private BlackMagic() {
    }

    public static synchronized BlackMagic getInstance() {
        if (_instance == null)
            _instance = new BlackMagic();
        return _instance;
    }

    /**
     * The cards found on the first call, the same objects on every call; empty when the native
     * library is not loaded.
     */
    public synchronized List<Card> getCards() {
        // The load check runs on every call and caches nothing while the library is absent. A
        // later call after loading still builds the list.
        if (!BmdNative.isLoaded())
            return Collections.emptyList();
        if (_cards == null) {
            List<Card> cards = Lists.newArrayList();
            for (BmdNative.BmdBoard board : BmdNative.bmdGetBoards())
                cards.add(new Card(board));
            _cards = ImmutableList.copyOf(cards);
            LOGGER.log(Level.INFO, "Found {0} card(s)", _cards.size());
        }
        return _cards;
    }

    /**
     * Each call returns a new Tester for the card.
     */
    public Tester tester(Card card) {
        return new Tester(card);
    }

    /**
     * A reader on the card, to be given its input and display mode.
     */
    public Reader getReaderForCard(Card card) {
        return new NativeReader(card);
    }

    /**
     * A reader for the configuration, with what it leaves out taken from the card's detected inputs;
     * absent for an unknown card or an input that was not detected. With verifyAndRollback the
     * configuration is tested first and, without a signal, the first detected input and mode that has
     * one is taken instead.
     */
    public Optional<Reader> getReaderForConfiguration(BlackMagicConfiguration config, boolean verifyAndRollback) {
        Card card = null;
        // The loop does not break, so if two cards shared an index the last one would be taken.
        for (Card aCard : getCards())
            if (aCard.getIndex() == config.getIndex())
                card = aCard;
        if (card == null)
            return Optional.absent();

        VideoInput input;
        // A connector that is named but not among the detected inputs makes orNull give null, and
        // the method returns absent.
        if (config.getVideoConnector() != null)
            input = card.getVideoInput(config.getVideoConnector()).orNull();
        else
            input = card.getVideoInputs().isEmpty() ? null : card.getVideoInputs().get(0);
        if (input == null)
            return Optional.absent();

        EDisplayMode displayMode = config.getDisplayMode();
        if (displayMode == null)
            displayMode = input.getTestedDisplayModes().isEmpty() ? EDisplayMode.DISP_MODE_UNKNOWN : input.getTestedDisplayModes().iterator().next();

        // Rollback tries inputs in list order and their modes in ordinal order, and the first
        // success wins. If nothing succeeds, the original input and mode are kept.
        if (verifyAndRollback && !Tester.test(card, input.getConnector(), displayMode, Tester.DEFAULT_DETECTION_TIMEOUT_MILLIS).isSuccessful()) {
            LOGGER.log(Level.WARNING, "No signal on {0} in {1}; looking for another input", new Object[]{input.getID(), displayMode});
            rollback:
            for (VideoInput anInput : card.getVideoInputs())
                for (EDisplayMode aMode : anInput.getTestedDisplayModes())
                    if (Tester.test(card, anInput.getConnector(), aMode, Tester.DEFAULT_DETECTION_TIMEOUT_MILLIS).isSuccessful()) {
                        input = anInput;
                        displayMode = aMode;
                        break rollback;
                    }
        }

        Reader reader = new NativeReader(card)
                .setVideoInput(input)
                .setDisplayMode(displayMode)
                .setAudioConnector(config.getAudioConnector() != null ? config.getAudioConnector() : EAudioConnector.A_CONN_EMBEDDED);
        return Optional.of(reader);
    }

    public static final class Card {
        private final BmdNative.BmdBoard _board;
        /**
         * Both are replaced whole by the setters and are volatile, so readers see a complete
         * snapshot and never a list being changed.
         */
        private volatile List<VideoInput> _videoInputs = Collections.emptyList();
        private volatile Set<EAudioConnector> _audioConnectors = Collections.emptySet();

        private Card(BmdNative.BmdBoard board) {
            _board = board;
        }

        public String getID() {
            // For example, index 0 gives "bmd:0", the prefix that BlackMagicConfiguration.parse
            // expects.
            return "bmd:" + getIndex();
        }

        public int getIndex() {
            return _board.getID();
        }

        public String getAlias() {
            return "blackmagic" + getIndex();
        }

        public String getDescription() {
            return _board.getModel();
        }

        BmdNative.BmdBoard getBoard() {
            return _board;
        }

        public List<VideoInput> getVideoInputs() {
            return _videoInputs;
        }

        public void setVideoInputs(List<VideoInput> videoInputs) {
            // Copying detaches the card from later changes to the caller's list; Guava's copyOf
            // throws on null elements.
            _videoInputs = ImmutableList.copyOf(videoInputs);
        }

        public Optional<VideoInput> getVideoInput(EVideoConnector connector) {
            for (VideoInput input : _videoInputs)
                if (input.getConnector() == connector)
                    return Optional.of(input);
            return Optional.absent();
        }

        public Set<EAudioConnector> getAudioConnectors() {
            return _audioConnectors;
        }

        public void setAudioConnectors(Set<EAudioConnector> audioConnectors) {
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet, hence the
            // separate empty case.
            _audioConnectors = audioConnectors.isEmpty() ? Collections.<EAudioConnector>emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(audioConnectors));
        }
    }

    /**
     * A connector of a card with the display modes that delivered video there, and a picture of each.
     */
    public static final class VideoInput {
        private final Card _card;
        private final EVideoConnector _connector;
        private final Map<EDisplayMode, WithVideoMetadata> _previews;

        public VideoInput(Card card, EVideoConnector connector, Map<EDisplayMode, WithVideoMetadata> previews) {
            _card = card;
            _connector = connector;
            // Copying into an EnumMap fixes ordinal key order, which getTestedDisplayModes and the
            // mode choices in getReaderForConfiguration rely on. It also ignores later changes to
            // the caller's map.
            _previews = Maps.newEnumMap(EDisplayMode.class);
            _previews.putAll(previews);
        }

        /**
         * The card's ID and the connector, e.g. bmd:0:hdmi.
         */
        public String getID() {
            // Drops the "V_CONN_" prefix and lowercases the rest, so V_CONN_HDMI becomes hdmi.
            return _card.getID() + ":" + _connector.name().substring("V_CONN_".length()).toLowerCase();
        }

        public String getAlias() {
            return _card.getAlias() + " " + EVideoConnector.translateConnectorType(_connector);
        }

        public EVideoConnector getConnector() {
            return _connector;
        }

        public Set<EDisplayMode> getTestedDisplayModes() {
            return Collections.unmodifiableSet(_previews.keySet());
        }

        public WithVideoMetadata getPreviewForDisplayMode(EDisplayMode displayMode) {
            // Null for a mode that was not tested.
            return _previews.get(displayMode);
        }
    }

    /**
     * A capture request "bmd:index[:videoConnector[:displayMode[:audioConnector]]]"; the names match
     * as for the command-line options (case-insensitive parts of the constants' names).
     */
    public static final class BlackMagicConfiguration {
        private final int _index;
        private final EVideoConnector _videoConnector;
        private final EDisplayMode _displayMode;
        private final EAudioConnector _audioConnector;

        private BlackMagicConfiguration(int index, EVideoConnector videoConnector, EDisplayMode displayMode, EAudioConnector audioConnector) {
            _index = index;
            _videoConnector = videoConnector;
            _displayMode = displayMode;
            _audioConnector = audioConnector;
        }

        /**
         * Absent for null, another prefix than bmd:, an index that is not a number or a name that
         * matches no constant; an empty part is left out (null).
         */
        public static Optional<BlackMagicConfiguration> parse(String $input) {
            if ($input == null || !$input.startsWith("bmd:"))
                return Optional.absent();
            // split drops trailing empty strings, so "bmd:0:" gives one part, while an empty
            // middle part reaches find as "". "bmd:" alone leaves [""], and parseInt then fails.
            String[] parts = $input.substring("bmd:".length()).split(":");
            try {
                // NumberFormatException is an IllegalArgumentException, so a bad index lands in
                // the catch below.
                int index = Integer.parseInt(parts[0]);
                EVideoConnector videoConnector = parts.length > 1 ? find(EVideoConnector.class, parts[1]) : null;
                EDisplayMode displayMode = parts.length > 2 ? find(EDisplayMode.class, parts[2]) : null;
                EAudioConnector audioConnector = parts.length > 3 ? find(EAudioConnector.class, parts[3]) : null;
                return Optional.of(new BlackMagicConfiguration(index, videoConnector, displayMode, audioConnector));
            } catch (IllegalArgumentException exception) {
                return Optional.absent();
            }
        }

        private static <T extends Enum<T>> T find(Class<T> type, String name) {
            if (name.isEmpty())
                return null;
            for (T value : type.getEnumConstants())
                if (value.name().toLowerCase().contains(name.toLowerCase()))
                    return value;
            throw new IllegalArgumentException("No " + type.getSimpleName() + " matches " + name);
        }

        public int getIndex() {
            return _index;
        }

        public EVideoConnector getVideoConnector() {
            return _videoConnector;
        }

        public EDisplayMode getDisplayMode() {
            return _displayMode;
        }

        public EAudioConnector getAudioConnector() {
            return _audioConnector;
        }
    }
}
