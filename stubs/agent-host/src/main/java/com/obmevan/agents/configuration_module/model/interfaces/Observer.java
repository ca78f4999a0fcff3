// Stand-in for the capture agent host's event observer contract.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Observer {

	/**
	 * Marks a method, taking no argument or the event, that the host calls for each emitted event of the given class.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public static @interface Observes {
		Class<?> event();
	}
}
