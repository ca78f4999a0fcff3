/*
 * Pairs a text payload with a format tag, and guesses the tag from the first and last characters
 * when none is given. Parser reads values from JSON content by dotted keys such as "a.b.c", while
 * Builder fills a nested map with the same dotted keys and serializes it back into a JSON
 * StringMimeType. Both walk the nesting through resolveNamespacedKey. Builder.as returns the
 * shared Option.INVALID when it cannot serialize, while Parser.using and Builder's input methods
 * throw IllegalArgumentException.
 */
package com.obmevan.share.utils.json.parsing;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Maps;
import com.google.common.primitives.Doubles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringMimeType {

    /**
     * Only the first and last characters of the untrimmed text are checked. "{\"a\":1}" is JSON
     * because it contains a double quote, "{a: 1}" is YAML, "<x/>" is XML, and "[1]" or " {..}"
     * with leading space is UNKNOWN.
     */
    public static FORMAT_TYPE determineType(String content) {
        if(!Validate.isValid(content))
            return FORMAT_TYPE.UNKNOWN;

        int length = content.length();
        String start = content.substring(0, 1);
        String end = content.substring(length - 1, length);
        if(start.equals("{") && end.equals("}"))
            return content.contains("\"") ? FORMAT_TYPE.JSON : FORMAT_TYPE.YAML;
        if(start.equals("<") && end.equals(">"))
            return FORMAT_TYPE.XML;

        return FORMAT_TYPE.UNKNOWN; }

    public static enum FORMAT_TYPE {
        JSON,
        XML,
        YAML,
        PROPS,
        KEY_VALUE,
        UNKNOWN;

        public boolean isValid() {
            return this != UNKNOWN; }
        /**
         * JSON content is only checked for shape after trimming, not fully parsed, so "{oops}"
         * passes and "1e3" passes through Doubles.tryParse. Every other type accepts any content.
         */
        public boolean isValidContent(String content) {
            switch(this) {
                case JSON:
                    content = content.trim();
                    return (content.startsWith("{") && content.endsWith("}")) ||
                           (content.startsWith("[") && content.endsWith("]")) ||
                           (content.startsWith("\"") && content.endsWith("\"")) ||
                            content.equals("true") || content.equals("false") ||
                            Doubles.tryParse(content) != null;
                case XML:
                case YAML:
                case KEY_VALUE:
                case PROPS:
                case UNKNOWN:
                default:
                    return true; }}}

    private FORMAT_TYPE _type;
    private String      _content;
    private final boolean _isValid;

    public StringMimeType(StringMimeType vo) { this(vo != null ? vo.getType() : null, vo != null ? vo.getContent() : null); }
    public StringMimeType(String content) { this(determineType(content), content); }
    /**
     * Null arguments become UNKNOWN and "", so getType and getContent never return null. Validity
     * is fixed here: (JSON, "") is invalid, and so is (null, "x").
     */
    public StringMimeType(FORMAT_TYPE type, String content) {
        _type = type == null ? FORMAT_TYPE.UNKNOWN : type;
        _content = content == null ? "" : content;
        _isValid = !_content.isEmpty() && _type.isValid(); }

    public final FORMAT_TYPE getType() { return _type; }
    public final String      getContent() { return _content; }

    public final boolean isValid() { return _isValid; }

    @Override public String toString() { return getContent(); }

    /**
     * INVALID has type UNKNOWN and empty content. toString returns a fixed marker instead of the
     * content.
     */
    public static final class Option extends StringMimeType {
        public static final Option INVALID = new Option(null, null);
        public Option(FORMAT_TYPE type, String o) { super(type, o); }
        @Override public final String toString() { return "<StringMimeType.Option>"; }}

    public abstract static class Parser {
        public abstract boolean has(String... keys);
        public abstract <T> T get(String key, T option);
        public abstract Iterable<String> keys();
        public abstract Iterable<String> keys(String parent);

        /**
         * Only JSON is accepted. Any exception while building the parser, including a parse
         * failure in its constructor, is rethrown as IllegalArgumentException.
         */
        public static Parser using(StringMimeType vo) {
            if(vo.getType() == FORMAT_TYPE.JSON)
                try {
                    return new JSONParser(vo);
                } catch(Exception e) {
                    throw new IllegalArgumentException(e); }

            throw new IllegalArgumentException("StringMimeType.Parser only accepts JSON"); }

        private static class JSONParser extends Parser {
            private Supplier<JSON> _json = Suppliers.memoize(new Supplier<JSON>() { @Override public JSON get() { return new JSON.Default();}});
            private Map<String, Object> _parsed;

            /**
             * The content has to parse as a JSON object, because it is read as a Map, and
             * getOrRethrow is expected to surface a parse error out of the constructor.
             */
            public JSONParser(StringMimeType vo) throws IOException { _parsed = _json.get().parse(vo.getContent(), Map.class).getOrRethrow(); }

            /**
             * A missing intermediate map or leaf key yields the option, but a key that is present
             * with a null value yields null. If the option is a StringMimeType and the stored
             * value is not, the value is re-serialized through Builder: {"a":{"b":1}} with key "a"
             * gives JSON text {"b":1}, while a scalar value gives "{}" because Builder.from resets
             * to an empty map for non-maps.
             */
            public final <T> T get(String key, T option) {
                Map.Entry<String, Map> fullKey = resolveNamespacedKey(_parsed, key, false);
                if(fullKey == null) return option;
                if(!fullKey.getValue().containsKey(fullKey.getKey())) return option;

                Object o = fullKey.getValue().get(fullKey.getKey());
                if(option instanceof StringMimeType && !(o instanceof StringMimeType))
                    return (T)new Builder().from(o).as(FORMAT_TYPE.JSON);

                return (T)o; }

            public final Iterable<String> keys() { return _parsed.keySet(); }
            /**
             * A parent that is missing or is not an object gives an empty list.
             */
            public final Iterable<String> keys(String parent) {
                Object o = get(parent, null);
                if(!(o instanceof Map)) return Collections.EMPTY_LIST;
                return ((Map)o).keySet(); }

            /**
             * Every key must resolve to a present entry; an empty argument list gives true.
             */
            @Override public boolean has(String... _keys) {
                for(String k : _keys) {
                    Map.Entry<String, Map> fullKey = resolveNamespacedKey(_parsed, k, false);
                    if(fullKey == null) return false;
                    if(!fullKey.getValue().containsKey(fullKey.getKey())) return false; }

                return true; }}}

    public static Builder build() { return new Builder(); }
    public static class Builder {
        /**
         * Insertion-ordered, so serialized keys keep the order in which they were set.
         */
        public Map<String, Object> _content = Maps.newLinkedHashMap();
        private Supplier<JSON> _json = Suppliers.memoize(new Supplier<JSON>() { @Override public JSON get() { return new JSON.Default();}});

        /**
         * The existing content is replaced wholesale by the parsed map; a non-JSON type or
         * unparsable text throws IllegalArgumentException.
         */
        public Builder from(StringMimeType o) {
            if(o.getType() != FORMAT_TYPE.JSON)
                throw new IllegalArgumentException("Builder can only parse JSON at the moment");

            Either<Map> parsed = _json.get().parse(o.getContent(), Map.class);
            if(parsed.hasError())
                throw new IllegalArgumentException("Builder.set was not given a valid JSON StringMimeType");
            _content = parsed.getOrRethrow();
            return this; }

        /**
         * The map is copied, so later sets do not touch the caller's map; a null argument leaves
         * the current content as it is.
         */
        public Builder from(Map newData) {
            if(newData != null)
                _content = Maps.newLinkedHashMap(newData);
            return this; }

        /**
         * Any value that is neither a Map nor a StringMimeType, null included, resets the content
         * to an empty map.
         */
        public Builder from(Object newData) {
            if(newData instanceof Map) return from((Map)newData);
            if(newData instanceof StringMimeType) return from((StringMimeType)newData);
            _content = Maps.newLinkedHashMap();
            return this; }

        /**
         * Missing intermediate maps are created along the way, so set("a.b", 1) on an empty
         * builder gives {"a":{"b":1}}.
         */
        public Builder set(String key, Object value) {
            Map.Entry<String, Map> fullKey = resolveNamespacedKey(_content, key, true);
            fullKey.getValue().put(fullKey.getKey(), preprocessValue(value));
            return this; }

        /**
         * Only JSON output is supported; a serialization failure gives the shared Option.INVALID
         * rather than an exception.
         */
        public StringMimeType as(FORMAT_TYPE type) {
            if(type == FORMAT_TYPE.JSON)
                try {
                    return new StringMimeType(FORMAT_TYPE.JSON, _json.get().stringify(_content).getOrRethrow());
                } catch(Exception ignored) {
                    return Option.INVALID; }

            throw new IllegalArgumentException("Builder only supports JSON at the moment"); }

        @Override public String toString() { return _content.toString(); }

        /**
         * A JSON StringMimeType is parsed into a map, which must be an object, so "[1]" fails.
         * Maps and iterables are copied recursively into LinkedHashMap and ArrayList, so the
         * builder holds its own containers. Any failure is rethrown as IllegalArgumentException.
         */
        private Object preprocessValue(Object o) {
            try {
                if(o instanceof StringMimeType) {
                    if(((StringMimeType)o).getType() != FORMAT_TYPE.JSON) throw new IllegalArgumentException("Expecting JSON data, got " + ((StringMimeType)o).getType());
                    try { o = _json.get().parse(((StringMimeType)o).getContent(), Map.class).getOrRethrow(); }
                    catch(Exception ex) { throw new IllegalArgumentException("Illegal JSON data: " + o, ex); }}

                if(o instanceof Map) {
                    Map parsed = (Map)o;
                    Map result = new LinkedHashMap();
                    for(Object key : parsed.keySet())
                        result.put(key, preprocessValue(parsed.get(key)));
                    o = result; }

                if(o instanceof Iterable) {
                    Iterable parsed = (Iterable)o;
                    Collection result = new ArrayList();
                    for(Object i : parsed)
                        result.add(preprocessValue(i));
                    o = result; }

                return o; }
            catch(Exception ex) {throw new IllegalArgumentException(ex); }}}

    // Walks a dotted key down the nested maps; yields the last key segment paired with the map holding it
    private static Map.Entry<String, Map> resolveNamespacedKey(Map<String, Object> map, String key, boolean createMissingKeys) {
        // The key is split at the first dot each time, so "a.b.c" walks a and then b and returns
        // "c" with the map found at a.b. A missing or null segment ends the walk with null when
        // createMissingKeys is false; otherwise a new LinkedHashMap is put in its place.
        while(key.contains(".")) {
            String[] pieces = key.split("\\.", 2);
            String pathKey = pieces[0];
            key = pieces[1];
            if(map.get(pathKey) == null) {
                if(!createMissingKeys) return null;
                map.put(pathKey, new LinkedHashMap()); }
            map = (Map)map.get(pathKey); }

        final String finalKey = key;
        final Map    finalMap = map;
        return new Map.Entry<String, Map>() {
            @Override public String getKey() { return finalKey; }
            @Override public Map getValue() { return finalMap; }
            @Override public Map setValue(Map map) { throw new UnsupportedOperationException(); }}; }
}
