/*
 * Signals that scheduled events were deleted. Unlike the created and updated variants, it declares
 * no Lombok equals or toString, so it inherits those of its superclasses.
 */
package com.obmevan.agents.hardware.scheduler.model.events;

import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.scheduler.model.vos.EventWithTask;

import java.util.Collection;

@Internal(userInterfaceEvent = true)
public class ScheduledEventsDeletedEvent extends ScheduledEventsEvent {
    public ScheduledEventsDeletedEvent(Collection<EventWithTask> events) {
        super(events);
    }
}
