// Stand-in for the capture agent host's plug-in contract.
package com.obmevan.agents.configuration_module.model.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A plug-in of the host. The host creates it, fills its fields marked with the Inject annotations and then calls its
 * method marked {@link On.Load}.
 */
public interface Plugin extends net.xeoh.plugins.base.Plugin {

	public static interface Inject {

		/**
		 * Receives the plug-in's PluginInfo.Configuration.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		public static @interface Info {
		}

		/**
		 * Receives the host's facade.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		public static @interface Facade {
		}

		/**
		 * Receives the plug-in's settings.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.FIELD)
		public static @interface Settings {
		}
	}

	public static interface On {

		/**
		 * Called once the fields are injected.
		 */
		@Retention(RetentionPolicy.RUNTIME)
		@Target(ElementType.METHOD)
		public static @interface Load {
		}
	}
}
