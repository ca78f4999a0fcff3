/*
 * Wraps a java.awt.Color as a form element, serialized as a "#rrggbb" hex string under the key
 * color. Text goes through decode, which accepts a fixed set of colour names in any case, or a hex
 * value taken from its last six characters. When the text cannot be used, decode falls back to
 * black or to a given default. encode writes two hex digits per channel, the form decode reads
 * back.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Color extends Element.Default
{
    //// CONSTANTS ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String NAME = Color.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);


    /**
     * Lookup uses the lower-cased input, so "Red" and "RED" both match red.
     */
    private static final Map<String, java.awt.Color> COLOR_NAMES = new ImmutableMap.Builder<String, java.awt.Color>()
        .put("black", java.awt.Color.black)
        .put("white", java.awt.Color.white)
        .put("yellow", java.awt.Color.yellow)
        .put("red", java.awt.Color.red)
        .put("blue", java.awt.Color.blue)
        .put("green", java.awt.Color.green)
        .put("orange", java.awt.Color.orange)
        .put("pink", java.awt.Color.pink)
        .put("magenta", java.awt.Color.magenta)
        .put("cyan", java.awt.Color.cyan)
        .put("gray", java.awt.Color.gray)
        .build();



    //// DATA /////////////////////////////////////////////////////////////////////////////////////////////////////////
    private java.awt.Color _color = java.awt.Color.black;


    //// CONSTRUCTORS /////////////////////////////////////////////////////////////////////////////////////////////////
    public Color() { }

    public Color(java.awt.Color _color)
    {
        this._color = _color;
    }

    /**
     * Decodes with black as the fallback, so text that cannot be read yields black.
     */
    public Color(String _color)
    {
        this(decode(_color, java.awt.Color.black));
    }


    //// METHODS - Serializable ///////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final StringMimeType to(String $id)
    {
        return (new StringMimeType.Builder())
            .set("@class", NAME)
            .set("id", this.getID())
            .set("name", this.getName())
            .set("tags", this.getTags())
            .set("color", encode(_color))
            .as(StringMimeType.FORMAT_TYPE.JSON);
    }


    /**
     * Returns false and changes nothing when the color key is missing; only when the key exists
     * are the inherited fields restored and the colour decoded.
     */
    @Override
    public final boolean populate(StringMimeType $data)
    {
        StringMimeType.Parser parser = StringMimeType.Parser.using($data);
        if ( ! parser.has("color"))
        {
            return false;
        }

        super.populate($data);
        _color = decode(parser.get("color", "#000000"), java.awt.Color.black);
        return true;
    }


    //// METHODS //////////////////////////////////////////////////////////////////////////////////////////////////////
    public final String getColorAsString()
    {
        return encode(_color);
    }


    public final java.awt.Color getColor()
    {
        return _color;
    }


    @Override
    public Element.TYPE getType()
    {
        return null;
    }


    private static java.awt.Color decode(String $input, java.awt.Color $default)
    {
        if (!Validate.isValid($input))
        {
            return Validate.isValid($input) ? $default : java.awt.Color.black;
        }

        if (COLOR_NAMES.containsKey($input.toLowerCase()))
        {
            return COLOR_NAMES.get($input.toLowerCase());
        }

        // Inputs shorter than six characters that are not colour names, such as "#fff", are not
        // parsed as hex and take the fallback.
        if ($input.length() < 6)
        {
            return Validate.isValid($input) ? $default : java.awt.Color.black;
        }

        // Keeps only the last six characters, so "#ff8000" and "0xff8000" both become "ff8000",
        // and a "#" is then added for java.awt.Color.decode.
        $input = $input.substring($input.length() - 6);

        if ( ! $input.startsWith("#"))
        {
            $input = "#" + $input;
        }

        try
        {
            return java.awt.Color.decode($input);
        }
        catch (NumberFormatException $e)
        {
            // Non-hex characters make java.awt.Color.decode throw NumberFormatException; the
            // failure is logged at WARNING and a fallback colour is returned instead of the
            // exception.
            LOGGER.log(Level.WARNING, "Failed to decode color ({0}) defaulting to ({1})", new Object[]{ $input, $default });
            return Validate.isValid($input) ? $default : java.awt.Color.black;
        }
    }

    /**
     * Pads each channel to two hex digits and drops alpha. For example, (255, 128, 10) gives "ff",
     * "80" and "a", where "a" is padded to "0a", so the result is "#ff800a".
     */
    private static String encode(java.awt.Color $input)
    {
        String zeros = "00";

        String red = Integer.toHexString($input.getRed());
        String green = Integer.toHexString($input.getGreen());
        String blue = Integer.toHexString($input.getBlue());

        return "#" +
            zeros.substring(red.length()) + red +
            zeros.substring(green.length()) + green +
            zeros.substring(blue.length()) + blue;
    }
}
