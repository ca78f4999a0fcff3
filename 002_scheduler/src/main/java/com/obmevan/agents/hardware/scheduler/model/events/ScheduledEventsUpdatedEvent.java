/*
 * Signals that scheduled events with their tasks were updated. It passes the collection to the
 * shared base and adds Lombok toString and equals that include the base's fields.
 */
package com.obmevan.agents.hardware.scheduler.model.events;

import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.scheduler.model.vos.EventWithTask;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@Internal(userInterfaceEvent = true)
@ToString
@EqualsAndHashCode(callSuper = true)
public class ScheduledEventsUpdatedEvent extends ScheduledEventsEvent {
    public ScheduledEventsUpdatedEvent(Collection<EventWithTask> events) {
        super(events);
    }
}
