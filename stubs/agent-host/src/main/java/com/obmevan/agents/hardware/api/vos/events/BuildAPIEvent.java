// Stand-in for the capture agent host's event asking plug-ins to add their HTTP API.
package com.obmevan.agents.hardware.api.vos.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Synchronous;
import com.obmevan.agents.hardware.api.vos.APIBuilder;

@Internal
@Synchronous
public class BuildAPIEvent extends Event {

	private final APIBuilder _builder;

	public BuildAPIEvent(APIBuilder $builder) {
		_builder = $builder;
	}

	public APIBuilder getBuilder() {
		return _builder;
	}
}
