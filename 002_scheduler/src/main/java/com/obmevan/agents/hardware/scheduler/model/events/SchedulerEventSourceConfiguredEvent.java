/*
 * Internal event pairing an event source with its configuration map. Lombok generates a
 * constructor taking both in field order, plus getters, and equality that ignores superclass
 * fields.
 */
package com.obmevan.agents.hardware.scheduler.model.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.scheduler.model.abstracts.EventSource;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Internal
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class SchedulerEventSourceConfiguredEvent extends Event {
    private final EventSource _eventSource;
    private final Map<String, Object> _configuration;
}
