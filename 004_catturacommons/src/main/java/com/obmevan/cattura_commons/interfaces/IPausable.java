/*
 * Lets processing be paused and resumed, with each call reporting a boolean result.
 */
package com.obmevan.cattura_commons.interfaces;

public interface IPausable {

	public boolean pauseProcessing();
	
	public boolean resumeProcessing();
	
}
