/*
 * Throttles logging by count: each record increments _count, and only when it equals N is the
 * record forwarded and the count reset, so N = 100 forwards the 100th, 200th and later records.
 * With N of zero or below, nothing is forwarded.
 */
package com.obmevan.capture.blackmagic;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger that only passes on every N-th message to the wrapped logger
 */
public class LogEvery extends Logger {

	private final Logger _logger;

	private final int _number;
	private int _count;

	public LogEvery(Logger logger, int n) {
		super(logger.getName(), logger.getResourceBundleName());
		_logger = logger;
		_number = n;
	}

	@Override
	public void log(LogRecord lr) {
		if (incWillLog()) {
			_logger.log(lr);
			_count = 0;
		}
	}

	public final boolean willLog() {
		return _number == _count;
	}

	public final boolean incWillLog() {
		_count++;
		return willLog();
	}
}
