// Stand-in for the capture agent host's marker of internal events.
package com.obmevan.agents.configuration_module.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An event for the host and its plug-ins; userInterfaceEvent tells whether user interfaces get it too.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Internal {
	boolean userInterfaceEvent() default false;
}
