/*
 * Immutable pair of an event and its task; the constructor checks neither for null.
 */
package com.obmevan.scheduler.model.vos;

import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.Task;

public class EventWithTask {

    private final Event _event;
    private final Task _task;

    public EventWithTask(Event event, Task task) {
        _event = event;
        _task = task;
    }

    public Task getTask() {
        return _task;
    }

    public Event getEvent() {
        return _event;
    }
}
