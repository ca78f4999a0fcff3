// Stand-in for the capture agent host's request sent to commands.
package com.obmevan.agents.configuration_module.model.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.google.common.base.Optional;

/**
 * A user's request with its parameters; the command handling it answers with respond or fail, which the sender then
 * reads.
 */
public class Request {

	private final User _user;

	private final Parameters _parameters;

	private volatile Object _response;

	private volatile Throwable _failure;

	private volatile boolean _responded = false;

	public Request(User $user, Parameters $parameters) {
		_user = $user;
		_parameters = $parameters;
	}

	public User getUser() {
		return _user;
	}

	public Parameters getParameters() {
		return _parameters;
	}

	public void respond(Object $response) {
		_response = $response;
		_responded = true;
	}

	public void fail(Throwable $failure) {
		_failure = $failure;
	}

	public boolean isResponded() {
		return _responded;
	}

	public Object getResponse() {
		return _response;
	}

	public Optional<Throwable> getFailure() {
		return Optional.fromNullable(_failure);
	}
}
