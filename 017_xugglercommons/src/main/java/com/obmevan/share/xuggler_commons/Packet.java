/*
 * Holds media data in up to five forms at once (Xuggler audio samples, raw audio bytes with an
 * endianness flag, audio shorts, an AWT image and a Xuggler video picture), each in its own typed
 * sub-packet, all created with one shared source ID. Each pack call stores data in the matching
 * sub-packet and records that type in an EnumSet only if the sub-packet then reports itself
 * packed. The type queries and clone methods iterate that set. Pack, update, clear, delete and the
 * getters other than getSourceID run under one fair Guava Monitor, which callers can also take
 * through lock() and unlock(). Shallow and deep clones rebuild a new Packet one recorded type at a
 * time, optionally on a shared cached thread pool.
 */
package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_media_commons.vos.media.Packet.DataPackable;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Time.VO.Timestamp;
import com.google.common.util.concurrent.Monitor;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.ToStringBuilder;

public class Packet {
    /**
     * Each constant names one of the five sub-packets, and the constants present in _datatypes are
     * how callers learn which forms hold data.
     */
    public static enum TYPE {
        AUDIO_SAMPLES, AUDIO_BYTE_ARRAY, AUDIO_SHORT_ARRAY, BUFFERED_IMAGE, VIDEO_PICTURE
    };

    /**
     * Shared by every Packet for the callback forms of getShallowClone and getDeepClone. A cached
     * pool makes threads on demand and reuses idle ones, so callbacks run on pool threads, not on
     * the caller's thread.
     */
    private static final ExecutorService CLONE_EXECUTOR = Executors.newCachedThreadPool();

    private final AudioSamplesDataPacket _audioSamplesPacket;

    private final ByteArrayDataPacket _audioByteArrayPacket;
    private final ShortArrayDataPacket _audioShortArrayPacket;
    private final BufferedImageDataPacket _videoBufferedImagePacket;
    private final VideoPictureDataPacket _videoPicturePacket;
    /**
     * Records which sub-packets were successfully packed. Only pack adds to it and only clear
     * empties it, so update and delete leave it unchanged.
     */
    private final EnumSet<TYPE> _datatypes = EnumSet.noneOf(TYPE.class);
    /**
     * Fair because of the true argument, so waiting threads enter in arrival order. Guava's
     * Monitor is reentrant, which the clone methods need because they call locking getters while
     * already holding it.
     */
    private final Monitor _monitor = new Monitor(true);
    
    /**
     * Empty constructor.
     */
    public Packet() {
        // Every sub-packet is created but none is packed, so getTypes starts empty.
        this("");
    }

    /* --------------------------- START OF PACKING CONSTRUCTORS --------------------------- */

    public Packet(IAudioSamples data) {
        this("", data);
    }

    public Packet(String sourceID, IAudioSamples data) {
        this(sourceID);

        pack(data);
    }

    public Packet(byte[] data, boolean isBigEndian) {
        // Constructors without a timestamp use Timestamp.now() at construction time, and those
        // without a source ID use the empty string. Each one builds the empty sub-packets through
        // Packet(String) first and then calls the matching pack. If that pack fails, the Packet
        // still exists, with that type unrecorded.
        this("", data, isBigEndian, Timestamp.now().getTimestamp());
    }

    public Packet(String sourceID, byte[] data, boolean isBigEndian) {
        this(sourceID, data, isBigEndian, Timestamp.now().getTimestamp());
    }

    public Packet(byte[] data, boolean isBigEndian, long timestamp) {
        this("", data, isBigEndian, timestamp);
    }

    public Packet(String sourceID, byte[] data, boolean isBigEndian, long timestamp) {
        this(sourceID);

        pack(data, isBigEndian, timestamp);
    }

    public Packet(short[] data) {
        this("", data, Timestamp.now().getTimestamp());
    }

    public Packet(String sourceID, short[] data) {
        this(sourceID, data, Timestamp.now().getTimestamp());
    }

    public Packet(short[] data, long timestamp) {
        this("", data, timestamp);
    }

    public Packet(String sourceID, short[] data, long timestamp) {
        this(sourceID);

        pack(data, timestamp);
    }

    public Packet(BufferedImage data) {
        this(data, Timestamp.now().getTimestamp());
    }

    public Packet(BufferedImage data, long timestamp) {
        this("", data, timestamp);
    }

    public Packet(String sourceID, BufferedImage data) {
        this(sourceID, data, Timestamp.now().getTimestamp());
    }

    public Packet(String sourceID, BufferedImage data, long timestamp) {
        this(sourceID);

        pack(data, timestamp);
    }

    public Packet(IVideoPicture data) {
        this("", data);
    }

    public Packet(String sourceID, IVideoPicture data) {
        this(sourceID);

        pack(data);
    }

    /**
     * Copies only the types the source has recorded, in EnumSet order, by passing each source
     * sub-packet to the matching pack overload, which reuses its data reference and timestamp.
     * Unlike getShallowClone, copyReference() is not called, so both packets hold the very same
     * Xuggler objects. The source is locked only briefly for each getter, not across the loop.
     */
    public Packet(Packet packet) {
        this(packet.getSourceID());

        for (TYPE type : packet.getTypes()) {
            switch (type) {
            case AUDIO_SAMPLES:
                pack(packet.asAudioSamplesPacket());

                break;

            case AUDIO_BYTE_ARRAY:
                pack(packet.asByteArrayPacket());

                break;

            case AUDIO_SHORT_ARRAY:
                pack(packet.asShortArrayPacket());

                break;

            case VIDEO_PICTURE:
                pack(packet.asVideoPicturePacket());

                break;

            case BUFFERED_IMAGE:
                pack(packet.asBufferedImagePacket());

                break;
                
            // Every TYPE constant has a case above, so this branch is never reached.
            default:
            }
        }
    }

    /* --------------------------- START OF MAIN CONSTRUCTOR --------------------------- */

    public Packet(String sourceID) {
        // All five sub-packets get the same sourceID, and getSourceID reads it back from the audio
        // samples one.
        _audioSamplesPacket = new AudioSamplesDataPacket(sourceID);
        _audioByteArrayPacket = new ByteArrayDataPacket(sourceID);
        _audioShortArrayPacket = new ShortArrayDataPacket(sourceID);
        _videoBufferedImagePacket = new BufferedImageDataPacket(sourceID);
        _videoPicturePacket = new VideoPictureDataPacket(sourceID);
    }

    /* --------------------------- START OF LOCKING METHODS --------------------------- */

    public Packet lock() {
        // Blocks until the monitor is free. Each lock() must be matched by an unlock() on the same
        // thread, which is why the internal methods release it in a finally block. Returning this
        // allows chained calls.
        _monitor.enter();

        return this;
    }

    public Packet unlock() {
        // The monitor's underlying ReentrantLock throws IllegalMonitorStateException if the
        // current thread does not hold it.
        _monitor.leave();

        return this;
    }

    /* --------------------------- START OF PACK METHODS --------------------------- */

    public void pack(IAudioSamples data) {
        pack(data, Timestamp.now().getTimestamp());
    }

    /**
     * Simply delegates to <code>pack((IAudioSamples)packet.getData(), packet.getTimestamp())</code>.
     * 
     * @param packet
     */
    public void pack(AudioSamplesDataPacket packet) {
        pack(packet.getData(), packet.getTimestamp());
    }

    /**
     * Hands the data to the sub-packet, then asks whether it is packed. Only on success is
     * AUDIO_SAMPLES recorded, so getTypes and the clones skip a failed pack. A failure is only
     * printed to standard error, and nothing is thrown.
     */
    public void pack(IAudioSamples data, long timestamp) {
        lock();

        try {
            _audioSamplesPacket.pack(data, timestamp);

            if (!_audioSamplesPacket.isPacked()) {
                System.err.println("IAudioSample at " + timestamp + " failed to be packed. Dropping...");
            }

            else {
                _datatypes.add(TYPE.AUDIO_SAMPLES);
            }
        }

        finally {
            unlock();
        }
    }

    public void pack(byte[] data, boolean isBigEndian) {
        pack(data, isBigEndian, Timestamp.now().getTimestamp());
    }

    /**
     * Simply delegates to <code>pack((byte[])packet.getData(), packet.isBigEndian(), packet.getTimestamp())</code>.
     * 
     * @param packet
     */
    public void pack(ByteArrayDataPacket packet) {
        pack(packet.getData(), packet.isBigEndian(), packet.getTimestamp());
    }

    /**
     * Same flow as the IAudioSamples overload, recording AUDIO_BYTE_ARRAY on success.
     */
    public void pack(byte[] data, boolean isBigEndian, long timestamp) {
        lock();

        try {
            _audioByteArrayPacket.pack(data, timestamp);
            // The flag is set whether or not the pack succeeded, so after a failed pack
            // asByteArrayPacket().isBigEndian() still returns the new value.
            _audioByteArrayPacket.isBigEndian(isBigEndian);

            if (!_audioByteArrayPacket.isPacked()) {
                System.err.println("Audio byte[] at " + timestamp + " failed to be packed. Dropping...");
            }

            else {
                _datatypes.add(TYPE.AUDIO_BYTE_ARRAY);
            }
        }

        finally {
            unlock();
        }
    }

    public void pack(short[] data) {
        pack(data, Timestamp.now().getTimestamp());
    }

    /**
     * Simply delegates to <code>pack((short[])packet.getData(), packet.getTimestamp())</code>.
     * 
     * @param packet
     */
    public void pack(ShortArrayDataPacket packet) {
        pack(packet.getData(), packet.getTimestamp());
    }

    /**
     * Same flow as the IAudioSamples overload, recording AUDIO_SHORT_ARRAY on success.
     */
    public void pack(short[] data, long timestamp) {
        lock();

        try {
            _audioShortArrayPacket.pack(data, timestamp);

            if (!_audioShortArrayPacket.isPacked()) {
                System.err.println("Audio short[] at " + timestamp + " failed to be packed. Dropping...");
            }

            else {
                _datatypes.add(TYPE.AUDIO_SHORT_ARRAY);
            }
        }

        finally {
            unlock();
        }
    }

    public void pack(BufferedImage data) {
        pack(data, Timestamp.now().getTimestamp());
    }

    /**
     * Reuses the given sub-packet's image reference and timestamp, and copies nothing.
     */
    public void pack(BufferedImageDataPacket packet) {
        pack(packet.getData(), packet.getTimestamp());
    }

    /**
     * Same flow as the other pack overloads, recording BUFFERED_IMAGE on success.
     */
    public void pack(BufferedImage data, long timestamp) {
        lock();

        try {
            _videoBufferedImagePacket.pack(data, timestamp);

            if (!_videoBufferedImagePacket.isPacked()) {
                System.err.println("BufferedImage at " + timestamp + " failed to be packed. Dropping...");
            }

            else {
                _datatypes.add(TYPE.BUFFERED_IMAGE);
            }
        }

        finally {
            unlock();
        }
    }

    public void pack(IVideoPicture data) {
        pack(data, Timestamp.now().getTimestamp());
    }

    /**
     * Reuses the given sub-packet's picture reference and timestamp, and takes no new Xuggler
     * reference.
     */
    public void pack(VideoPictureDataPacket packet) {
        pack(packet.getData(), packet.getTimestamp());
    }

    /**
     * Same flow as the other pack overloads, recording VIDEO_PICTURE on success.
     */
    public void pack(IVideoPicture data, long timestamp) {
        lock();

        try {
            _videoPicturePacket.pack(data, timestamp);

            if (!_videoPicturePacket.isPacked()) {
                System.err.println("IVideoPicture at " + timestamp + " failed to be packed. Dropping...");
            }

            else {
                _datatypes.add(TYPE.VIDEO_PICTURE);
            }
        }

        finally {
            unlock();
        }
    }

    /* --------------------------- START OF UPDATE METHODS --------------------------- */

    /**
     * Used to update/swap out the contents of the audio samples data packet.
     * 
     * @param data
     */
    public void update(IAudioSamples data) {
        // Unlike pack, update never touches _datatypes, so swapping data into a slot that was
        // never packed does not make it appear in getTypes or in clones.
        lock();

        try {
            _audioSamplesPacket.update(data);
        }

        finally {
            unlock();
        }
    }

    /**
     * Used to update/swap out the contents of the audio byte[] data packet.
     * 
     * @param data
     */
    public void update(byte[] data, boolean isBigEndian) {
        lock();

        try {
            _audioByteArrayPacket.update(data);
            // The flag is replaced together with the data under the same lock, so a reader that
            // takes the lock sees a matching data and flag pair.
            _audioByteArrayPacket.isBigEndian(isBigEndian);
        }

        finally {
            unlock();
        }
    }

    /**
     * Used to update/swap out the contents of the audio short[] data packet.
     * 
     * @param data
     */
    public void update(short[] data) {
        lock();

        try {
            _audioShortArrayPacket.update(data);
        }

        finally {
            unlock();
        }
    }

    /**
     * Used to update/swap out the contents of the video buffered image data packet.
     * 
     * @param data
     */
    public void update(BufferedImage data) {
        lock();

        try {
            _videoBufferedImagePacket.update(data);
        }

        finally {
            unlock();
        }
    }

    /**
     * Used to update/swap out the contents of the video picture data packet.
     * 
     * @param data
     */
    public void update(IVideoPicture data) {
        lock();

        try {
            _videoPicturePacket.update(data);
        }

        finally {
            unlock();
        }
    }

    /* --------------------------- START OF OTHER METHODS --------------------------- */

    public void clear() {
        // Passes false, so delete() is not called and the Xuggler objects are not released here.
        clear(false);
    }

    /**
     * Clears all the underlying datapackets and the set of packed types.
     * 
     * @param clearNativeMemory Defaults to false - when true, it will call {@link #delete()} before clearing.
     */
    public void clear(boolean clearNativeMemory) {
        lock();

        try {
            if (clearNativeMemory) {
                // Runs before the sub-packet clear calls, so delete() acts on the sub-packets as
                // they were before clearing.
                delete();
            }

            _audioSamplesPacket.clear();
            _audioByteArrayPacket.clear();
            _audioShortArrayPacket.clear();
            _videoBufferedImagePacket.clear();
            _videoPicturePacket.clear();
            // With the set emptied, isPopulated returns false and both clone methods produce empty
            // packets.
            _datatypes.clear();
        }

        finally {
            unlock();
        }
    }

    /**
     * The audio samples and video picture sub-packets release their Xuggler objects through their
     * delete overrides, while the other three use DataPackable's inherited delete. The type set is
     * left as it is, so getTypes still lists these types afterwards.
     */
    public void delete() {
        lock();

        try {
            _audioSamplesPacket.delete();
            _audioByteArrayPacket.delete();
            _audioShortArrayPacket.delete();
            _videoBufferedImagePacket.delete();
            _videoPicturePacket.delete();
        }

        finally {
            unlock();
        }
    }

    /* --------------------------- START OF GETTER/QUERY METHODS --------------------------- */

    public String getSourceID() {
        // Read without the lock. The ID comes from the audio samples sub-packet, which received
        // the same ID as the others in Packet(String).
        return _audioSamplesPacket.getSourceID();
    }

    /**
     * Return an EnumSet of TYPE objects, indicating which types are packed. Note that if no types have been packed, this method will return an
     * empty set.
     * 
     * @return
     */
    public EnumSet<TYPE> getTypes() {
        // Returns the field itself, not a copy. The lock covers only fetching the reference, so
        // the set the caller holds reflects any later pack and clear calls.
        lock();

        try {
            return _datatypes;
        }

        finally {
            unlock();
        }
    }

    /**
     * Returns the sub-packet itself, so changes made through it skip this packet's lock and never
     * update the type set.
     */
    public AudioSamplesDataPacket asAudioSamplesPacket() {
        lock();

        try {
            return _audioSamplesPacket;
        }

        finally {
            unlock();
        }
    }

    /**
     * Shortcut method for <code>asAudioSamplesPacket().getData()</code>.
     * 
     * @return
     */
    public IAudioSamples asAudioSamples() {
        // Reads the data under this packet's lock, but the object returned is the one stored in
        // the sub-packet.
        lock();

        try {
            return _audioSamplesPacket.getData();
        }

        finally {
            unlock();
        }
    }

    public ByteArrayDataPacket asByteArrayPacket() {
        lock();

        try {
            return _audioByteArrayPacket;
        }

        finally {
            unlock();
        }
    }

    /**
     * Shortcut method for <code>asByteArrayPacket().getData()</code>.
     * 
     * @return
     */
    public byte[] asAudioByteArray() {
        lock();

        try {
            return _audioByteArrayPacket.getData();
        }

        finally {
            unlock();
        }
    }

    public ShortArrayDataPacket asShortArrayPacket() {
        lock();

        try {
            return _audioShortArrayPacket;
        }

        finally {
            unlock();
        }
    }

    /**
     * Shortcut method for <code>asShortArrayPacket().getData()</code>.
     * 
     * @return
     */
    public short[] asAudioShortArray() {
        lock();

        try {
            return _audioShortArrayPacket.getData();
        }

        finally {
            unlock();
        }
    }

    public BufferedImageDataPacket asBufferedImagePacket() {
        lock();

        try {
            return _videoBufferedImagePacket;
        }

        finally {
            unlock();
        }
    }

    /**
     * Shortcut method for {@link BufferedImageDataPacket#getData()}.
     * 
     * @return
     */
    public BufferedImage asBufferedImage() {
        lock();

        try {
            return _videoBufferedImagePacket.getData();
        }

        finally {
            unlock();
        }
    }

    public VideoPictureDataPacket asVideoPicturePacket() {
        lock();

        try {
            return _videoPicturePacket;
        }

        finally {
            unlock();
        }
    }

    /**
     * Shortcut method for {@link VideoPictureDataPacket#getData()}.
     * 
     * @return
     */
    public IVideoPicture asVideoPicture() {
        lock();

        try {
            return _videoPicturePacket.getData();
        }

        finally {
            unlock();
        }
    }

    /**
     * Async method that is equivalent to {@link #getShallowClone()}. Uses an internal cached threadpool to execute the clone task on a separate
     * thread.
     * 
     * @param callback
     */
    public void getShallowClone(final Callback<Packet> callback) {
        // A null callback is ignored and no task is scheduled.
        if (callback == null) {
            return;
        }

        CLONE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread and takes this packet's lock there, so it waits for
                // whichever thread holds it. Exceptions from cloning or from the callback are
                // thrown on the pool thread, not the caller's.
                callback.on(getShallowClone());
            }
        });
    }

    /**
     * Creates and returns a new {@link Packet} whose contents are equivalent to this one. This method creates a "shallow" copy of this packet:
     * IAudioSamples and IVideoPicture get new references via <code>copyReference()</code>, while byte[], short[] and BufferedImage data are
     * shared with this packet.
     * 
     * @return
     */
    public Packet getShallowClone() {
        // Holding the lock across the whole loop keeps the types and data read from this packet
        // consistent with each other. The clone has its own separate monitor.
        lock();

        try {
            // Starts empty and receives each recorded type through the timestamped pack overloads,
            // so its type set matches this one except where a pack into the clone fails.
            Packet clone = new Packet(getSourceID());

            for (TYPE type : getTypes()) {
                switch (type) {
                case AUDIO_SAMPLES:
                    // copyReference() gives the clone its own Xuggler reference to the same native
                    // samples, so each packet can delete() its own reference. The entry keeps the
                    // original timestamp.
                    clone.pack(asAudioSamples().copyReference(), asAudioSamplesPacket().getTimestamp());

                    break;

                case AUDIO_BYTE_ARRAY:
                    // The byte array, short array and image are passed as the same references, so
                    // writes to the arrays show in both packets.
                    clone.pack(asAudioByteArray(), asByteArrayPacket().isBigEndian(), asByteArrayPacket().getTimestamp());

                    break;

                case AUDIO_SHORT_ARRAY:
                    clone.pack(asAudioShortArray(), asShortArrayPacket().getTimestamp());

                    break;

                case BUFFERED_IMAGE:
                    clone.pack(asBufferedImage(), asBufferedImagePacket().getTimestamp());

                    break;

                case VIDEO_PICTURE:
                    // As with audio samples, this is a new reference to the same native picture,
                    // with the original timestamp.
                    clone.pack(asVideoPicture().copyReference(), asVideoPicturePacket().getTimestamp());

                    break;
                }
            }

            return clone;
        }

        finally {
            unlock();
        }
    }

    /**
     * Async method that is equivalent to {@link #getDeepClone()}. Uses an internal cached threadpool to execute the clone task on a separate
     * thread.
     * 
     * @param callback
     */
    public void getDeepClone(final Callback<Packet> callback) {
        // A null callback is ignored and no task is scheduled.
        if (callback == null) {
            return;
        }

        CLONE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread under this packet's lock, and the callback receives the
                // finished clone on that thread.
                callback.on(getDeepClone());
            }
        });
    }

    /**
     * Creates and returns a new {@link Packet} whose contents are equivalent to this one. This method creates a "deep" copy of this packet:
     * IAudioSamples and IVideoPicture are copied via {@link MediaDataUtils}, while byte[], short[] and BufferedImage data are shared with this
     * packet.
     * 
     * @return
     */
    public Packet getDeepClone() {
        // As in getShallowClone, the lock is held for the whole loop so all types are read from
        // one consistent state.
        lock();

        try {
            Packet clone = new Packet(getSourceID());

            for (TYPE type : getTypes()) {
                switch (type) {
                case AUDIO_SAMPLES:
                    // Only the two Xuggler types get new media objects here. They keep the
                    // original timestamps.
                    clone.pack(MediaDataUtils.AudioSamples.Factory.copy(asAudioSamples()), asAudioSamplesPacket().getTimestamp());

                    break;

                case AUDIO_BYTE_ARRAY:
                    // As in the shallow clone, the arrays and the image are shared references.
                    // Only the two Xuggler types get new objects here.
                    clone.pack(asAudioByteArray(), asByteArrayPacket().isBigEndian(), asByteArrayPacket().getTimestamp());

                    break;

                case AUDIO_SHORT_ARRAY:
                    clone.pack(asAudioShortArray(), asShortArrayPacket().getTimestamp());

                    break;

                case BUFFERED_IMAGE:
                    clone.pack(asBufferedImage(), asBufferedImagePacket().getTimestamp());

                    break;

                case VIDEO_PICTURE:
                    clone.pack(MediaDataUtils.VideoPicture.copy(asVideoPicture()), asVideoPicturePacket().getTimestamp());

                    break;
                }
            }

            return clone;
        }

        finally {
            unlock();
        }
    }

    @Override
    public String toString() {
        // Reflection lists every field: the five sub-packets, the type set and the monitor.
        return ToStringBuilder.reflectionToString(this);
    }

    public static boolean isPopulated(Packet packet) {
        // Returns false for null. It is true when at least one type has been packed since the last
        // clear.
        return packet != null && !packet.getTypes().isEmpty();
    }

    public static boolean hasAudio(Packet packet) {
        // True for any of the three audio forms. Each contains check calls getTypes separately,
        // and each call takes the lock on its own.
        return isPopulated(packet)
            && (packet.getTypes().contains(TYPE.AUDIO_SAMPLES) || packet.getTypes().contains(TYPE.AUDIO_BYTE_ARRAY) || packet.getTypes().contains(
                TYPE.AUDIO_SHORT_ARRAY));
    }

    public static boolean hasVideo(Packet packet) {
        // True when either the Xuggler picture or the AWT image form is recorded.
        return isPopulated(packet) && (packet.getTypes().contains(TYPE.VIDEO_PICTURE) || packet.getTypes().contains(TYPE.BUFFERED_IMAGE));
    }

    /**
     * Sub-packet for Xuggler audio samples. Its delete override releases the native samples.
     */
    public static final class AudioSamplesDataPacket extends DataPackable<TYPE, IAudioSamples> {
        public AudioSamplesDataPacket(String sourceID) {
            super(sourceID, TYPE.AUDIO_SAMPLES);
        }

        public AudioSamplesDataPacket(AudioSamplesDataPacket packet) {
            // Copies the source's ID and data reference only, without its timestamp or time unit.
            this(packet.getSourceID(), packet.getData());
        }

        public AudioSamplesDataPacket(String sourceID, IAudioSamples data) {
            super(sourceID, TYPE.AUDIO_SAMPLES, data);
        }

        @Override
        public void delete() {
            if (!isPacked()) {
                return;
            }

            // Synchronizing on the samples object serializes delete calls from sub-packets that
            // share it, such as those of a Packet and one built from it with the copy constructor.
            synchronized (getData()) {
                getData().delete();
            }
        }
    }

    public static final class ByteArrayDataPacket extends DataPackable<TYPE, byte[]> {
        /**
         * Starts as false and is kept outside DataPackable, which is why Packet's pack and update
         * methods set it beside the data.
         */
        private boolean _isBigEndian;

        public ByteArrayDataPacket(String sourceID) {
            super(sourceID, TYPE.AUDIO_BYTE_ARRAY);
        }

        public ByteArrayDataPacket(ByteArrayDataPacket packet) {
            // Unlike the audio samples copy constructor, this one carries over the timestamp and
            // time unit, then copies the endianness flag.
            this(packet.getSourceID(), packet.getTimestamp(), packet.getTimeUnit(), packet.getData());

            isBigEndian(packet.isBigEndian());
        }

        public ByteArrayDataPacket(String sourceID, long timestamp, TimeUnit timeUnit, byte[] data) {
            super(sourceID, timestamp, timeUnit, TYPE.AUDIO_BYTE_ARRAY, data);
        }

        public boolean isBigEndian() {
            return _isBigEndian;
        }

        public void isBigEndian(boolean isBigEndian) {
            _isBigEndian = isBigEndian;
        }
    }

    /**
     * Sub-packet for 16-bit audio samples held as a short array. It uses DataPackable's delete.
     */
    public static final class ShortArrayDataPacket extends DataPackable<TYPE, short[]> {
        public ShortArrayDataPacket(String sourceID) {
            super(sourceID, TYPE.AUDIO_SHORT_ARRAY);
        }

        public ShortArrayDataPacket(ShortArrayDataPacket packet) {
            // Copies ID, timestamp, time unit and the array reference, so both sub-packets share
            // one array.
            this(packet.getSourceID(), packet.getTimestamp(), packet.getTimeUnit(), packet.getData());
        }

        public ShortArrayDataPacket(String sourceID, long timestamp, TimeUnit timeUnit, short[] data) {
            super(sourceID, timestamp, timeUnit, TYPE.AUDIO_SHORT_ARRAY, data);
        }
    }

    /**
     * Sub-packet for AWT images. It uses DataPackable's delete.
     */
    public static final class BufferedImageDataPacket extends DataPackable<TYPE, BufferedImage> {
        public BufferedImageDataPacket(String sourceID) {
            super(sourceID, TYPE.BUFFERED_IMAGE);
        }

        public BufferedImageDataPacket(BufferedImageDataPacket packet) {
            // Copies ID, timestamp, time unit and the image reference, not the pixels.
            this(packet.getSourceID(), packet.getTimestamp(), packet.getTimeUnit(), packet.getData());
        }

        public BufferedImageDataPacket(String sourceID, long timestamp, TimeUnit timeUnit, BufferedImage data) {
            super(sourceID, timestamp, timeUnit, TYPE.BUFFERED_IMAGE, data);
        }
    }

    /**
     * Sub-packet for Xuggler video pictures. Its delete override releases the native picture.
     */
    public static final class VideoPictureDataPacket extends DataPackable<TYPE, IVideoPicture> {
        public VideoPictureDataPacket(String sourceID) {
            super(sourceID, TYPE.VIDEO_PICTURE);
        }

        public VideoPictureDataPacket(VideoPictureDataPacket packet) {
            // Copies the source's ID and picture reference only, without its timestamp or time
            // unit.
            this(packet.getSourceID(), packet.getData());
        }

        public VideoPictureDataPacket(String sourceID, IVideoPicture data) {
            super(sourceID, TYPE.VIDEO_PICTURE, data);
        }

        @Override
        public void delete() {
            if (!isPacked()) {
                return;
            }

            // As with audio samples, locking the picture object serializes delete calls from
            // sub-packets sharing it.
            synchronized (getData()) {
                getData().delete();
            }
        }
    }
}
