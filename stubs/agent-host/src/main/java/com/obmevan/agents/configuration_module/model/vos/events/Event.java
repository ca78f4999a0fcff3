// Stand-in for the capture agent host's event (emitted with EMIT_EVENT to the plug-ins' observers).
package com.obmevan.agents.configuration_module.model.vos.events;

import java.util.Collections;
import java.util.Map;

public class Event {

	private final Map<String, Object> _data;

	public Event() {
		this(EventType.OTHER_INTERNAL, null);
	}

	public Event(EventType $type, Map<String, Object> $data) {
		_data = $data;
	}

	public Map<String, Object> getData() {
		return _data != null ? _data : Collections.<String, Object>emptyMap();
	}
}
