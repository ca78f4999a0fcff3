/*
 * Holds a single boolean form value, serialized under the key value as the text "true" or "false".
 * populate rejects data lacking that key before touching inherited state.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.logging.Logger;

/**
 * The Flag class behaves as a Boolean value within the form.
 */
public class Flag extends Element.Default
{
    //// CONSTANTS ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String NAME = Flag.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);


    //// DATA /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean _value = false;


    //// CONSTRUCTORS /////////////////////////////////////////////////////////////////////////////////////////////////
    public Flag() { }

    public Flag(boolean $value)
    {
        _value = $value;
    }



    //// METHODS - Serializable ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final StringMimeType to(String $id)
    {
        // The value is written as text rather than as a JSON boolean, and populate relies on this
        // when it casts the stored value to String.
        return (new StringMimeType.Builder())
            .set("@class", NAME)
            .set("id", this.getID())
            .set("name", this.getName())
            .set("tags", this.getTags())
            .set("value", Boolean.toString(_value))
            .as(StringMimeType.FORMAT_TYPE.JSON);
    }


    @Override
    public final boolean populate(StringMimeType $data)
    {
        StringMimeType.Parser parser = StringMimeType.Parser.using($data);
        // Without a value key, populate returns false and leaves the flag and the inherited fields
        // unchanged.
        if ( ! parser.has("value"))
        {
            return false;
        }

        super.populate($data);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other text,
        // such as "yes" or "1", gives false.
        _value = Boolean.parseBoolean(((String) parser.get("value", "false")).toLowerCase());
        return true;
    }


    //// METHODS //////////////////////////////////////////////////////////////////////////////////////////////////////
    public final boolean getValue()
    {
        return _value;
    }


    @Override
    public Element.TYPE getType()
    {
        return null;
    }
}
