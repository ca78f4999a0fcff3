/*
 * Internal event, also flagged for the user interface, that carries an event source and a list of
 * events with their tasks. Lombok builds the two-argument constructor and the getters, and
 * equality skips superclass fields.
 */
package com.obmevan.agents.hardware.scheduler.model.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.obmevan.scheduler.model.vos.EventWithTask;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Internal(userInterfaceEvent = true)
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class SchedulerEventSourceSyncEvent extends Event {
    private final EventSource _eventSource;
    private final List<EventWithTask> _events;
}
