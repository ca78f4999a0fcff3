/*
 * Keeps tasks in memory, keyed by event ID, so each event has at most one task. Saving another
 * task for the same event replaces the first. Lookups go through getTasksForEvents, and
 * getTaskForEvent wraps it for a single event.
 */
package com.obmevan.scheduler.model.abstracts;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class TaskSource {

    private static final Logger LOGGER = Logger.getLogger(TaskSource.class.getSimpleName());

    final Map<String,Task> _tasks = Maps.newLinkedHashMap();

    public void removeTask(Task task) {
        // Removes whatever task is stored under this event ID.
        _tasks.remove(task.getEventID());
    }

    public void saveTask(Task task) {
        _tasks.put(task.getEventID(), task);
    }

    public List<Task> getTasksForEvents(List<Event> events) {
        // Returns one entry per event, in input order, with null where an event has no task.
        return events.stream().map((event)->_tasks.get(event.getID())).collect(Collectors.toList());
    }

    public Task getTaskForEvent(Event event) {
        final List<Task> tasks = getTasksForEvents(Arrays.asList(event));
        // A one-event list is never empty, so the null check is what detects a missing task; the
        // caller then gets null.
        if (tasks.isEmpty() || tasks.get(0) == null) {
            LOGGER.warning(event.getTitle() +" (ID "+event.getID()+") does not have a task associated with it!");
            return null;
        }
        return getTasksForEvents(Arrays.asList(event)).get(0);
    }

    public final List<Task> getTasksForEvents(Event... events) {return getTasksForEvents(Arrays.asList(events));}
}
