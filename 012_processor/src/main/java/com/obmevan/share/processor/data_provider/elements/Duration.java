/*
 * Marks a Timestamp as a length of time. It adds no state, passes both constructors straight to
 * Timestamp and reports Element.TYPE.DURATION. The Jackson annotation writes the concrete class
 * name into an "@class" property, so serialized data records Duration rather than Timestamp.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class Duration extends Timestamp
{
    //// CONSTANTS ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String NAME = Duration.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    //// CONSTRUCTORS /////////////////////////////////////////////////////////////////////////////////////////////////
    public Duration()
    {
        super();
    }

    public Duration(long $duration, TimeUnit $unit)
    {
        super($duration, $unit);
    }


    @Override
    public Element.TYPE getType()
    {
        return Element.TYPE.DURATION;
    }


}
