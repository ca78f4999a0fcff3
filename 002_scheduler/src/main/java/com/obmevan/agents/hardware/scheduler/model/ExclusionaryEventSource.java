/*
 * Filters events through a mutable set of exclusion predicates before handing them to a wrapped
 * event source, and forwards reads, configuration and unscheduling unchanged. Adding an exclusion
 * first unschedules every current event it matches, then records it so later schedule calls drop
 * matching events. Removing an exclusion only affects later scheduling. The class is also a
 * Predicate that accepts an event when no exclusion matches it.
 */
package com.obmevan.agents.hardware.scheduler.model;

import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Wraps an {@code EventSource}, dropping events matched by any exclusion
 * when scheduling; adding an exclusion unschedules the events it matches.
 *
 * @param <P> the type of {@link Predicate}
 */
@SuppressWarnings("unchecked")
public class ExclusionaryEventSource<P extends Predicate<Event>> extends EventSource implements Predicate<Event> {

    private final EventSource _delegate;
    private final Set<P> _exclusions;

    public ExclusionaryEventSource(EventSource delegate) {
        _exclusions = Sets.newHashSet();
        _delegate = delegate;
    }

    /**
     * Returns a snapshot, so callers cannot change the live set through it.
     */
    public Set<P> getExclusions() {
        return ImmutableSet.copyOf(_exclusions);
    }

    /**
     * Matching events are unscheduled before the filter is stored; the match runs over all events
     * the delegate currently returns.
     */
    public void addExclusion(P filter) {
        unscheduleExcludedEvents(filter);
        _exclusions.add(filter);
    }

    public void removeExclusion(P filter) {
        _exclusions.remove(filter);
    }

    @Override
    public boolean canWriteEvents() {
        return _delegate.canWriteEvents();
    }

    @Override
    public List<Event> getEvents() {
        return _delegate.getEvents();
    }

    @Override
    public List<Event> getEvents(Date start, Date end) {
        return _delegate.getEvents(start, end);
    }

    @Override
    public boolean configure(Map<String, Object> attributes) {
        return _delegate.configure(attributes);
    }

    @Override
    public Map<String, Class> getOptions() {
        return _delegate.getOptions();
    }

    @Override
    public String getSourceName() {
        return _delegate.getSourceName();
    }

    @Override
    public List<Event> schedule(final Event... events) {
        return schedule(Arrays.asList(events));
    }

    @Override
    public List<Event> schedule(final Iterable<Event> events) {
        // The input is copied once, so an Iterable that can only be read once is read just once.
        // Events that any exclusion matches are dropped without notice, and the result is whatever
        // the delegate returns for the rest.
        return _delegate.schedule(ImmutableList.copyOf(events).stream()
                .filter(this::canScheduleEvent)
                .collect(Collectors.toList()));
    }

    @Override
    public final boolean test(Event event) {
        return canScheduleEvent(event);
    }

    /**
     * With an empty exclusion set, every event is accepted.
     */
    public boolean canScheduleEvent(final Event event) {
        for (Predicate exclusion : _exclusions) {
            if (exclusion.test(event)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unscheduling is not filtered, so excluded events can still be removed.
     */
    @Override
    public void unschedule(Event... events) {
        _delegate.unschedule(events);
    }

    @Override
    public void unschedule(Iterable<Event> events) {
        _delegate.unschedule(events);
    }

    protected void unscheduleExcludedEvents(P filter) {
        unschedule(getEventsForExclusion(filter));
    }

    protected List<Event> getEventsForExclusion(P filter) {
        return getEvents().stream()
                .filter(filter)
                .collect(Collectors.toList());
    }

}
