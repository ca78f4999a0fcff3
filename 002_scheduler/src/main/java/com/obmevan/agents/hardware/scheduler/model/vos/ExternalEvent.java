package com.obmevan.agents.hardware.scheduler.model.vos;

import com.obmevan.scheduler.model.abstracts.Event;

/**
 * An event that comes from an outside calendar source (added by other plug-ins), with a link to it there.
 */
public abstract class ExternalEvent extends Event {

	public abstract String getExternalEventURL();

	public abstract String getSourceName();
}
