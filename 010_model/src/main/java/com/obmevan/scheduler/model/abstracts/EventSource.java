/*
 * Keeps events in memory, keyed by ID. schedule and unschedule pass each event through the
 * doSchedule and doUnschedule hooks, which subclasses can override. The range and ID queries read
 * their events through getEvents, so an override of getEvents changes what they see. Option is a
 * source that stores nothing and accepts no configuration.
 */
package com.obmevan.scheduler.model.abstracts;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.threeten.extra.Interval;

public class EventSource {

    public static final String NAME = EventSource.class.getSimpleName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Keeps insertion order, and an event with an ID already present replaces the earlier one in
     * its slot.
     */
    private Map<String, Event> _events = Maps.newLinkedHashMap();

    public boolean canWriteEvents() {
        return true;
    }

    public List<Event> getEvents() {
        // Returns a snapshot copy, so callers cannot change the store through it.
        return ImmutableList.copyOf(_events.values());
    }

    public List<Event> getEvents(Date start, Date end) {
        // Interval.of throws if end is before start, both for the query range and for any event.
        final Interval interval = Interval.of(
                Instant.ofEpochMilli(start.getTime()),
                Instant.ofEpochMilli(end.getTime()));
        // Intervals are half-open: for a 10:00–11:00 query, an event from 9:00 to 10:00 is
        // excluded and one from 9:30 to 10:30 is included.
        return getEvents().stream()
                .filter(event -> interval.overlaps(
                        Interval.of(
                                Instant.ofEpochMilli(event.getStartTime().getTime()),
                                Instant.ofEpochMilli(event.getStopTime().getTime()))))
                .collect(Collectors.toList());
    }

    public Optional<Event> getEvent(String eventId) {
        // A null ID gives an empty result instead of throwing inside equals.
        if (eventId == null) return Optional.empty();
        // Linear scan that returns the first match.
        return getEvents().stream()
                .filter(event -> eventId.equals(event.getID()))
                .findFirst();
    }

    public boolean configure(Map<String,Object> params) {
        return true;
    }

    public Map<String,Class> getOptions() {
        return Collections.EMPTY_MAP;
    }

    public String getSourceName() {
        return "base";
    }

    public List<Event> schedule(Event... events) {
        return schedule(Arrays.asList(events));
    }

    /**
     * The result follows the input order and holds what doSchedule returned for each event.
     */
    public List<Event> schedule(Iterable<Event> events) {
        final List<Event> scheduledEvents = Lists.newArrayList();
        for (Event event : events) {
            scheduledEvents.add(doSchedule(event));
        }
        return Collections.unmodifiableList(scheduledEvents);
    }

    public void unschedule(Event... events) {
        unschedule(Arrays.asList(events));
    }

    public void unschedule(Iterable<Event> events) {
        for (Event event : events) {
            doUnschedule(event);
        }
    }

    protected Event doSchedule(Event event) {
        _events.put(event.getID(), event);
        return event;
    }

    protected void doUnschedule(Event event) {
        // Removes whatever event is stored under this ID, even if it is a different object.
        _events.remove(event.getID());
    }

    /**
     * schedule(Event...) and unschedule(Event...) delegate to the Iterable overrides, so they also
     * do nothing.
     */
    public static class Option extends EventSource {

        @Override
        public List<Event> getEvents() {
            return Collections.EMPTY_LIST;
        }

        @Override
        public List<Event> getEvents(Date start, Date end) {
            return Collections.EMPTY_LIST;
        }

        @Override
        public boolean configure(Map<String, Object> params) {
            return false;
        }

        @Override
        public Map<String, Class> getOptions() {
            return Collections.EMPTY_MAP;
        }

        @Override
        public String getSourceName() {
            return "Option";
        }

        @Override
        public List<Event> schedule(Iterable<Event> events) {
            return Collections.EMPTY_LIST;
        }

        @Override
        public void unschedule(Iterable<Event> events) {}
    }
}
