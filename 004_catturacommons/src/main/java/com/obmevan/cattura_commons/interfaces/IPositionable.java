package com.obmevan.cattura_commons.interfaces;

import java.awt.Point;

/**
 * Exposes position both as separate ints and as a Point, which callers should treat as a copy.
 */
public interface IPositionable {
	
	public boolean updatePosition(int $xPosition, int $yPosition);
	
	public boolean setX(int $xPosition);
	
	public boolean setY(int $yPosition);
	
	public int getX();
	
	public int getY();
	
	/**
	 * Note: This method should return a clone of the internal {@link Point} field to prevent any external modifications and changes.
	 * 
	 * @return internal X and Y values contained within a {@link Point}
	 */
	public Point getLocation();
	
}
