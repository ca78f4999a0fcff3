// Stand-in for the capture agent host's event sent before a lecture template is deleted.
package com.obmevan.agents.configuration_module.model.vos.events.internal;

import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Synchronous;
import com.google.common.base.Optional;

/**
 * Any observer may veto the deletion, giving its reason.
 */
@Internal
@Synchronous
public class DeleteLectureTemplateRequestEvent extends Event {

	private final TemplateGraph _template;

	private volatile String _vetoReason;

	public DeleteLectureTemplateRequestEvent(TemplateGraph $template) {
		_template = $template;
	}

	public TemplateGraph getTemplate() {
		return _template;
	}

	public void veto(String $reason) {
		_vetoReason = $reason;
	}

	public Optional<String> getVetoReason() {
		return Optional.fromNullable(_vetoReason);
	}
}
