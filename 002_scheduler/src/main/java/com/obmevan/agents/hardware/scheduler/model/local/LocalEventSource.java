/*
 * Serves LocalEvent rows from the ORM layer through an in-memory cache that is filled with every
 * row on first use. Reads return copies of the cached events. doSchedule and doUnschedule write to
 * the database first and patch the cache only when the write reports at least one affected row.
 * Patches go through ifLoadingOrLoadedThen, so a cache that has not loaded yet picks up the
 * database state when it does.
 */
package com.obmevan.agents.hardware.scheduler.model.local;

import com.obmevan.agents.configuration_module.model.proxies.ORMProxy;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.obmevan.share.utils.data_structures.Cached;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Definition of a implementation of the {@link EventSource} class that will gather {@link Event} from the ORM layer.
 *
 */
public class LocalEventSource extends EventSource
{
    public final static String NAME = LocalEventSource.class.getSimpleName();
    public final static String SOURCE = "local";
    public final static Logger LOGGER = Logger.getLogger(NAME);

    private ORMProxy.ORM _database;

    /**
     * Wraps the rows in a synchronized list so that getEvents and the cache patches below lock the
     * same monitor.
     */
    private final Cached.Default<List<Event>> _events = (Cached.Default) Cached.Default.make(() ->
        Collections.synchronizedList(
            Lists.newArrayList(_database.using(LocalEvent.class).queryForAll())
        )
    );

    public LocalEventSource(ORMProxy.ORM database)
    {
        _database = database;

        _database.setup(LocalEvent.class);
    }

    @Override
    public List<Event> getEvents()
    {
        List<Event> cachedEvents = _events.get();

        // Streaming iterates the synchronized list, so the list's own lock is held to keep patches
        // from doSchedule and doUnschedule out while the copy is made.
        synchronized (cachedEvents)
        {
            return Collections.unmodifiableList(
                _events.get().stream()
                    .map(event -> new LocalEvent(event))
                    .collect(Collectors.toList())
            );
        }
    }

    @Override
    public boolean configure(Map<String, Object> params)
    {
        return true;
    }

    @Override
    public boolean canWriteEvents()
    {
        return true;
    }

    @Override
    public String getSourceName()
    {
        return SOURCE;
    }

    protected Event doSchedule(Event event)
    {
        if (event instanceof LocalEvent)
        {
            boolean successfullySaved = false;

            if (event.getID() == null)
            {
                // A null ID means a new row: create inserts it, and the event itself, not a copy,
                // is then added to the cache.
                successfullySaved = _database.using(LocalEvent.class).create((LocalEvent) event) > 0;
            }
            else
            {
                successfullySaved = _database.using(LocalEvent.class).update((LocalEvent) event) > 0;
                if (successfullySaved)
                {
                    // Drops the stale cached entry with the same ID before the updated event is
                    // added back below.
                    _events.ifLoadingOrLoadedThen(events ->
                        events.removeIf(otherEvent -> otherEvent.getID().equals(event.getID()))
                    );
                }
            }

            if (successfullySaved)
            {
                _events.ifLoadingOrLoadedThen(events -> events.add(event));
                return event;
            }
        }

        // Input that is not a LocalEvent, or a write that affects no rows, returns null and leaves
        // the cache untouched.
        return null;
    }

    protected void doUnschedule(Event event)
    {
        if (event instanceof LocalEvent && _database.using(LocalEvent.class).delete((LocalEvent) event) > 0)
        {
            _events.ifLoadingOrLoadedThen(events ->
                events.removeIf(otherEvent -> otherEvent.getID().equals(event.getID()))
            );
        }
    }
}
