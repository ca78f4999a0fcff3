package com.obmevan.cattura_commons.interfaces;

/**
 * Narrows AutoCloseable.close to throw no checked exception, so try-with-resources needs no catch.
 */
public interface IClosable extends AutoCloseable {
	
	/**
	 * Tries to close the object.
	 */
	public void close();
	
}
