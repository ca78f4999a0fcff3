// Stand-in for the capture agent host's capture template proxy.
package com.obmevan.agents.configuration_module.model.proxies.capture;

import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * The lecture templates known to the host.
 */
public class CaptureTemplateProxy extends Proxy {

	public static final String NAME = CaptureTemplateProxy.class.getSimpleName();

	private final List<TemplateGraph> _templates = Lists.newCopyOnWriteArrayList();

	public CaptureTemplateProxy() {
		super(NAME);
	}

	public void add(TemplateGraph $template) {
		_templates.add($template);
	}

	/**
	 * @param $idOrName a template's ID or title; may be null
	 */
	public Optional<TemplateGraph> findTemplate(String $idOrName) {
		if ($idOrName != null) {
			for (TemplateGraph template : _templates) {
				if ($idOrName.equals(template.getID()) || $idOrName.equals(template.getTitle())) {
					return Optional.of(template);
				}
			}
		}
		return Optional.absent();
	}
}
