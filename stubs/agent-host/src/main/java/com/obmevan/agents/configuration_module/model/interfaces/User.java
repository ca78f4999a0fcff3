// Stand-in for the capture agent host's user contract.
package com.obmevan.agents.configuration_module.model.interfaces;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

public interface User {

	boolean can(String permission);

	/**
	 * A named set of permissions; roles are registered by key.
	 */
	public static class Role {

		private static final Map<String, Role> ROLES = Maps.newConcurrentMap();

		private final String _name;

		private final Set<String> _permissions;

		public Role(String $name, String... $permissions) {
			_name = $name;
			_permissions = ImmutableSet.copyOf($permissions);
		}

		public static void add(String $key, Role $role) {
			ROLES.put($key, $role);
		}
	}
}
