/*
 * Sets minimum and maximum width and height in one call, each readable on its own.
 */
package com.obmevan.cattura_commons.interfaces;

public interface ISizeBoundable {
	
	public boolean updateBoundaryDimensions(int $minWidth, int $minHeight, int $maxWidth, int $maxHeight);
	
	public int getMinBoundaryWidth();
	
	public int getMinBoundaryHeight();
	
	public int getMaxBoundaryWidth();
	
	public int getMaxBoundaryHeight();
	
}
