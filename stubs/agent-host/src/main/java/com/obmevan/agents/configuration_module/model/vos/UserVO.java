// Stand-in for the capture agent host's user record.
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class UserVO implements User {

	/**
	 * The host itself: allowed everything.
	 */
	public static final UserVO SYSTEM = new UserVO(0) {
		@Override
		public boolean can(String $permission) {
			return true;
		}
	};

	private final long _id;

	private final Set<String> _permissions;

	public UserVO(long $id, String... $permissions) {
		_id = $id;
		_permissions = ImmutableSet.copyOf($permissions);
	}

	public long getId() {
		return _id;
	}

	@Override
	public boolean can(String $permission) {
		return _permissions.contains($permission);
	}
}
