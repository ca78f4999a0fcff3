/*
 * Holds string-keyed configuration values gathered from Properties, maps, other Parameters or
 * "key=value" strings, and reads them back as typed values. Entries enter an insertion-ordered map
 * at construction. The Map mutators throw, and only the protected set adds entries afterwards.
 * Typed getters take a stored Number directly or parse the value's toString(), throwing
 * IllegalArgumentException for a missing key; the overloads with a default fall back on a missing
 * key or NumberFormatException.
 */
package com.obmevan.cattura_commons.vos.parsing;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Parameters
    implements Map<String, Object>
             , Iterable<String>
{
    /**
     * Keeps insertion order for keys(), iteration and toString(). A key added twice keeps its
     * first position but takes the later value.
     */
    private Map<String, Object> _variables = Maps.newLinkedHashMap();
    /**
     * Compared against the lowercased toString() of a stored value in getBoolean.
     */
    private static final List<String> FALSE_SYNONYMS = Arrays.asList("false", "0", "");
    private final JSON _json = new JSON.Default();

    public Parameters(Properties vars) {
        addFromProperties(vars);
    }

    public Parameters(Map<String, Object> vars) {
        addFromMap(vars);
    }

    protected Parameters() { }

    public Parameters(String... keyValuePairs) {
        addFromKeyValuePairs(keyValuePairs);
    }

    /**
     * Sources are merged in argument order, so a key present in several takes the value from the
     * last one.
     */
    public Parameters(Parameters... parameters) {
        for (Parameters params : parameters) {
            addFromMap(params._variables);
        }
    }

    public boolean has(String... keys) {
        for (String key : keys) {
            if (!_variables.containsKey(key)) {
                return false;
            }
        }

        return true;
    }
    /**
     * int, long and double types are checked by parsing the stored text, while String only needs
     * the key to exist. Object and any other non-primitive type, including boxed ones like
     * Integer.class, must parse as JSON; the parsed result must then be an instance of that type.
     */
    public boolean has(TypedKey... keys) {
        for (TypedKey key : keys) {
            if (!_variables.containsKey(key.getKey())) {
                return false;
            }

            if (key.getType() == int.class && !isInteger(key.getKey())) {
                return false;
            }

            if (key.getType() == long.class && !isLong(key.getKey())) {
                return false;
            }

            if (key.getType() == double.class && !isDouble(key.getKey())) {
                return false;
            }

            if (key.getType() == Object.class && !isJSON(key.getKey())) {
                return false;
            }

            if (key.getType() != String.class && !key.getType().isPrimitive()) {
                if (!isJSON(key.getKey())) {
                    return false;
                }
                if (!key.getType().isInstance(getJSON(key.getKey()))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A stored Number is truncated by intValue (3.9 gives 3), but the string "3.9" makes parseInt
     * throw NumberFormatException.
     */
    public int getInteger(String key) {
        Object value = _variables.get(key);
        if (value == null) {
            throw exceptionForMissingKey(key);
        }
        if (value instanceof Number) {
            return ((Number)value).intValue();
        }

        return Integer.parseInt(value.toString());
    }

    /**
     * Falls back only for a missing key or unparsable text; a present Number is always converted.
     */
    public int getInteger(String key, int defaultValue) {
        try {
            return has(key) ? getInteger(key) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key) {
        Object value = _variables.get(key);
        if (value == null) {
            throw exceptionForMissingKey(key);
        }
        if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }

        return Double.parseDouble(value.toString());
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return has(key) ? getDouble(key) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(String key) {
        Object value = _variables.get(key);
        if (value == null) {
            throw exceptionForMissingKey(key);
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }

        return Long.parseLong(value.toString());
    }

    public long getLong(String key, long defaultValue) {
        try {
            return has(key) ? getLong(key) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Returns the stored object's toString(), so numbers and booleans come back in their Java text
     * form.
     */
    public String getString(String key) {
        if (!has(key)) {
            throw new IllegalArgumentException("No such key " + key);
        }

        return _variables.get(key).toString();
    }

    public String getString(String key, String defaultValue) {
        return has(key) ? getString(key) : defaultValue;
    }

    public String getProperty(String key) {
        return getString(key);
    }
    public String getProperty(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    /**
     * Throws IllegalArgumentException for a missing key but returns null when the text does not
     * parse. The unchecked cast means a wrong T fails with ClassCastException only where the
     * caller uses the result.
     */
    @Deprecated
    @SuppressWarnings("unchecked")
    public <T> T getJSON(String key) {
        String rawJson = getString(key);
        Either result = _json.parse(rawJson);

        if (result.hasValue()) {
            return (T) result.getVal();
        } else {
            return null;
        }
    }

    /**
     * Checks the string form rather than the stored type: a stored Double 3.0 prints as "3.0" and
     * fails here, though getInteger would return 3.
     */
    public boolean isInteger(String key) {
        if (!has(key)) {
            return false;
        }

        try {
            Integer.parseInt(getString(key));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isLong(String key) {
        if (!has(key)) {
            return false;
        }

        try {
            Long.parseLong(getString(key));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isDouble(String key) {
        if (!has(key)) {
            return false;
        }

        try {
            Double.parseDouble(getString(key));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public boolean isJSON(String key) {
        if (!has(key)) {
            return false;
        }

        return _json.parse(getString(key)).hasValue();
    }

    /**
     * A missing key also makes getString throw IllegalArgumentException, which is caught here, so
     * it reads as false. Enum.valueOf needs the exact constant name, case included.
     */
    public <T extends Enum> boolean isEnum(String key, Class<T> clazz) {
        try {
            Enum.valueOf(clazz, getString(key));
            return true;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * A missing key is false rather than an error. Numbers are truncated first, so 0.5 gives 0 and
     * false. Any text other than "false" (any case), "0" or empty is true, so "no" gives true.
     */
    public boolean getBoolean(String key) {
        Object value = _variables.get(key);

        if (value == null) {
            return false;
        } else if (value instanceof Boolean) {
            return (Boolean)value;
        } else if (value instanceof Number) {
            return ((Number)value).intValue() != 0;
        } else {
            return !FALSE_SYNONYMS.contains(value.toString().toLowerCase());
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return has(key) ? getBoolean(key) : defaultValue;
    }

    public <T extends Enum> T getEnum(String key, Class<T> clazz) {
        return (T) Enum.valueOf(clazz, getString(key));
    }

    /**
     * The catch covers both a missing key and an unknown constant name, so both yield
     * defaultValue.
     */
    public <T extends Enum> T getEnum(String key, Class<T> clazz, T defaultValue) {
        try {
            return getEnum(key, clazz);
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    public String toString() {
        return _variables.toString();
    }

    public Iterator<String> iterator() {
        return keys().iterator();
    }

    /**
     * Returns an immutable snapshot; keys added later through set do not appear in it.
     */
    public Collection<String> keys() {
        List<String> keys = new ArrayList();
        for (Object key : _variables.keySet()) {
            keys.add(key.toString());
        }
        return ImmutableList.copyOf(keys);
    }

    /**
     * stringPropertyNames includes keys from the Properties' default list, but only entries whose
     * key and value are both strings.
     */
    private void addFromProperties(Properties vars) {
        for (String key : vars.stringPropertyNames()) {
            _variables.put(key, vars.getProperty(key));
        }
    }

    /**
     * Entries with a null value are skipped, so they read as missing rather than as null.
     */
    private void addFromMap(Map<String, Object> vars) {
        for (String key : vars.keySet()) {
            if (vars.get(key) == null) {
                continue;
            }

            Object value = vars.get(key);
            _variables.put(key, value);
        }
    }

    /**
     * The limit of 2 keeps later separators in the value: "a=b:c" gives key "a" and value "b:c".
     * Text with no separator is dropped without error.
     */
    private void addFromKeyValuePairs(String... keyValuePairs) {
        for (String keyValuePair : keyValuePairs) {
            // Splits each pair at the first ':', '|' or '='
            String[] keyAndValue = keyValuePair.split("[:|=]", 2);
            if (keyAndValue.length > 1) {
                _variables.put(keyAndValue[0].trim(), keyAndValue[1].trim());
            }
        }
    }

    /**
     * The only way to add entries after construction, since put, putAll, remove and clear all
     * throw.
     */
    protected void set(String key, String value) {
        _variables.put(key, value);
    }

    //********** Map Delegate Methods **********//

    @Override
    public int size() {
        return _variables.size();
    }

    @Override
    public boolean isEmpty() {
        return _variables.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return _variables.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return _variables.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return _variables.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        throw new UnsupportedOperationException("Parameters are read-only");
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException("Parameters are read-only");
    }

    @Override
    public void putAll(Map<? extends String, ? extends Object> map) {
        throw new UnsupportedOperationException("Parameters are read-only");
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException("Parameters are read-only");
    }

    /**
     * Read-only views over the live map, so entries added later through set show up in them.
     */
    @Override
    public Set<String> keySet() {
        return Collections.unmodifiableMap(_variables).keySet();
    }

    @Override
    public Collection<Object> values() {
        return Collections.unmodifiableMap(_variables).values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        return Collections.unmodifiableMap(_variables).entrySet();
    }

    //********** Private Methods **********//

    private IllegalArgumentException exceptionForMissingKey(String key) {
        return new IllegalArgumentException("No such key " + key);
    }

    /**
     * Pairs a key with the type has(TypedKey...) checks it against; the one-argument form uses
     * String, which only requires presence.
     */
    public static class TypedKey {
        private Class _type;
        private String _key;
        public TypedKey(String key) {
            _type = String.class;
            _key = key;
        }
        public TypedKey(Class type, String key) {
            _type = type;
            _key = key;
        }

        public String getKey() { return _key; }
        public Class getType() { return _type; }
    }
}
