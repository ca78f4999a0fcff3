/*
 * Base for notifications carrying a set of scheduled events with their tasks, typed as an internal
 * other event with a null second argument. Each assignment copies the input into an immutable set,
 * so duplicates collapse and later changes to the caller's collection are not seen.
 */
package com.obmevan.agents.hardware.scheduler.model.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.EventType;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.scheduler.model.vos.EventWithTask;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

@Internal(userInterfaceEvent = true)
public abstract class ScheduledEventsEvent extends Event {
    /**
     * This empty default is always replaced by the constructor.
     */
    private Set<EventWithTask> _events = Collections.emptySet();

    protected ScheduledEventsEvent(Collection<EventWithTask> events) {
        super(EventType.OTHER_INTERNAL, null);
        // ImmutableSet.copyOf throws on a null collection or null elements.
        this._events = ImmutableSet.copyOf(events);
    }

    public void setEvents(Collection<EventWithTask> events) {
        this._events = ImmutableSet.copyOf(events);
    }

    public Set<EventWithTask> getEvents() {
        return this._events;
    }

    /**
     * Exposes the same immutable set under the single key "events".
     */
    public Map<String, Object> getData() {
        return ImmutableMap.of("events", this._events);
    }
}
