// Stand-in for the capture agent host's user record.
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;

public class UserVO implements User {

	/**
	 * The host itself: allowed everything.
	 */
	public static final UserVO SYSTEM = new UserVO(0);

	private final long _id;

	private UserVO(long $id) {
		_id = $id;
	}

	public long getId() {
		return _id;
	}

	/**
	 * The host's only user is itself, so everything is allowed.
	 */
	@Override
	public boolean can(String $permission) {
		return true;
	}
}
