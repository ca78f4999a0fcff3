/*
 * Holds frames in an ArrayList, counts them in a separate _size field, and reports changes to an
 * optional FrameBufferHandler. Frames are always read from the head of the list. The FIFO flag
 * matters only once a positive limit is reached: a FIFO buffer admits the new frame by dropping
 * the oldest, and a non-FIFO buffer rejects it. add, read and clear are synchronized on the
 * instance, while close, register, the setters and the getters are not. Closing stops further adds
 * but still lets read drain what is held.
 */
package com.obmevan.cattura_media_commons.vos.media;

import java.util.ArrayList;

@Deprecated
public final class FrameBuffer<DATA>
{
    /**
     * Frames in arrival order; index 0 is the oldest and is the one read removes.
     */
    private final ArrayList<DATA>   _frameBuffer    = new ArrayList<>();

    private final String            _id;

    /**
     * Tracked count of held frames, kept in step with the list by add, read and clear rather than
     * taken from the list each time.
     */
    private int                     _size           = 0;

    /**
     * Lets read return null without touching the list; recomputed from _size on each read.
     */
    private boolean                 _isEmpty        = true;
    private boolean                 _isClosed       = false;

    private FrameBufferHandler      _frameBufferHandler;

    private boolean                 _hasHandler     = false;

    /**
     * -1 by default; setBufferLimit treats any value of zero or below as no limit and caches that
     * test in _hasBufferLimit.
     */
    private int                     _bufferLimit    = -1;

    private boolean                 _hasBufferLimit = false;
    private boolean                 _isFIFO         = false;

    /**
     * Unbounded buffer with the FIFO flag set; with no limit the flag has no effect on add.
     */
    public FrameBuffer()
    {
        this(true);
    }

    public FrameBuffer(boolean isFIFO)
    {
        this("", isFIFO, null);
    }

    public FrameBuffer(boolean isFIFO, FrameBufferHandler frameBufferHandler)
    {
        this("", isFIFO, frameBufferHandler);
    }

    public FrameBuffer(String id, boolean isFIFO)
    {
        this(id, isFIFO, -1, null);
    }

    public FrameBuffer(String id, boolean isFIFO, FrameBufferHandler frameBufferHandler)
    {
        this(id, isFIFO, -1, frameBufferHandler);
    }

    /**
     * Constructors taking only a limit turn FIFO off, so a full buffer rejects new frames until
     * one is read.
     */
    public FrameBuffer(int bufferLimit)
    {
        this("", bufferLimit, null);
    }

    public FrameBuffer(int bufferLimit, FrameBufferHandler frameBufferHandler)
    {
        this("", bufferLimit, frameBufferHandler);
    }

    public FrameBuffer(String id, int bufferLimit)
    {
        this(id, false, bufferLimit, null);
    }

    public FrameBuffer(String id, int bufferLimit, FrameBufferHandler frameBufferHandler)
    {
        this(id, false, bufferLimit, frameBufferHandler);
    }

    /**
     * Every other constructor ends here, directly or through another; an empty ID is used when
     * none is given.
     */
    public FrameBuffer(String id, boolean isFIFO, int bufferLimit, FrameBufferHandler frameBufferHandler)
    {
        _id = id;
        isFIFO(isFIFO);
        setBufferLimit(bufferLimit);
        register(frameBufferHandler);
    }

    /**
     * Returns true when the frame was stored. With limit 3 holding [a,b,c], in FIFO mode adding d
     * gives [a,b,c,d], then removing index 0 leaves [b,c,d] with _size still 3 and returns true.
     * In non-FIFO mode the list stays [a,b,c] and false is returned.
     */
    public synchronized boolean add(DATA frame)
    {
        if (_isClosed)
        {
            return false;
        }

        // Without a positive limit this branch is skipped and the buffer grows without bound.
        if (_hasBufferLimit && _size >= _bufferLimit)
        {
            _isEmpty = false;

            if (_isFIFO && _frameBuffer.add(frame))
            {
                _frameBuffer.remove(0);
            }

            // Both callbacks run whether or not the frame was kept, and both report the unchanged
            // size, which is at least the limit.
            if (_hasHandler)
            {
                _frameBufferHandler.onAdd(_id, _size);
                _frameBufferHandler.onFull(_id, _size);
            }

            return _isFIFO;
        }

        // ArrayList.add always returns true, so this path stores the frame and counts it.
        if (_frameBuffer.add(frame))
        {
            ++_size;
            _isEmpty = false;

            if (_hasHandler)
            {
                _frameBufferHandler.onAdd(_id, _size);
            }

            return true;
        }

        return false;
    }

    /**
     * Takes the oldest frame whatever the FIFO flag is, or returns null once _isEmpty is set.
     */
    public synchronized DATA read()
    {
        if (_isEmpty)
        {
            return null;
        }

        // The count and flag are updated, and onEmpty fired, before the frame is removed, so the
        // handler sees the buffer as empty while the last frame is still in the list.
        --_size;

        _isEmpty = _size <= 0;

        if (_isEmpty && _hasHandler)
        {
            _frameBufferHandler.onEmpty(_id);
        }

        return _frameBuffer.remove(0);
    }

    /**
     * Passing null removes the handler, the same as unregister.
     */
    public void register(FrameBufferHandler frameBufferHandler)
    {
        _frameBufferHandler = frameBufferHandler;
        _hasHandler = _frameBufferHandler != null;
    }

    public void unregister()
    {
        _frameBufferHandler = null;
        _hasHandler = false;
    }

    /**
     * Only add checks this flag; read, clear and the setters still work, and no method resets it.
     */
    public void close()
    {
        _isClosed = true;
    }

    /**
     * Also drops the handler, so a caller that clears and keeps using the buffer must register
     * again to get callbacks. Does not reopen a closed buffer.
     */
    public synchronized void clear()
    {
        unregister();
        _frameBuffer.clear();

        _size = 0;
        _isEmpty = true;
    }

    /**
     * Lowering the limit below the current size keeps the existing frames; add then treats the
     * buffer as full until reads bring _size below the limit.
     */
    public void setBufferLimit(int bufferLimit)
    {
        _bufferLimit = bufferLimit;
        _hasBufferLimit = _bufferLimit > 0;
    }

    public void isFIFO(boolean isFIFO)
    {
        _isFIFO = isFIFO;
    }

    public boolean hasBufferLimit()
    {
        return _hasBufferLimit;
    }

    public int bufferLimit()
    {
        return _bufferLimit;
    }

    public boolean isFIFO()
    {
        return _isFIFO;
    }

    public boolean isEmpty()
    {
        return _isEmpty;
    }

    public String getID()
    {
        return _id;
    }

    public int size()
    {
        return _size;
    }

    /***********************************************************************************************
     *
     * FUNCTION: Helper Tools
     *
     **********************************************************************************************/

    private void determineFrameBufferSize()
    {
        // Resets the tracked count and empty flag from the list's actual size.
        setFrameBufferSize(_frameBuffer.size());
    }

    private void setFrameBufferSize(int size)
    {
        setFrameBufferSize(size, size == 0); // it's empty when the size is 0
    }

    /***********************************************************************************************
     *
     * FUNCTION: Setter Tools
     *
     **********************************************************************************************/

    private void setFrameBufferSize(int size, boolean isEmpty)
    {
        _size = size;
        _isEmpty = isEmpty;
    }

    /***********************************************************************************************
     *
     * INTERFACE: FrameReader
     *
     **********************************************************************************************/
    private interface FrameReader<DATA>
    {
        boolean add(DATA frame);

        DATA read();

        /**
         * Stores nothing: add always returns false and read always returns null.
         */
        final class DoNothing<DATA> implements FrameReader<DATA>
        {
            @Override
            public boolean add(DATA frame)
            {
                return false;
            }

            @Override
            public DATA read()
            {
                return null;
            }
        }
    }

    /***********************************************************************************************
     *
     * INTERFACE: FrameBufferHandler
     *
     **********************************************************************************************/
    public interface FrameBufferHandler
    {
        /**
         * Called after a frame is counted, with the new size; on a full buffer it is called with
         * the unchanged size.
         */
        void onAdd(String id, int bufferSize);

        /**
         * Called on every add attempt made while the buffer is at or over its limit, right after
         * onAdd.
         */
        void onFull(String id, int bufferSize);

        /**
         * Called from read when it takes the last counted frame.
         */
        void onEmpty(String id);
    }
}
