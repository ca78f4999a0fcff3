// Stand-in for the capture agent host's event types.
package com.obmevan.agents.configuration_module.model.vos.events;

public enum EventType {
	OTHER_INTERNAL
}
