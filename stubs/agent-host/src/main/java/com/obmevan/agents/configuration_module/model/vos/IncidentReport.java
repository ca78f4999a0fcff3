// Stand-in for the capture agent host's incident report.
package com.obmevan.agents.configuration_module.model.vos;

/**
 * A problem reported to the host (HANDLE_EXCEPTION) without an exception.
 */
public class IncidentReport {

	private final String _message;

	public IncidentReport(String $message) {
		_message = $message;
	}

	@Override
	public String toString() {
		return "IncidentReport(" + _message + ")";
	}
}
