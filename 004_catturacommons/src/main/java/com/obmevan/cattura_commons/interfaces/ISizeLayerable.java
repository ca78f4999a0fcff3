/*
 * Combines size and layer handling into a single type for implementers.
 */
package com.obmevan.cattura_commons.interfaces;

public interface ISizeLayerable extends ISizeable, ILayerable {
	
}
