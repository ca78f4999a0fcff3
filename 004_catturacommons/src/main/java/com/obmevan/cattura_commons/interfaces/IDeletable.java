package com.obmevan.cattura_commons.interfaces;

/**
 * A contract only; each implementer decides what deletion means.
 */
public interface IDeletable {
	
	/**
	 * Tries to delete the object.
	 */
	public void delete();
	
}
