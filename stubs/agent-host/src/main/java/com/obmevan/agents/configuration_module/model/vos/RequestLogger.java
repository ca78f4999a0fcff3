// Stand-in for the capture agent host's request logging.
package com.obmevan.agents.configuration_module.model.vos;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.puremvc.java.multicore.interfaces.INotification;

/**
 * Logs how a command handles one notification.
 */
public class RequestLogger {

	private final Logger _logger;

	private final String _name;

	public RequestLogger(Logger $logger, INotification $notification) {
		_logger = $logger;
		_name = $notification.getName();
	}

	public void logAction() {
		_logger.log(Level.FINE, "{0} requested", _name);
	}

	public void logSuccess() {
		_logger.log(Level.FINE, "{0} succeeded", _name);
	}

	public void logFailure() {
		_logger.log(Level.WARNING, "{0} failed", _name);
	}

	public void logFailure(String $message) {
		_logger.log(Level.WARNING, "{0} failed: {1}", new Object[] { _name, $message });
	}

	public void logPermission(String $permission) {
		_logger.log(Level.WARNING, "{0} refused: the user lacks permission [{1}]", new Object[] { _name, $permission });
	}
}
