/*
 * Models a media packet as a source ID and timestamp (metadata) plus an enum type and a payload
 * (content), with nested types that add write access step by step. Packet.Immutable keeps a
 * Metadata.Mutable and a Content.Clonable.Mutable and forwards every getter to them. DataPackable,
 * Packable and Mutable add pack and update methods that write through those same protected
 * objects. Cloning goes through the copy constructor, which copies the metadata values and takes
 * the payload either by reference or from Content.Clonable.Immutable.getDeepClone. Content and
 * Metadata each have their own read-only, partly writable and fully writable classes.
 */
package com.obmevan.cattura_media_commons.vos.media;

import com.obmevan.cattura_commons.interfaces.IClearable;
import com.obmevan.cattura_commons.interfaces.IClonable;
import com.obmevan.cattura_commons.interfaces.IDeletable;
import com.obmevan.share.utils.time.Time;

import java.util.concurrent.TimeUnit;

/**
 * Only a namespace for the nested packet types; the private constructor keeps it from being
 * instantiated.
 */
public class Packet
{
    private Packet()
    {
    }

    /***********************************************************************************************
     *
     * CLASS: Immutable
     *
     **********************************************************************************************/
    public static class Immutable<DATATYPE extends Enum<DATATYPE>, DATA> implements IPacket<DATATYPE, DATA>
    {
        /**
         * Both fields are writable objects even in this read-only class, so subclasses change
         * metadata and content in place through them.
         */
        protected final Metadata.Mutable                _metadata;
        protected final Content.Clonable.Mutable<DATATYPE, DATA> _content;

        /**
         * Source ID, timestamp, unit and type are read from packet, while the payload comes from
         * content: the same reference for a shallow clone, or content's deep clone, which receives
         * deleteOriginal. The clone methods pass this packet and its own content, so both sides
         * describe the same packet.
         */
        public Immutable(IPacket<DATATYPE, DATA> packet, Content.Clonable<DATATYPE, DATA> content, boolean isShallowClone, boolean deleteOriginal)
        {
            this(packet.getSourceID(),
                 packet.getTimestamp(),
                 packet.getTimeUnit(),
                 packet.getType(),
                 (isShallowClone ? content.getShallowClone() : content.getDeepClone(deleteOriginal)));
        }

        public Immutable(String sourceID, long timestamp, TimeUnit timeUnit, DATATYPE type, DATA data)
        {
            // Built through the writable metadata constructor, which sets the source ID and then
            // the unit and timestamp on its Time.VO.Timestamp.
            _metadata = new Metadata.Mutable(sourceID, timeUnit, timestamp);
            // isPacked is derived here from data alone: a null payload gives an unpacked packet
            // even when a type is given.
            _content = new Content.Clonable.Mutable<>(type, data);
        }

        @Override
        public void delete()
        {
        }

        /**
         * Sets both data and type of the content to null, so isPacked and getType then return
         * false and null; the metadata is kept.
         */
        public final void clear()
        {
            _content.clear();
        }

        @Override
        public final String getSourceID()
        {
            return _metadata.getSourceID();
        }

        @Override
        public final TimeUnit getTimeUnit()
        {
            return _metadata.getTimeUnit();
        }

        @Override
        public final long getTimestamp()
        {
            return _metadata.getTimestamp();
        }

        @Override
        public final DATATYPE getType()
        {
            return _content.getType();
        }

        @Override
        public final DATA getData()
        {
            return _content.getData();
        }

        @Override
        public final boolean isPacked()
        {
            return _content.isPacked();
        }

        /**
         * Deep copy of the payload alone, leaving this packet's data in place because
         * deleteOriginal is false.
         */
        public final DATA getDataClone()
        {
            return _content.getDeepClone(false);
        }

        /**
         * Declared final here, so every subclass, Mutable included, clones into a plain
         * Packet.Immutable whose copy exposes no pack methods. The payload reference is shared
         * with this packet.
         */
        @Override
        public final Packet.Immutable<DATATYPE, DATA> getShallowClone()
        {
            return new Packet.Immutable<>(this, _content, true, false);
        }

        /**
         * Copies the metadata and deep-clones the payload by the rules of
         * Content.Clonable.Immutable.getDeepClone; deleteOriginal is forwarded only to IClonable
         * payloads.
         */
        @Override
        public final Packet.Immutable<DATATYPE, DATA> getDeepClone(boolean deleteOriginal)
        {
            return new Packet.Immutable<>(this, _content, false, deleteOriginal);
        }
    }

    /***********************************************************************************************
     *
     * CLASS: DataPackable
     *
     **********************************************************************************************/
    public static class DataPackable<DATATYPE extends Enum<DATATYPE>, DATA> extends Packet.Immutable<DATATYPE, DATA> implements IPacket<DATATYPE, DATA>
    {
        /**
         * Without a time the packet starts with timestamp -1 and a null unit, and with no data, so
         * isPacked is false until data is set.
         */
        public DataPackable(String sourceID, DATATYPE type)
        {
            this(sourceID, type, null);
        }

        public DataPackable(String sourceID, DATATYPE type, DATA data)
        {
            this(sourceID, -1, null, type, data);
        }

        public DataPackable(IPacket<DATATYPE, DATA> packet, Content.Clonable<DATATYPE, DATA> content, boolean isShallowClone, boolean deleteOriginal)
        {
            super(packet, content, isShallowClone, deleteOriginal);
        }

        public DataPackable(String sourceID, long timestamp, TimeUnit timeUnit, DATATYPE type, DATA data)
        {
            super(sourceID, timestamp, timeUnit, type, data);
        }

        /**
         * Passes a null unit to the metadata update together with the timestamp.
         */
        public final void pack(DATA data, long timestamp)
        {
            pack(data, timestamp, null);
        }

        /**
         * The payload is written before the metadata; the type is left as it was.
         */
        public final void pack(DATA data, long timestamp, TimeUnit timeUnit)
        {
            update(data);
            _metadata.update(timeUnit, timestamp);
        }

        /**
         * Replaces only the payload; isPacked becomes false if data is null. The timestamp is not
         * touched.
         */
        public final void update(DATA data)
        {
            _content.setData(data);
        }
    }

    /***********************************************************************************************
     *
     * CLASS: Packable
     *
     **********************************************************************************************/
    public static class Packable<DATATYPE extends Enum<DATATYPE>, DATA> extends DataPackable<DATATYPE, DATA> implements IPacket<DATATYPE, DATA>
    {
        public Packable(String sourceID, DATATYPE type)
        {
            this(sourceID, -1, null, type, null);
        }

        public Packable(IPacket<DATATYPE, DATA> packet, Content.Clonable<DATATYPE, DATA> content, boolean isShallowClone, boolean deleteOriginal)
        {
            super(packet, content, isShallowClone, deleteOriginal);
        }

        public Packable(String sourceID, long timestamp, TimeUnit timeUnit, DATATYPE type, DATA data)
        {
            super(sourceID, timestamp, timeUnit, type, data);
        }

        /**
         * Stamps the packet with System.nanoTime in NANOSECONDS. That clock has an arbitrary
         * origin, so these timestamps compare only with others from the same JVM, not with
         * wall-clock times.
         */
        public final void pack(DATA data)
        {
            pack(data, System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        public final void pack(DATATYPE type, DATA data)
        {
            pack(type, data, System.nanoTime(), TimeUnit.NANOSECONDS);
        }

        /**
         * Sets type and data together and then replaces both unit and timestamp, unlike
         * Mutable.pack, which keeps the existing unit.
         */
        public final void pack(DATATYPE type, DATA data, long timestamp, TimeUnit timeUnit)
        {
            _content.pack(type, data);
            _metadata.update(timeUnit, timestamp);
        }
    }

    /***********************************************************************************************
     *
     * CLASS: Mutable
     *
     **********************************************************************************************/
    public static class Mutable<DATATYPE extends Enum<DATATYPE>, DATA> extends Packable<DATATYPE, DATA> implements IPacket<DATATYPE, DATA>
    {
        /**
         * Uses an empty source ID; through Packable's constructor the packet starts with timestamp
         * -1, a null unit and no data.
         */
        public Mutable(DATATYPE type)
        {
            this("", type);
        }

        public Mutable(String sourceID, DATATYPE type)
        {
            super(sourceID, type);
        }

        public Mutable(IPacket<DATATYPE, DATA> packet, Content.Clonable<DATATYPE, DATA> content, boolean isShallowClone, boolean deleteOriginal)
        {
            super(packet, content, isShallowClone, deleteOriginal);
        }

        public Mutable(String sourceID, long timestamp, TimeUnit timeUnit, DATATYPE type, DATA data)
        {
            super(sourceID, timestamp, timeUnit, type, data);
        }

        /**
         * Keeps the current type, so only the payload and, if asked, the timestamp change.
         */
        public final void pack(DATA data, boolean updateTimestamp)
        {
            pack(getType(), data, updateTimestamp);
        }

        public final void pack(DATATYPE type, DATA data, boolean updateTimestamp)
        {
            // Content is written first; when updateTimestamp is false the old timestamp and unit
            // remain.
            _content.pack(type, data);

            if (updateTimestamp)
            {
                // The current time is converted into the packet's existing unit, which stays
                // unchanged. TimeUnit.convert truncates: 5,000,000,123 ns becomes 5000 when the
                // unit is MILLISECONDS. If the unit is null, the time is stored in NANOSECONDS.
                if (getTimeUnit() == null)
                {
                    // A null unit is replaced by NANOSECONDS, so the next timestamp update takes
                    // the conversion branch.
                    _metadata.update(TimeUnit.NANOSECONDS, System.nanoTime());
                }
                else
                {
                    _metadata.setTimestamp(getTimeUnit().convert(System.nanoTime(), TimeUnit.NANOSECONDS));
                }
            }
        }
    }

    /***********************************************************************************************
     *
     * INTERFACE: IPacket
     *
     **********************************************************************************************/
    public interface IPacket<DATATYPE extends Enum<DATATYPE>, DATA> extends Content<DATATYPE, DATA>, Metadata, IClonable<IPacket<DATATYPE, DATA>>
    {
    }

    /***********************************************************************************************
     *
     * INTERFACE: Content
     *
     **********************************************************************************************/
    public interface Content<DATATYPE extends Enum<DATATYPE>, DATA> extends IDeletable
    {
        /**
         * In the implementations here, true exactly when the payload is not null.
         */
        boolean isPacked();

        DATATYPE getType();

        DATA getData();

        /**
         * Here IClonable is typed on DATA, so its clone methods return copies of the payload, not
         * of the Content object.
         */
        interface Clonable<DATATYPE extends Enum<DATATYPE>, DATA> extends Content<DATATYPE, DATA>, IClonable<DATA>
        {
            /*******************************************************************************************
             *
             * CLASS: Immutable
             *
             ******************************************************************************************/
            class Immutable<DATATYPE extends Enum<DATATYPE>, DATA> implements Clonable<DATATYPE, DATA>
            {
                protected DATATYPE _type;
                protected DATA _data;

                /**
                 * Kept equal to _data != null by the constructor and setData; a subclass writing
                 * _data directly must update it too.
                 */
                protected boolean _isPacked = false;

                public Immutable(DATATYPE type, DATA data)
                {
                    _type = type;
                    _data = data;
                    _isPacked = _data != null;
                }

                @Override
                public void delete()
                {
                }

                @Override
                public final boolean isPacked()
                {
                    return _isPacked;
                }

                @Override
                public final DATA getData()
                {
                    return _data;
                }

                @Override
                public final DATATYPE getType()
                {
                    return _type;
                }

                /**
                 * Returns the payload reference itself, so changes made through it show up in this
                 * content.
                 */
                @Override
                public DATA getShallowClone()
                {
                    return _data;
                }

                /**
                 * Clonable data is deep-cloned and arrays are copied; any other data is shared.
                 */
                @Override
                @SuppressWarnings("unchecked")
                public DATA getDeepClone(boolean deleteOriginal)
                {
                    // Checked first, so payloads that clone themselves decide the depth of the
                    // copy and whether the original is deleted.
                    if (_data instanceof IClonable)
                    {
                        return ((IClonable<DATA>) _data).getDeepClone(deleteOriginal);
                    }
                    // Reflection handles both primitive and object arrays. The copy is one level
                    // deep: a byte[] of 3 values becomes a new byte[3] with the same values, but a
                    // copied Object[] holds the same element references.
                    if (_data != null && _data.getClass().isArray())
                    {
                        final int length = java.lang.reflect.Array.getLength(_data);
                        final Object copy = java.lang.reflect.Array.newInstance(_data.getClass().getComponentType(), length);
                        System.arraycopy(_data, 0, copy, 0, length);
                        return (DATA) copy;
                    }
                    // Null and any other type come back as the same reference; deleteOriginal is
                    // ignored for them and for arrays.
                    return _data;
                }
            }

            /*******************************************************************************************
             *
             * CLASS: MutableData
             *
             ******************************************************************************************/
            class MutableData<DATATYPE extends Enum<DATATYPE>, DATA> extends Immutable<DATATYPE, DATA> implements Clonable<DATATYPE, DATA>, IClearable
            {
                public MutableData(DATATYPE type)
                {
                    this(type, null);
                }

                public MutableData(DATATYPE type, DATA data)
                {
                    super(type, data);
                }

                /**
                 * Leaves an empty content: getData and getType return null and isPacked returns
                 * false.
                 */
                @Override
                public final void clear()
                {
                    setData(null);
                    _type = null;
                }

                public final void setData(DATA data)
                {
                    _data = data;
                    _isPacked = _data != null;
                }
            }

            /*******************************************************************************************
             *
             * CLASS: Mutable
             *
             ******************************************************************************************/
            class Mutable<DATATYPE extends Enum<DATATYPE>, DATA> extends MutableData<DATATYPE, DATA> implements Clonable<DATATYPE, DATA>, IClearable
            {
                public Mutable()
                {
                    this(null, null);
                }

                public Mutable(DATATYPE type)
                {
                    this(type, null);
                }

                public Mutable(DATA data)
                {
                    this(null, data);
                }

                public Mutable(DATATYPE type, DATA data)
                {
                    super(type, data);
                }

                /**
                 * Type is set first, then data; isPacked follows data alone.
                 */
                public final void pack(DATATYPE type, DATA data)
                {
                    setType(type);
                    setData(data);
                }

                public final void setType(DATATYPE type)
                {
                    _type = type;
                }
            }
        }
    }

    /***********************************************************************************************
     *
     * INTERFACE: Metadata
     *
     **********************************************************************************************/
    public interface Metadata
    {
        String getSourceID();

        TimeUnit getTimeUnit();

        long getTimestamp();

        /*******************************************************************************************
         *
         * CLASS: Immutable
         *
         ******************************************************************************************/
        class Immutable implements Metadata
        {
            /**
             * Defaults to an empty string; constructors that take a source ID store it as given,
             * null included.
             */
            protected String                _sourceID = "";
            /**
             * One timestamp object per instance, created here and afterwards only changed in place
             * through its setters and update.
             */
            protected final Time.VO.Timestamp _timestamp = new Time.VO.Timestamp();

            public Immutable()
            {
            }

            public Immutable(String sourceID)
            {
                _sourceID = sourceID;
            }

            public Immutable(TimeUnit timeUnit, long timestamp)
            {
                this("", timeUnit, timestamp);
            }

            /**
             * The source ID is set before the time values.
             */
            public Immutable(String sourceID, TimeUnit timeUnit, long timestamp)
            {
                _sourceID = sourceID;
                _timestamp.update(timeUnit, timestamp);
            }

            @Override
            public final String getSourceID()
            {
                return _sourceID;
            }

            @Override
            public final TimeUnit getTimeUnit()
            {
                return _timestamp.getTimeUnit();
            }

            @Override
            public final long getTimestamp()
            {
                return _timestamp.getTimestamp();
            }
        }

        /*******************************************************************************************
         *
         * CLASS: MutableTimestamp
         *
         ******************************************************************************************/
        class MutableTimestamp extends Immutable implements Metadata
        {
            public MutableTimestamp()
            {
            }

            public MutableTimestamp(String sourceID)
            {
                // Delegates with a null unit and timestamp -1 when no time is given.
                this(sourceID, null, -1);
            }

            public MutableTimestamp(TimeUnit timeUnit, long timestamp)
            {
                this("", timeUnit, timestamp);
            }

            public MutableTimestamp(String sourceID, TimeUnit timeUnit, long timestamp)
            {
                super(sourceID, timeUnit, timestamp);
            }

            /**
             * Writes through to the shared Time.VO.Timestamp; update sets unit and value in one
             * call.
             */
            public final void setTimestamp(long timestamp)
            {
                _timestamp.setTimestamp(timestamp);
            }

            public final void setTimeUnit(TimeUnit timeUnit)
            {
                _timestamp.setTimeUnit(timeUnit);
            }

            public final void update(TimeUnit timeUnit, long timestamp)
            {
                _timestamp.update(timeUnit, timestamp);
            }
        }

        /*******************************************************************************************
         *
         * CLASS: Mutable
         *
         ******************************************************************************************/
        class Mutable extends MutableTimestamp implements Metadata
        {
            public Mutable()
            {
            }

            /**
             * The no-argument superclass constructors run first, so the source ID starts as an
             * empty string before it is set here.
             */
            public Mutable(String sourceID, TimeUnit timeUnit, long timestamp)
            {
                setSourceID(sourceID);
                update(timeUnit, timestamp);
            }

            /**
             * Of the metadata classes here, only this one can change the source ID after
             * construction; Packet.Immutable always holds one, since its _metadata is of this
             * type.
             */
            public final void setSourceID(String sourceID)
            {
                _sourceID = sourceID;
            }
        }
    }
}
