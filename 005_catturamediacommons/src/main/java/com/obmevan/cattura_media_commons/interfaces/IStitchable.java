/*
 * Exposes a layer number, a size and a position for one item.
 */
package com.obmevan.cattura_media_commons.interfaces;

import java.awt.Dimension;
import java.awt.Point;

public interface IStitchable
{
    public int getLayer();
    public Dimension getSize();
    public Point getPosition();
}
