/*
 * Event stored as an ORMLite row in the LocalEvent table, with its start and stop times kept as
 * epoch milliseconds and its ID as a database-generated int. The getters turn these values back
 * into Dates and Strings, and an ID of 0 stands for an event that has no ID yet. LocalEventSource
 * uses the copy constructor to hand out copies of its cached events.
 */
package com.obmevan.agents.hardware.scheduler.model.local;

import com.obmevan.scheduler.model.abstracts.Event;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.NoArgsConstructor;

import java.util.Date;

/**
 * Local implementation of the abstract {@link Event} class.
 *
 */
@NoArgsConstructor
@DatabaseTable(tableName = "LocalEvent")
public class LocalEvent extends Event.Editable
{
    @DatabaseField(columnName = "title") private String _title;
    @DatabaseField(columnName = "startTime") private long _startTime;
    @DatabaseField(columnName = "stopTime") private long _stopTime;
    /**
     * Stays 0 until the database assigns an ID on create; getID reports 0 as null.
     */
    @DatabaseField(columnName = "id", generatedId = true) private int _id;
    @DatabaseField(columnName = "groupID") private String _groupID;
    @DatabaseField(columnName = "owner") private String _owner;

    public LocalEvent(Event other)
    {
        // Requires a numeric ID on other: a null or non-numeric ID makes parseInt throw
        // NumberFormatException.
        _id = Integer.parseInt(other.getID());
        _title = other.getTitle();
        _startTime = other.getStartTime().getTime();
        _stopTime = other.getStopTime().getTime();
        _groupID = other.getGroupID();
        _owner = other.getOwner();
    }

    @Override
    public void setTitle(String title)
    {
        _title = title;
    }

    @Override
    public void setStartTime(Date startTime)
    {
        _startTime = startTime.getTime();
    }

    @Override
    public void setStopTime(Date stopTime)
    {
        _stopTime = stopTime.getTime();
    }

    public void setID(String id)
    {
        try
        {
            _id = Integer.parseInt(id);
        }
        catch (NumberFormatException nfe)
        {
            // A non-numeric ID falls back to 0, so setID("abc") makes getID return null and the
            // event counts as not yet saved.
            _id = 0;
        }
    }

    @Override
    public void setGroupID(String groupID)
    {
        _groupID = groupID;
    }

    @Override
    public String getTitle()
    {
        return _title;
    }

    @Override
    public Date getStartTime()
    {
        // Returns a fresh Date on each call, so a caller that mutates it cannot change the stored
        // millis.
        return new Date(_startTime);
    }

    @Override
    public Date getStopTime()
    {
        return new Date(_stopTime);
    }

    @Override
    public String getID()
    {
        return _id == 0 ? null : String.valueOf(_id);
    }

    @Override
    public String getGroupID()
    {
        return _groupID != null ? String.valueOf(_groupID) : null;
    }

    public String getSourceID()
    {
        // Returns the same value as LocalEventSource.SOURCE.
        return "local";
    }

    public void setOwner(String owner)
    {
        _owner = owner;
    }

    @Override
    public String getOwner()
    {
        return _owner;
    }

    @Override
    public String toString()
    {
        return "LocalEvent(_title=" + getTitle() + ", _startTime=" + getStartTime() + ", _stopTime=" + getStopTime()
            + ", _id=" + getID() + ", _groupID=" + getGroupID() + ", _owner=" + getOwner() + ")";
    }
}
