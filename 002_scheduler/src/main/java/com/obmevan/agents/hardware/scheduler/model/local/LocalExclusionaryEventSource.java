/*
 * Adds persistence to ExclusionaryEventSource by keeping each LocalDateExclusion in a
 * DataStorageProxy store under the key "exclusion:" plus its ID. Each entry is a map of id, label,
 * start and end timestamps and, for recurring exclusions, a recurrence string. The constructor
 * reloads every stored exclusion into the base class. addExclusion and removeExclusion update the
 * base class first and then the store. Events for a plain exclusion are fetched here over whole
 * days, while recurring exclusions are left to the base class.
 */
package com.obmevan.agents.hardware.scheduler.model.local;

import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.obmevan.agents.hardware.scheduler.model.ExclusionaryEventSource;
import com.obmevan.agents.hardware.scheduler.model.vos.LocalDateExclusion;
import com.obmevan.agents.hardware.scheduler.utils.ICalendarRecurrenceUtils;
import com.obmevan.scheduler.model.abstracts.Event;
import com.obmevan.scheduler.model.abstracts.EventSource;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Definition of a implementation of the {@link ExclusionaryEventSource} class that will store its exclusions
 * in the datastore.
 *
 */
public class LocalExclusionaryEventSource extends ExclusionaryEventSource<LocalDateExclusion>
{
    private final DataStorageProxy.Store _store;

    /**
     * Constructor.
     */
    public LocalExclusionaryEventSource(DataStorageProxy.Store store, EventSource delegate)
    {
        super(delegate);

        _store = store;

        // Runs after _store is assigned because refresh reads from it.
        refresh();
    }

    @Override
    public void addExclusion(LocalDateExclusion exclusion)
    {
        super.addExclusion(exclusion);

        storeExclusion(exclusion);
    }

    @Override
    public void removeExclusion(LocalDateExclusion exclusion)
    {
        super.removeExclusion(exclusion);

        unstoreExclusion(exclusion);
    }

    public void removeExclusionWithId(String id)
    {
        // Removes only the first exclusion whose ID equals id, going through removeExclusion so
        // the store entry is removed as well; no match does nothing.
        getExclusions()
            .stream()
            .filter(exclusion -> exclusion.getId().equals(id))
            .findFirst()
            .ifPresent(exclusion -> removeExclusion(exclusion));
    }

    @Override
    protected List<Event> getEventsForExclusion(LocalDateExclusion exclusion)
    {
        if (!(exclusion instanceof LocalDateExclusion.Recurring))
        {
            return getEventsForSimpleExclusion(exclusion);
        }

        return super.getEventsForExclusion(exclusion);
    }

    private List<Event> getEventsForSimpleExclusion(LocalDateExclusion exclusion)
    {
        // The range runs from local midnight of the start date to local midnight of the day after
        // the end date, which makes the end date inclusive: an exclusion whose start and end fall
        // on the same day covers that whole day.
        return getEvents(
            new Date(
                exclusion.getStartDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            ),
            new Date(
                exclusion.getEndDate().plusDays(1).atStartOfDay().atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            )
        );
    }

    private void refresh()
    {
        // Reads the values stored under the "exclusion:" prefix that storeExclusion writes; a
        // value that is not a Map throws from unserializeExclusion and fails the constructor.
        for (Object object : _store.select("exclusion:*"))
        {
            // Uses super.addExclusion so reloaded exclusions are not written back to the store.
            super.addExclusion(unserializeExclusion(object));
        }
    }

    private void storeExclusion(LocalDateExclusion exclusion)
    {
        _store.set("exclusion:" + exclusion.getId(), serializeExclusion(exclusion));
    }

    private void unstoreExclusion(LocalDateExclusion exclusion)
    {
        _store.remove("exclusion:" + exclusion.getId());
    }

    private Map<String, Object> serializeExclusion(LocalDateExclusion exclusion)
    {
        Map<String, Object> serialized = Maps.newLinkedHashMap();

        serialized.put("id", exclusion.getId());
        serialized.put("label", exclusion.getLabel());
        // Dates are saved as epoch millis of local midnight in the system default zone; unlike the
        // query range, the end date is not moved a day forward.
        serialized.put(
            "startDate",
            exclusion.getStartDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        );
        serialized.put(
            "endDate",
            exclusion.getEndDate().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        );

        if (exclusion instanceof LocalDateExclusion.Recurring)
        {
            serialized.put(
                "recurrence",
                ICalendarRecurrenceUtils.toString(((LocalDateExclusion.Recurring) exclusion).getRecurrence())
            );
        }

        return serialized;
    }

    private LocalDateExclusion unserializeExclusion(Object value)
    {
        if (value instanceof Map)
        {
            Map<String, Object> serialized = (Map) value;

            String id = (String) serialized.get("id");
            // Any Number type is accepted for the timestamps, since timestampAsLocalDate reads
            // longValue.
            LocalDate startDate = timestampAsLocalDate((Number) serialized.get("startDate"));
            LocalDate endDate = timestampAsLocalDate((Number) serialized.get("endDate"));
            String label = (String) serialized.get("label");

            // The presence of the recurrence key alone decides between a Recurring and a plain
            // exclusion.
            if (serialized.containsKey("recurrence"))
            {
                return new LocalDateExclusion.Recurring(
                    id,
                    label,
                    startDate,
                    endDate,
                    ICalendarRecurrenceUtils.fromString((String) serialized.get("recurrence"))
                );
            }

            return new LocalDateExclusion(id, label, startDate, endDate);
        }

        throw new IllegalArgumentException("Cannot deserialize " + value);
    }

    private static LocalDate timestampAsLocalDate(Number timestamp)
    {
        // Converts with the same system default zone used when saving, so a stored local midnight
        // comes back as the same date.
        return Instant.ofEpochMilli(timestamp.longValue()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
