package com.obmevan.agents.hardware.scheduler.model.vos;

/**
 * Where a scheduled capture stands: still ahead, capturing now, or over with success or failure.
 */
public enum EventStatus {
	FUTURE,
	CAPTURING,
	SUCCEEDED,
	FAILED
}
