/*
 * Wraps a single scalar value (a string, number or boolean) as an element and offers lenient
 * conversions of it. populate() reads JSON through Jackson's tree model and fills id, name and
 * tags itself rather than through the base class. It then picks the value's Java type from the
 * kind of JSON node. The as* methods convert whatever is held, parsing its text when it is not
 * already of the wanted type.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;

public class Primitive extends Element.Default {

    public final static String NAME = Primitive.class.getName();
    public final static Logger LOGGER = Logger.getLogger(NAME);

    private Object _value = null;

    public Primitive() {
    }

    public Primitive(String $value) {
        _value = $value;
    }

    public Primitive(Number $number) {
        _value = $number;
    }

    @Override
    public final StringMimeType to(String $id) {
        return new StringMimeType.Builder()
                .set("@class", NAME)
                .set("id", getID())
                .set("name", getName())
                .set("tags", getTags())
                .set("value", getValue())
                .as(StringMimeType.FORMAT_TYPE.JSON);
    }

    @Override
    public final boolean populate(StringMimeType $stringVO) {
        if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
            try {
                // path() returns a missing node instead of null for an absent key, so none of the
                // lookups below throws for a key that is not there.
                final JsonNode rootNode = Element.OBJECT_MAPPER.readTree($stringVO.getContent());
                setID(rootNode.path("id").asText());
                setName(rootNode.path("name").asText());
                final List<String> tags = Lists.newArrayList();
                for (final JsonNode tag : ImmutableList.copyOf(rootNode.path("tags").getElements()))
                    tags.add(tag.asText());
                setTags(tags);
                JsonNode valueNode = rootNode.path("value");
                // The node's kind decides the Java type: 3 gives Integer, 5000000000 gives Long,
                // 3.5 gives Double and "7" stays a String. JSON null, objects and arrays leave the
                // previous value in place.
                if (valueNode.isInt())
                    _value = valueNode.asInt();
                else if (valueNode.isBoolean())
                    _value = valueNode.asBoolean();
                if (valueNode.isDouble())
                    _value = valueNode.asDouble();
                if (valueNode.isLong())
                    _value = valueNode.asLong();
                if (valueNode.isTextual())
                    _value = valueNode.asText();
                return true;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        return false;
    }

    @Override
    public Element.TYPE getType() {
        return Element.TYPE.ANY;
    }

    public Object getValue() {
        return _value;
    }

    public String asString() {
        return _value.toString();
    }

    public Optional<Integer> asInt() {
        // Numbers are truncated by intValue(), so 3.9 gives 3. Text is parsed instead, so "42"
        // gives 42 while "4.2" gives absent.
        if (_value instanceof Number) return Optional.of(Number.class.cast(_value).intValue());
        try {
            return Optional.of(Integer.parseInt(_value.toString()));
        } catch (NumberFormatException $exception) {
            return Optional.absent();
        }
    }

    public Optional<Double> asDouble() {
        if (_value instanceof Number) return Optional.of(Number.class.cast(_value).doubleValue());
        try {
            return Optional.of(Double.parseDouble(_value.toString()));
        } catch (NumberFormatException $exception) {
            return Optional.absent();
        }
    }

    /**
     * Checks run in order: a Boolean is returned as it is, the text "true" in any case gives true,
     * and then any value that parses to a positive int gives true. "yes", "0" and "-1" all give
     * false.
     */
    public boolean asBoolean() {
        if (_value instanceof Boolean)
            return Boolean.class.cast(_value);
        else if (asString().equalsIgnoreCase("true")) return true;
        else if (asInt().or(0) > 0) return true;
        return false;
    }
}
