package com.obmevan.cattura_commons.interfaces;

/**
 * A contract only; each implementer decides what clearing covers.
 */
public interface IClearable {
	
	/**
	 * Tries to clear the contents of the object.
	 */
	public void clear();
	
}
