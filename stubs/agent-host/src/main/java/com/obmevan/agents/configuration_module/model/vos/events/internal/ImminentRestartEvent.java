// Stand-in for the capture agent host's event sent before it restarts.
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Synchronous;

/**
 * Any observer may postpone the restart.
 */
@Internal
@Synchronous
public class ImminentRestartEvent extends Event {

	private volatile boolean _postponed = false;

	public void postpone() {
		_postponed = true;
	}

	public boolean isPostponed() {
		return _postponed;
	}
}
