// Stand-in for the capture agent host's event sent once every plug-in is loaded.
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;

@Internal
public class ConfiguratorPluginsFoundEvent extends Event {
}
