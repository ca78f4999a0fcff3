/*
 * Merges several event sources: reads join the results of every delegate in the order they were
 * added, while writes go only to the first delegate that reports it can write.
 */
package com.obmevan.agents.hardware.scheduler.model.aggregate;

import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class AggregateEventSource extends EventSource {

    private final List<EventSource> _delegates;

    /**
     * Delegates keep the given order, and later additions go to the end; that order decides which
     * writable delegate is chosen.
     */
    public AggregateEventSource(EventSource... eventSources) {
        _delegates = Lists.newArrayList();
        for (final EventSource eventSource : eventSources) {
            _delegates.add(eventSource);
        }
    }

    public void addEventSource(final EventSource eventSource) {
        _delegates.add(eventSource);
    }

    @Override
    public boolean canWriteEvents() {
        return findFirstWritable().isPresent();
    }

    /**
     * Nothing is deduplicated, so an event held by two sources appears twice.
     */
    @Override
    public List<Event> getEvents() {
        return _delegates.stream()
                .map(EventSource::getEvents)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    @Override
    public List<Event> getEvents(Date start, Date end) {
        return _delegates.stream()
                .map(source -> source.getEvents(start, end))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * If no delegate can write, nothing is scheduled and an empty list is returned.
     */
    @Override
    public List<Event> schedule(Iterable<Event> events) {
        return findFirstWritable().map(eventSource -> eventSource.schedule(events))
                .orElse(Collections.EMPTY_LIST);
    }

    /**
     * If no delegate can write, the call does nothing.
     */
    @Override
    public void unschedule(Iterable<Event> events) {
        findFirstWritable().ifPresent(eventSource -> eventSource.unschedule(events));
    }

    /**
     * canWriteEvents is asked again on every call, so the target changes if a delegate's
     * writability changes.
     */
    protected Optional<EventSource> findFirstWritable() {
        return _delegates.stream()
                .filter(EventSource::canWriteEvents)
                .findFirst();
    }

}
