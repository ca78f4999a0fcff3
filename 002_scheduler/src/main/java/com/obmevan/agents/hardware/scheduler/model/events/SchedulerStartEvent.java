/*
 * Synchronous internal event that gives listeners the capture scheduler and a map of sources to
 * which they can add.
 */
package com.obmevan.agents.hardware.scheduler.model.events;

import com.obmevan.agents.configuration_module.model.vos.events.Event;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Internal;
import com.obmevan.agents.configuration_module.model.vos.events.annotations.Synchronous;
import com.obmevan.agents.hardware.scheduler.model.CaptureScheduler;
import com.obmevan.scheduler.model.abstracts.EventSource;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Carries the capture scheduler and the event sources registered with it, keyed by source name.
 */
@Internal
@Synchronous
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class SchedulerStartEvent extends Event {
    private final CaptureScheduler _scheduler;
    /**
     * This map is stored as given and changed in place by registerEventSource, so callers must
     * supply a mutable map.
     */
    private final Map<String, EventSource> _registeredEventSources;

    /**
     * Sources are keyed by getSourceName(); registering a second source with the same name
     * replaces the first.
     */
    public void registerEventSource(EventSource eventSource) {
        this._registeredEventSources.put(eventSource.getSourceName(), eventSource);
    }
}
