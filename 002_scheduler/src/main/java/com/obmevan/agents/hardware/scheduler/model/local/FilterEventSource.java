/*
 * Wraps another EventSource and runs a Predicate over the events that pass through it. Both
 * getEvents variants and schedule send their lists through the private filter, while
 * configuration, naming, write capability and unschedule go straight to the delegate. Events the
 * predicate rejects are dropped from reads and are never handed to the delegate for scheduling.
 */
package com.obmevan.agents.hardware.scheduler.model.local;

import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Helper class used to filter the events retrieved from a {@link EventSource}.
 *
 */
public class FilterEventSource extends EventSource
{
    private final Predicate<Event> _filter;
    private final EventSource _delegate;

    /**
     * Constructor.
     */
    public FilterEventSource(Predicate<Event> filter, EventSource delegate)
    {
        _filter = filter;
        _delegate = delegate;
    }

    @Override
    public boolean canWriteEvents()
    {
        return _delegate.canWriteEvents();
    }

    @Override
    public List<Event> getEvents()
    {
        return filter(_delegate.getEvents());
    }

    @Override
    public List<Event> getEvents(Date start, Date end)
    {
        return filter(_delegate.getEvents(start, end));
    }

    @Override
    public boolean configure(Map<String, Object> params)
    {
        return _delegate.configure(params);
    }

    @Override
    public Map<String, Class> getOptions()
    {
        return _delegate.getOptions();
    }

    @Override
    public String getSourceName()
    {
        return _delegate.getSourceName();
    }

    @Override
    public void unschedule(Event... events)
    {
        _delegate.unschedule(events);
    }

    @Override
    public void unschedule(Iterable<Event> events)
    {
        _delegate.unschedule(events);
    }

    @Override
    public List<Event> schedule(Event... events)
    {
        // Routes through the Iterable overload so varargs calls are filtered the same way.
        return schedule(Arrays.asList(events));
    }

    @Override
    public List<Event> schedule(Iterable<Event> events)
    {
        // Copies the iterable into a list so it can be streamed; rejected events are left out
        // without notice, and the result is whatever the delegate returns for the rest.
        return _delegate.schedule(filter(ImmutableList.copyOf(events)));
    }

    private List<Event> filter(List<Event> events)
    {
        // Builds a new list, so the list handed in by the delegate is not modified.
        return events.stream().filter(_filter).collect(Collectors.toList());
    }
}
