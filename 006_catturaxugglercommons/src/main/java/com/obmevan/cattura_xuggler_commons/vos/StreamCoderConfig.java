/*
 * Pairs a Xuggler container with an audio and a video stream coder, each wrapped with its stream
 * index, and gives them a shared open, close and clear lifecycle. Empty slots hold the shared
 * StreamCoder.Option.INVALID, whose open, close, clear and update do nothing, so the lifecycle
 * methods call both slots without null checks. close shuts the coders before the container, and
 * clear does the same before dropping the references. Once set, the container can be replaced but
 * is set back to null only through clear or clearContainer.
 */
package com.obmevan.cattura_xuggler_commons.vos;

import com.obmevan.cattura_commons.interfaces.IClearClosable;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStreamCoder;

import java.util.logging.Logger;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class StreamCoderConfig {

    private static final Logger LOGGER = Logger.getLogger(StreamCoderConfig.class.getSimpleName());

    private IContainer _container;

    /**
     * Both start as the shared INVALID instance, which reports index -1, no coder and
     * hasStreamCoder false.
     */
    private StreamCoder
            _audioStreamCoder = StreamCoder.Option.INVALID,
            _videoStreamCoder = StreamCoder.Option.INVALID;

    public StreamCoderConfig() {
        super();
    }

    public StreamCoderConfig(
            IContainer container,
            int audioStreamIndex, IStreamCoder audioStreamCoder,
            int videoStreamIndex, IStreamCoder videoStreamCoder
    ) {
        // hasAudioStream and hasVideoStream then return true only for a non-null coder with an
        // index above -1.
        this(
                container,
                new StreamCoder(audioStreamIndex, audioStreamCoder),
                new StreamCoder(videoStreamIndex, videoStreamCoder)
        );
    }

    public StreamCoderConfig(IContainer container, StreamCoder audioStreamCoder, StreamCoder videoStreamCoder) {
        this();
        setContainer(container);
        setAudioStreamCoder(audioStreamCoder);
        setVideoStreamCoder(videoStreamCoder);
    }

    /**
     * Opens both Audio & Video's Stream Coders
     */
    public final void openStreamCoders() {
        // Audio opens first; if it throws IllegalStateException, the video coder is left unopened.
        _audioStreamCoder.open();
        _videoStreamCoder.open();
    }

    /**
     * Closes both Audio & Video's Stream Coders
     */
    public final void closeStreamCoders() {
        _audioStreamCoder.close();
        _videoStreamCoder.close();
    }

    /**
     * Closes & then resets both Audio & Video's Stream Coders to INVALID
     */
    public final void clearStreamCoders() {
        // The old StreamCoder objects are only closed, not cleared, so any other reference to them
        // still holds their index and coder.
        closeStreamCoders();
        _audioStreamCoder = StreamCoder.Option.INVALID;
        _videoStreamCoder = StreamCoder.Option.INVALID;
    }

    /**
     * Closes container if open or logs.
     */
    public final void closeContainer() {
        // A null or unopened container produces only a warning, not an exception.
        if (_container != null && _container.isOpened()) {
            _container.close();
        } else
            LOGGER.warning("Can't close container because it is null or not opened.");
    }

    /**
     * Attempts to close container & then nulls container.
     */
    public final void clearContainer() {
        closeContainer();
        _container = null;
    }

    public final void close() {
        closeStreamCoders();
        closeContainer();
    }

    public final void clear() {
        clearStreamCoders();
        clearContainer();
    }

    public final IContainer getContainer() {
        return _container;
    }

    public final void setContainer(final IContainer container) {
        // Null and an equal container are ignored, so this cannot empty the slot; clearContainer
        // is the way to drop it.
        if (container == null || (_container != null && _container.equals(container)))
            return;
        _container = container;
    }

    public final IStreamCoder getAudioStreamCoder() {
        return _audioStreamCoder.getStreamCoder();
    }

    public final void setAudioStreamCoder(final StreamCoder streamCoder) {
        // null maps to INVALID so that the lifecycle methods never meet a null slot.
        _audioStreamCoder = (streamCoder == null) ? StreamCoder.Option.INVALID : streamCoder;
    }

    public final IStreamCoder getVideoStreamCoder() {
        return _videoStreamCoder.getStreamCoder();
    }

    public final void setVideoStreamCoder(final StreamCoder streamCoder) {
        _videoStreamCoder = (streamCoder == null) ? StreamCoder.Option.INVALID : streamCoder;
    }

    public final int getAudioStreamIndex() {
        return _audioStreamCoder.getStreamIndex();
    }

    public final int getVideoStreamIndex() {
        return _videoStreamCoder.getStreamIndex();
    }

    public final boolean hasAudioStream() {
        return _audioStreamCoder.hasStreamCoder();
    }

    public final boolean hasVideoStream() {
        return _videoStreamCoder.hasStreamCoder();
    }

    @Override
    public final String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public final int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public final boolean equals(final Object other) {
        // StreamCoder keeps identity equals, so the slots match only when they hold the same
        // object, for example when both are INVALID.
        return EqualsBuilder.reflectionEquals(this, other);
    }

    /**
     * A POJO that stores a <b>IStreamCoder</b> and it's stream index.
     */
    public static class StreamCoder implements IClearClosable {

        public static final String NAME = StreamCoder.class.getName();

        public static final Logger LOGGER = Logger.getLogger(NAME);

        private int _streamIndex = -1;

        private IStreamCoder _streamCoder = null;

        /**
         * Kept in step with the index and the coder by update; true only for an index above -1
         * together with a non-null coder.
         */
        private boolean _hasStreamCoder = false;

        //////////////////////////////////////////////////
        // Constructors
        //////////////////////////////////////////////////

        public StreamCoder() {
            this(-1, null);
        }

        public StreamCoder(int streamIndex) {
            this(streamIndex, null);
        }

        public StreamCoder(IStreamCoder streamCoder) {
            this(-1, streamCoder);
        }

        public StreamCoder(int streamIndex, IStreamCoder streamCoder) {
            super();
            update(streamIndex, streamCoder);
        }

        //////////////////////////////////////////////////
        // Others
        //////////////////////////////////////////////////

        public void open() {
            if (_streamCoder == null) {
                LOGGER.warning("Can't open StreamCoder because StreamCoder is null.");
                return;
            }

            // A negative result from IStreamCoder.open is treated as failure and thrown, unlike a
            // null coder, which is only logged.
            if (_streamCoder.open() < 0)
                throw new IllegalStateException("Could not open StreamCoder for stream index " + _streamIndex + ".");
        }

        public void close() {
            // Closing a coder that is null or not open only logs, so close can be called
            // repeatedly.
            if (_streamCoder == null || !_streamCoder.isOpen()) {
                LOGGER.warning("Can't close StreamCoder because StreamCoder is null or not open.");
                return;
            }

            _streamCoder.close();
        }

        public void clear() {
            // Closes before dropping the reference, since once it is nulled the coder could no
            // longer be closed from here.
            close();
            _hasStreamCoder = false;
            _streamIndex = -1;
            _streamCoder = null;
        }

        //////////////////////////////////////////////////
        // Accessors/Mutators
        //////////////////////////////////////////////////

        public boolean hasStreamCoder() {
            return _hasStreamCoder;
        }

        public int getStreamIndex() {
            return _streamIndex;
        }

        public IStreamCoder getStreamCoder() {
            return _streamCoder;
        }

        public void update(int streamIndex, IStreamCoder streamCoder) {
            _streamIndex = streamIndex;
            _streamCoder = streamCoder;
            // For example, update(-1, coder) stores the coder but reports no stream, and open
            // would still open that coder.
            _hasStreamCoder = streamIndex > -1 && _streamCoder != null;
        }

        //////////////////////////////////////////////////
        // Inner Classes
        //////////////////////////////////////////////////

        public static final class Option extends StreamCoder {

            /**
             * Indicates an invalid StreamCoder
             */
            public static final Option INVALID;

            static {
                // Option() runs StreamCoder() and then update(-1, null), which Option overrides to
                // do nothing; the field initializers already give index -1, a null coder and
                // false, so INVALID holds those values.
                INVALID = new Option();
            }

            @Override
            public void open() {
                return;
            }

            @Override
            public void close() {
                return;
            }

            @Override
            public void clear() {
                return;
            }

            @Override
            public void update(int streamIndex, IStreamCoder streamCoder) {
                // Ignored so that no caller can change the shared INVALID instance.
                return;
            }
        }

    }

}
