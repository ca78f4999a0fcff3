/*
 * Wraps a caller-supplied map and forwards all standard Map calls to it, so changes go straight to
 * that map. Adds lookups with a fallback, path-based reads and writes through nested maps using
 * keys such as "a.b->c", and conversion to and from JSON and Properties. Path reads walk a
 * DataStructure view of the map. Path writes walk the raw maps and create LinkedHashMaps for
 * missing levels.
 */
package com.obmevan.cattura_commons.vos.wrappers;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.google.common.collect.ForwardingMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;

public class MapWrapper<K, V> extends ForwardingMap<K, V> {

    /**
     * One Jackson mapper is shared by every instance for JSON parsing and output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Held by reference, not copied, and returned by delegate() for every forwarded call.
     */
    private Map<K, V> _delegate;

    public MapWrapper(final Map<K, V> delegate) {
        this._delegate = delegate;
    }

    /**
     * The check uses containsKey, so a key stored with a null value returns null, not the
     * fallback.
     */
    public <T extends V> T get(final K key, final T option) {
        return this.delegate().containsKey(key) ? (T) this.delegate().get(key) : option;
    }

    public Object navigate(final K key) {
        return this.navigate(key, null);
    }

    /**
     * The key is split on "." or "->", so "a.b->c" becomes "a", "b", "c", and each segment steps
     * one level deeper. Unlike get, a null result returns the fallback, whether the value is
     * absent or stored as null.
     */
    public <T extends V> T navigate(final K key, final T option) {
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("Key must be a string");
        }

        final String[] path = key.toString().split("\\.|->"); // unsafe, will otherwise match any character

        DataStructure subject = DataStructure.create((Map<String, Object>) this.delegate());
        for (final String item : path) {
            subject = subject.get(item);
        }

        final Object result = subject.unwrap();
        return result == null ? option : (T) result;
    }

    /**
     * Setting "a.b.c" on an empty map produces {a={b={c=value}}}. A value already at the last
     * segment is replaced.
     */
    public void navigateAndSet(final K key, final Object value) {
        if (!(key instanceof String)) {
            throw new IllegalArgumentException("Key must be a string");
        }

        final String[] path = key.toString().split("\\.|->"); // unsafe, will otherwise match any character

        Object subject = this.delegate();
        for (int i = 0; i < path.length; i++) {
            final String item = path[i];

            // are we at the end of the path?
            if (i == path.length - 1) {
                // raw map cast so that any value can be stored
                ((Map) subject).put(item, value);
            } else {
                // Only intermediate levels are checked. An existing non-map value on the path
                // stops the write with an exception.
                if (!(subject instanceof Map)) {
                    throw new IllegalArgumentException("Can only set values on maps for now");
                }

                final Map<String, Object> map = (Map) subject;

                // A key that is present but mapped to null is kept as is, not replaced with a new
                // map.
                if (!map.containsKey(item)) {
                    map.put(item, new LinkedHashMap<String, Object>());
                }

                subject = map.get(item);
            }
        }
    }

    /**
     * Malformed JSON surfaces as IllegalArgumentException. The K and V type parameters are not
     * checked against the parsed content.
     */
    public static <K, V> MapWrapper<K, V> fromJSON(final String json) {
        try {
            return new MapWrapper<K, V>(MAPPER.readValue(json, Map.class));
        } catch (IOException exception) {
            throw new IllegalArgumentException(exception);
        }
    }

    public String toJSON() {
        try {
            return MAPPER.writeValueAsString(this.delegate());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public Properties toProperties() {
        final Properties properties = new Properties();
        for (final Entry<K, V> entry : this.delegate().entrySet()) {
            // Keys and values are stored as their toString text; entries with a null value are skipped.
            if (entry.getValue() == null) {
                continue;
            }
            properties.setProperty(entry.getKey().toString(), entry.getValue().toString());
        }
        return properties;
    }

    /**
     * Parses text in the standard Properties format, such as "a=1" lines.
     */
    public static MapWrapper<String, String> fromProperties(final String text) {
        try {
            final Properties properties = new Properties();
            properties.load(new StringReader(text));
            return MapWrapper.fromProperties(properties);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static MapWrapper<String, String> fromProperties(final Properties properties) {
        final Map<String, String> map = Maps.newLinkedHashMap();
        // Only entries whose keys and values are both strings are copied. The LinkedHashMap keeps
        // the order in which stringPropertyNames returns them.
        for (final String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return new MapWrapper<>(map);
    }

    @Override
    protected Map<K, V> delegate() {
        return this._delegate;
    }

}
