package com.obmevan.cattura_commons.interfaces;

import java.awt.Dimension;

/**
 * Exposes size both as separate ints and as a Dimension, which callers should treat as a copy.
 */
public interface ISizeable {
	
	public boolean updateDimensions(int $width, int $height);
	
	public boolean setWidth(int $width);
	
	public boolean setHeight(int $height);
	
	public int getWidth();
	
	public int getHeight();
	
	/**
	 * Note: This method should return a clone of the internal {@link Dimension} field to prevent any external modifications and changes.
	 * 
	 * @return internal width and height values contained within a {@link Dimension}
	 */
	public Dimension getDimensions();
	
}
