/*
 * Parses JSON text into Java values and serializes objects back to JSON with Jackson, returning
 * the value or the caught exception inside an Either rather than throwing. The untyped parse picks
 * a target class from the first character or literal of the trimmed text, then hands off to the
 * typed parse. All Default instances reach one lazily built ObjectMapper through getMapper.
 */
package com.obmevan.share.utils.json.parsing;

import com.obmevan.share.utils.data_structures.Either;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public interface JSON {
    public Either<?> parse(String json);
    public <T> Either<T> parse(String json, Class<T> objectType);
    public Either<String> stringify(Object object);

    public static JSON JSON = new Default();

    public static class Default implements JSON {
        @Override public Either<?> parse(String json) {
            // The input must not be null, because trim would throw before any Either is built.
            json = json.trim();
            if(json.startsWith("{")) return parse(json, Map.class);
            if(json.startsWith("[")) return parse(json, List.class);
            if(json.startsWith("\"")) return parse(json, String.class);
            if(json.equals(String.valueOf(true))) return Either.make(true);
            if(json.equals(String.valueOf(false))) return Either.make(false);
            if(json.equals("null")) return Either.make(null);
            // Any text not matched above, such as "42" or "-3.5", is read by Jackson as a Number,
            // and unreadable text comes back as an error Either.
            return parse(json, Number.class); }

        @Override public <T> Either<T> parse(String json, Class<T> objectType) {
            try {
                return Either.make(this.getMapper().readValue(json, objectType));
            } catch(Exception exception) {
                return Either.make(exception); }}

        @Override public Either<String> stringify(Object object) {
            try {
                return Either.make(this.getMapper().writeValueAsString(object));
            } catch(Exception exception) {
                return Either.make(exception); }}

        protected ObjectMapper getMapper() { return _mapper.get(); }

        /**
         * The memoizing supplier builds the mapper on the first get and then returns that same
         * instance every time.
         */
        private static final Supplier<ObjectMapper> _mapper = Suppliers.memoize(new Supplier<ObjectMapper>() { @Override public ObjectMapper get() {
            return new ObjectMapper();
        }});
    }
}
