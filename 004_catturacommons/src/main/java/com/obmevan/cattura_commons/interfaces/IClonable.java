package com.obmevan.cattura_commons.interfaces;

/**
 * DATA is the type that both clone methods return.
 */
public interface IClonable<DATA> {
	
	/**
	 * @return a shallow clone of the current object
	 */
	public DATA getShallowClone();
	
	/**
	 * @param $ignoreReferences whether or not to ignore reference objects while cloning and to just use their original references
	 * @return a deep clone of the current object
	 */
	public DATA getDeepClone(boolean $ignoreReferences);
	
}
