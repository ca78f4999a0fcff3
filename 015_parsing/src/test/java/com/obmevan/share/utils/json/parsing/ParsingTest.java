/*
 * Checks the JSON layer and StringMimeType end to end. JSON.JSON parses and stringifies through
 * Either, keeping key order and number widths, while JSONUtilities returns null instead of an
 * error. StringMimeType is checked for format sniffing, for building nested content from dotted
 * keys, and for reading that content back through Parser with defaults.
 */
package com.obmevan.share.utils.json.parsing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.StringMimeType.FORMAT_TYPE;
import org.junit.jupiter.api.Test;

class ParsingTest {

    @Test
    void jsonParsesAndStringifiesThroughEither() {
        // The leading space is accepted here, but StringMimeType.determineType below calls the
        // same text UNKNOWN.
        Map<?, ?> map = (Map<?, ?>) JSON.JSON.parse(" {\"i\":1,\"l\":5000000000,\"d\":1.5,\"s\":\"x\",\"b\":true,\"a\":[1,\"2\"],\"m\":{\"k\":null}}").getOrRethrow();
        assertTrue(map instanceof LinkedHashMap);
        assertEquals(Arrays.asList("i", "l", "d", "s", "b", "a", "m"), List.copyOf(map.keySet()));
        // Numbers keep the narrowest type that fits: 1 is an Integer, 5000000000 is past int range
        // so it is a Long, and 1.5 is a Double. assertEquals would fail if an Integer were
        // compared with a Long.
        assertEquals(1, map.get("i"));
        assertEquals(5_000_000_000L, map.get("l"));
        assertEquals(1.5, map.get("d"));
        assertEquals(Arrays.asList(1, "2"), map.get("a"));
        // Stringify writes compact output in the map's insertion order, so the result equals the
        // input without its leading space.
        assertEquals("{\"i\":1,\"l\":5000000000,\"d\":1.5,\"s\":\"x\",\"b\":true,\"a\":[1,\"2\"],\"m\":{\"k\":null}}",
            JSON.JSON.stringify(map).getOrRethrow());

        assertEquals("q", JSON.JSON.parse("\"q\"").getVal());
        assertEquals(42, JSON.JSON.parse("42").getVal());
        // A JSON null gives an Either that holds neither a value nor an error.
        Either<?> nothing = JSON.JSON.parse("null");
        assertFalse(nothing.hasValue() || nothing.hasError());

        Either<?> broken = JSON.JSON.parse("{broken");
        assertTrue(broken.hasError());
        assertThrows(RuntimeException.class, broken::getOrRethrow);
        // A valid document of the wrong shape fails too, because an array cannot become a Map.
        assertTrue(JSON.JSON.parse("[1]", Map.class).hasError());
        assertTrue(JSON.JSON.stringify(new Object()).hasError(), "no serializer for a bare Object");

        // JSONUtilities reports failures as null rather than as an Either holding an error.
        assertEquals(new Point(3, 4), JSONUtilities.parse("{\"x\":3,\"y\":4}", Point.class));
        assertNull(JSONUtilities.parse("{\"x\":3,\"@class\":\"P\"}", Point.class), "an unknown field fails to null");
        assertNull(JSONUtilities.parse("[broken"));
    }

    @Test
    void stringMimeTypeBuildsAndReadsDottedKeys() {
        assertEquals(FORMAT_TYPE.JSON, StringMimeType.determineType("{\"a\":1}"));
        assertEquals(FORMAT_TYPE.YAML, StringMimeType.determineType("{a: 1}"));
        assertEquals(FORMAT_TYPE.UNKNOWN, StringMimeType.determineType(" {\"a\":1}"));
        assertFalse(FORMAT_TYPE.JSON.isValidContent("nope"));

        StringMimeType built = StringMimeType.build().set("a.b", 1).set("a.c", new StringMimeType("{\"d\":[true]}")).set("e", "f").as(FORMAT_TYPE.JSON);
        assertEquals(FORMAT_TYPE.JSON, built.getType());
        assertEquals("{\"a\":{\"b\":1,\"c\":{\"d\":[true]}},\"e\":\"f\"}", built.getContent());

        StringMimeType.Parser parser = StringMimeType.Parser.using(built);
        assertEquals(1, (int) parser.get("a.b", -1));
        assertEquals(-1, (int) parser.get("a.x", -1));
        assertEquals(-1, (int) parser.get("x.y", -1));
        assertTrue(parser.has("a.b", "a.c.d", "e"));
        assertFalse(parser.has("a.b", "a.z"));
        assertEquals(Arrays.asList("b", "c"), List.copyOf((java.util.Collection<String>) parser.keys("a")));
        StringMimeType nested = parser.get("a.c", StringMimeType.Option.INVALID);
        assertEquals("{\"d\":[true]}", nested.getContent());

        assertThrows(IllegalArgumentException.class, () -> StringMimeType.Parser.using(new StringMimeType("<a/>")));
        assertThrows(IllegalArgumentException.class, () -> StringMimeType.build().from(new StringMimeType(FORMAT_TYPE.JSON, "{broken")));
    }
}
