/*
 * Defines a frame that joins the size-and-layer contract with a precalculated rectangle, and
 * supplies one final implementation, LayerFrame. LayerFrame keeps no geometry of its own: every
 * position, size and derived-value call is forwarded to one owned PrecalculatedRectangle. The
 * layer index lives in a separate Layer object, so moving or resizing a frame and changing its
 * layer are independent operations.
 */
package com.obmevan.cattura_media_commons.interfaces;

import com.obmevan.cattura_commons.interfaces.ILayerable;
import com.obmevan.cattura_commons.interfaces.ISizeLayerable;
import com.obmevan.cattura_commons.vos.numbers.PrecalculatedRectange;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Implementers must provide both the size/layer methods and the rectangle accessors; LayerFrame
 * below covers all of them by delegation.
 */
public interface ILayerFrame extends ISizeLayerable, PrecalculatedRectange
{
    public static final class LayerFrame implements ILayerFrame
    {
        /**
         * Sole holder of position and size, created once in the constructor and never replaced, so
         * every getter reads what the last setter wrote.
         */
        private final PrecalculatedRectange.PrecalculatedRectangle _rectangle;
        /**
         * Every new frame starts at layer 0, regardless of the coordinates passed to the
         * constructor, until setLayerIndex changes it.
         */
        private final ILayerable.Layer _layer = new ILayerable.Layer(0);

        public LayerFrame(int $width, int $height)
        {
            // Anchors the frame at the origin, so LayerFrame(640, 480) is the same as
            // LayerFrame(0, 0, 640, 480).
            this(0, 0, $width, $height);
        }

        public LayerFrame(int $x, int $y, int $width, int $height)
        {
            _rectangle = new PrecalculatedRectange.PrecalculatedRectangle($x, $y, $width, $height);
        }

        public boolean setX(int $x)
        {
            // The boolean is whatever the rectangle's setter reports; this class adds no checks or
            // side effects of its own.
            return _rectangle.setX($x);
        }

        public boolean setY(int $y)
        {
            return _rectangle.setY($y);
        }

        public final boolean updatePosition(int $x, int $y)
        {
            // Changes both coordinates through one delegated call rather than separate setX and
            // setY calls.
            return _rectangle.updatePosition($x, $y);
        }

        public final boolean setWidth(int $width)
        {
            return _rectangle.setWidth($width);
        }

        public final boolean setHeight(int $height)
        {
            return _rectangle.setHeight($height);
        }

        public final boolean updateDimensions(int $width, int $height)
        {
            // Width and height go to the rectangle together; the layer index is left as it was.
            return _rectangle.updateDimensions($width, $height);
        }

        public final void setLayerIndex(int $layerIndex)
        {
            // Only the layer changes; position, size and all values derived from them stay
            // untouched.
            _layer.setLayerIndex($layerIndex);
        }

        public final int getWidth()
        {
            return _rectangle.getWidth();
        }

        public final double getWidthD2()
        {
            // This and the other derived getters return the rectangle's values unchanged, so they
            // always match its current size or position.
            return _rectangle.getWidthD2();
        }

        public final int getWidthD2AsInt()
        {
            return _rectangle.getWidthD2AsInt();
        }

        public final int getHeight()
        {
            return _rectangle.getHeight();
        }

        public final double getHeightD2()
        {
            return _rectangle.getHeightD2();
        }

        public final int getHeightD2AsInt()
        {
            return _rectangle.getHeightD2AsInt();
        }

        public final int getWidthXHeight()
        {
            return _rectangle.getWidthXHeight();
        }

        public final double getWidthXHeightD2()
        {
            return _rectangle.getWidthXHeightD2();
        }

        public final int getWidthXHeightD2AsInt()
        {
            return _rectangle.getWidthXHeightD2AsInt();
        }

        public double getWidthXHeightD4()
        {
            return _rectangle.getWidthXHeightD4();
        }

        public int getWidthXHeightD4AsInt()
        {
            return _rectangle.getWidthXHeightD4AsInt();
        }

        public double getWidthXHeightM5D4()
        {
            return _rectangle.getWidthXHeightM5D4();
        }

        public int getWidthXHeightM5D4AsInt()
        {
            return _rectangle.getWidthXHeightM5D4AsInt();
        }

        public final int getX()
        {
            return _rectangle.getX();
        }

        public final double getXD2()
        {
            return _rectangle.getXD2();
        }

        public final int getXD2AsInt()
        {
            return _rectangle.getXD2AsInt();
        }

        public final int getY()
        {
            return _rectangle.getY();
        }

        public final double getYD2()
        {
            return _rectangle.getYD2();
        }

        public final int getYD2AsInt()
        {
            return _rectangle.getYD2AsInt();
        }

        public final Point getLocation()
        {
            return _rectangle.getLocation();
        }

        public final Dimension getDimensions()
        {
            return _rectangle.getDimensions();
        }

        public final int getLayerIndex()
        {
            // Read from the separate Layer object, so no call to the geometry setters ever alters
            // it.
            return _layer.getLayerIndex();
        }
    }
}
