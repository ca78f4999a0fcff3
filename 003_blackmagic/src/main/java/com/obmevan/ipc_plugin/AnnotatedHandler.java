package com.obmevan.ipc_plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands each incoming message to the public methods of a target that carry a {@link Handles}
 * annotation with the message's name. A method's single parameter receives the message object
 * when its type accepts it (and is not plain Object), otherwise the message body.
 */
public class AnnotatedHandler {

	private static final Logger LOGGER = Logger.getLogger(AnnotatedHandler.class.getName());

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Handles {
		String value();
	}

	private final Object _target;

	private AnnotatedHandler(Object target) {
		_target = target;
	}

	public static AnnotatedHandler forTarget(Object target) {
		return new AnnotatedHandler(target);
	}

	/**
	 * Invokes every handler for $name; a failing handler is logged and the others still run.
	 * Messages nobody handles are ignored.
	 */
	public void handle(String $name, Object $message, Object $body) {
		for (Method method : _target.getClass().getMethods()) {
			Handles handles = method.getAnnotation(Handles.class);
			if (handles == null || !handles.value().equals($name)) {
				continue;
			}

			Class<?>[] types = method.getParameterTypes();
			Object[] args;
			if (types.length == 0) {
				args = new Object[0];
			} else if (types[0] != Object.class && types[0].isInstance($message)) {
				args = new Object[]{$message};
			} else {
				args = new Object[]{$body};
			}

			try {
				method.setAccessible(true);
				method.invoke(_target, args);
			} catch (InvocationTargetException exception) {
				LOGGER.log(Level.SEVERE, "Handler " + method.getName() + " failed on " + $name, exception.getCause());
			} catch (IllegalAccessException | IllegalArgumentException exception) {
				LOGGER.log(Level.SEVERE, "Cannot call handler " + method.getName() + " for " + $name, exception);
			}
		}
	}
}
