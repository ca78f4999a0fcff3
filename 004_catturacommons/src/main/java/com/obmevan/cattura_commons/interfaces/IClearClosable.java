/*
 * Joins the clear and close contracts so one type can offer both.
 */
package com.obmevan.cattura_commons.interfaces;

public interface IClearClosable extends IClearable, IClosable {
	
}
