// Stand-in for the capture agent host's HTTP handler that turns a request into a PureMVC notification.
package com.obmevan.agents.hardware.api.vos;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

/**
 * Sends the notification with a {@link Request} of the method's parameters, as the given user, and answers with the
 * command's response as JSON, or with its failure.
 */
public class NotificationRequestHandler implements HttpHandler {

	private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);

	private final Facade _facade;

	private final String _note;

	private final APIBuilder.APIMethod _method;

	private final User _user;

	public NotificationRequestHandler(Facade $facade, String $note, APIBuilder.APIMethod $method, User $user) {
		_facade = $facade;
		_note = $note;
		_method = $method;
		_user = $user;
	}

	@Override
	public void handleHttpRequest(HttpRequest $request, HttpResponse $response, HttpControl $control) throws Exception {
		final Request request = new Request(_user, _method.getParameters($request));
		_facade.sendNotification(_note, request);
		if (request.getFailure().isPresent()) {
			answer($response, 400, ImmutableMap.of("error", String.valueOf(request.getFailure().get().getMessage())));
		} else if (request.isResponded()) {
			answer($response, 200, prepareReturnValue(request.getResponse()));
		} else {
			answer($response, 500, ImmutableMap.of("error", _note + " was not answered"));
		}
	}

	/**
	 * Turns the command's response into what is written as JSON; unchanged here.
	 */
	protected Object prepareReturnValue(Object $retval) {
		return $retval;
	}

	/**
	 * Writes the body as JSON; objects without properties (e.g. a task action's code) are written as {}.
	 */
	public static void answer(HttpResponse $response, int $status, Object $body) throws IOException {
		$response.status($status).header("Content-Type", "application/json").content(MAPPER.writeValueAsString($body)).end();
	}
}
