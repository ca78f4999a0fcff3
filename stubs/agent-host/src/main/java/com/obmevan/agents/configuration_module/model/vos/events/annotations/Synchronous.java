// Stand-in for the capture agent host's marker of events delivered synchronously.
package com.obmevan.agents.configuration_module.model.vos.events.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An event whose observers all run before its emitter goes on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Synchronous {
}
