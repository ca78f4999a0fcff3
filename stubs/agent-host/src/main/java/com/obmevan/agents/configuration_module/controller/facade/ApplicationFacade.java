// Stand-in for the capture agent host's PureMVC facade.
package com.obmevan.agents.configuration_module.controller.facade;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * The host's facade; commands and proxies reach it through their multiton key.
 */
public class ApplicationFacade extends Facade {

	protected ApplicationFacade(String $key) {
		super($key);
	}

	public static synchronized ApplicationFacade getInstance(String $key) {
		if (!hasCore($key)) {
			return new ApplicationFacade($key);
		}
		return (ApplicationFacade) Facade.getInstance($key);
	}
}
