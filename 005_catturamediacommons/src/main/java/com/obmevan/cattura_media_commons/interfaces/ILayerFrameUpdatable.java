package com.obmevan.cattura_media_commons.interfaces;

public interface ILayerFrameUpdatable
{
    /**
     * Any subclass should call this method to update the bounds. However,
     * the subclass must also implement an AtomicBoolean and decide when to
     * call this method based on when the frame is actually updated.
     * @return true if frame is updated; otherwise, false.
     */
    public boolean updateFrame();

    /**
     * Indicates whether the frame was actually updated.
     * @return true if the frame was actually updated; otherwise, false.
     */
    public boolean isFrameUpdated();

    /**
     * Indicates that the frame is dirty. This should always be updated when 
     * something changes in the frame or style context that requires a repaint.
     * @return true if the frame is dirty; otherwise, false.
     */
    public boolean isFrameDirty();

    /**
     * Holds both flags as plain fields that start false and change only through the boolean-taking
     * overloads; updateFrame here never updates anything and always returns false.
     */
    public static final class LayerFrameUpdater implements ILayerFrameUpdatable
    {
        private boolean _isFrameUpdated = false;
        private boolean _isFrameDirty = false;

        @Override
        public boolean updateFrame()
        {
            return false;
        }

        /**
         * Despite the getter-like name, this overload sets the flag and does nothing else.
         */
        public void isFrameUpdated(boolean $isFrameUpdated)
        {
            _isFrameUpdated = $isFrameUpdated;
        }

        public void isFrameDirty(boolean $isFrameDirty)
        {
            _isFrameDirty = $isFrameDirty;
        }

        @Override
        public boolean isFrameUpdated()
        {
            return _isFrameUpdated;
        }

        @Override
        public boolean isFrameDirty()
        {
            return _isFrameDirty;
        }
    }
}
