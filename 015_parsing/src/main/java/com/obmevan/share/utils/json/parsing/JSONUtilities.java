/*
 * Static helpers that turn JSON text into plain Java values (maps, lists, strings, booleans,
 * doubles) and back, each through the calling thread's own ObjectMapper. The untyped parse checks
 * the first character of the trimmed text and hands off to the typed helpers, and these return
 * null or false on IOException rather than throwing. The parse and stringify methods that take
 * features switch those serialization features on for the length of the call and restore their
 * earlier states in a finally block. The file helpers read and write through jodd FileUtil, and
 * unclassify strips "@class" keys from nested structures.
 */
package com.obmevan.share.utils.json.parsing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileUtil;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

@Deprecated
public class JSONUtilities {
    public interface Translator<T> {
        public T unmapify(Map<String, Object> data);
        public Map<String, Object> mapify(T object); }

    private static final Logger LOGGER = Logger.getLogger(JSONUtilities.class.getSimpleName());

    public static Object parse(String jsonData, SerializationConfig.Feature... features) {return parse(jsonData, true, features);}
    public static Object parse(String jsonData, boolean ignored, SerializationConfig.Feature... features) {
        if(jsonData == null) return null;

        // Each feature's state before the call is recorded first, so the finally block can restore
        // it: a feature that was already on stays on, and one that was off is switched off again.
        Map<SerializationConfig.Feature, Boolean> featureInitialValues = new HashMap<SerializationConfig.Feature, Boolean>();
        for(SerializationConfig.Feature f : features) {
            featureInitialValues.put(f, getObjectMapper().getSerializationConfig().isEnabled(f));
            getObjectMapper().getSerializationConfig().enable(f); }

        jsonData = jsonData.trim();

        try {
            if(jsonData.startsWith("{")) return parseMap(jsonData);
            // The text is read as an Object[] and then wrapped as an unmodifiable list; if the
            // array fails to parse, null passes through.
            if(jsonData.startsWith("[")) return getListFromArray(parseArray(jsonData));
            if(jsonData.startsWith("\"")) return parseString(jsonData);
            // Only the exact lowercase words count here; "TRUE" falls through to the number
            // attempt and gives null.
            if(jsonData.equals("true") || jsonData.equals("false")) return parseBoolean(jsonData);
            // Any other text is tried as a double: "12" gives 12.0, while "null" or malformed text
            // gives null.
            try {
                return Double.parseDouble(jsonData);
            } catch(NumberFormatException nfe) {
                return null; }

        } finally {
            for(SerializationConfig.Feature f : features) {
                if(featureInitialValues.get(f))
                    getObjectMapper().getSerializationConfig().enable(f);
                else
                    getObjectMapper().getSerializationConfig().disable(f); }}}

    /**
     * An IOException is logged at WARNING and turned into null; the doubled quotes in the pattern
     * print as literal quotes around the input.
     */
    public static <T> T parse(String jsonData, Class<T> objectClass) {
        if(jsonData == null)
            return null;

        T result;
        try {
            result = getObjectMapper().readValue(jsonData, objectClass);
        } catch(IOException e) {
            LOGGER.log(Level.WARNING, "Problem with parsing ''{0}'' IOException: {1}", new Object[]{jsonData, e});
            result = null; }

        return result; }

    public static Map<String, Object> parseMap(String jsonData) {
        return parseMap(jsonData, false); }

    /**
     * Jackson reads the text into a HashMap, and only the outer map is wrapped as unmodifiable, so
     * nested values stay as Jackson built them.
     */
    public static Map<String, Object> parseMap(String jsonData, boolean noPostProcessing) {
        if(jsonData == null)
            return null;

        Map<String, Object> result;
        try {
            result = getObjectMapper().readValue(jsonData, HashMap.class);
            if(result != null)
                result = Collections.unmodifiableMap(result);
        } catch(IOException e) { result = null; }

        return result; }

    public static List parseList(String jsonData) {
        return parseList(jsonData, false); }

    /**
     * A null from parseArray, which means the text failed to parse, comes out of getListFromArray
     * as null.
     */
    public static List parseList(String jsonData, boolean noPostProcessing) {
        if(jsonData == null)
            return null;

        return getListFromArray(parseArray(jsonData, noPostProcessing)); }

    public static Object[] parseArray(String jsonData) {
        return parseArray(jsonData, false); }

    public static Object[] parseArray(String jsonData, boolean noPostProcessing) {
        if(jsonData == null)
            return null;

        Object[] result;
        try {
            result = getObjectMapper().readValue(jsonData, Object[].class); }
        catch(IOException e) {
            result = null; }

        return result; }

    /**
     * The text must be a quoted JSON string: "\"abc\"" gives abc, and a bare abc fails and gives
     * null.
     */
    public static String parseString(String jsonData) {
        if(jsonData == null)
            return null;

        String result;
        try {
            result = getObjectMapper().readValue(jsonData, String.class); }
        catch(IOException e) {
            result = null; }

        return result; }

    /**
     * The result is false for null input, for a read error and for a JSON null, because
     * Boolean.TRUE.equals(null) is false.
     */
    public static boolean parseBoolean(String jsonData) {
        if(jsonData == null)
            return false;

        boolean result;
        try {
            result = Boolean.TRUE.equals(getObjectMapper().readValue(jsonData, Boolean.class)); }
        catch(IOException e) {
            result = false; }

        return result; }

    public static String stringify(Object objective, SerializationConfig.Feature... features) {
        return stringify(objective, true, features); }

    /**
     * Features are saved, enabled and restored exactly as in parse. An IOException or a
     * StackOverflowError while writing is logged, and the method falls through to return null.
     */
    public static String stringify(Object objective, boolean ignored, SerializationConfig.Feature... features) {
        Map<SerializationConfig.Feature, Boolean> featureInitialValues = new EnumMap<SerializationConfig.Feature, Boolean>(SerializationConfig.Feature.class);
        for(SerializationConfig.Feature f : features) {
            featureInitialValues.put(f, getObjectMapper().getSerializationConfig().isEnabled(f));
            getObjectMapper().getSerializationConfig().enable(f); }

        try {
            return getObjectMapper().writeValueAsString(objective);
        } catch(StackOverflowError ex) {
            LOGGER.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        } catch(IOException ex) {
            LOGGER.log(Level.WARNING, ex.getLocalizedMessage(), ex);
        } finally {
            for(SerializationConfig.Feature f : features) {
                if(featureInitialValues.get(f))
                    getObjectMapper().getSerializationConfig().enable(f);
                else
                    getObjectMapper().getSerializationConfig().disable(f); }}
        return null; }

    /**
     * The mix-in is registered only on the calling thread's mapper and stays there for later calls
     * on that thread; other threads' mappers do not get it.
     */
    public static void addMixInAnnotations(Class target, Class mixInSource) {
        getObjectMapper().getSerializationConfig().addMixInAnnotations(target, mixInSource); }

    /**
     * A serialization or write failure surfaces as a RuntimeException wrapping an IOException.
     */
    public static void saveToFile(Object objective, File file, SerializationConfig.Feature... features) {
        try {
            String text = stringify(objective, features);
            // stringify reports failure as null, so a null is turned into an IOException here to
            // go through the same wrapping as a write error.
            if(text == null)
                throw new IOException("Could not serialize object for " + file);
            FileUtil.writeString(file, text); }
        catch(IOException ex) {
            throw new RuntimeException(ex); }}

    public static Object unclassify(Object newObject) {
        if(newObject == null)
            return null;

        if(newObject instanceof List) {
            List result = new ArrayList();
            for(Object o : (List) newObject)
                result.add(unclassify(o));

            return Collections.unmodifiableList(result); }

        if(newObject instanceof Map) {
            Map result = new LinkedHashMap();
            for(Map.Entry o : (Set<Map.Entry>) ((Map) newObject).entrySet())
                if(!o.getKey().toString().equals("@class"))
                    result.put(o.getKey(), unclassify(o.getValue()));

            return Collections.unmodifiableMap(result); }

        // An array is first turned into a list and then recursed on, so it goes through the List
        // branch above.
        if(newObject.getClass().isArray())
            return unclassify(getListFromArray(newObject));

        return newObject; }

    public static ObjectMapper getObjectMapper() {
        return _mapper.get(); }

    private static List getListFromArray(Object incoming) {
        // An array that failed to parse comes in as null and goes out as null.
        if(incoming == null)
            return null;

        // Only arrays are accepted; any other object throws IllegalArgumentException.
        if(! incoming.getClass().isArray())
            throw new IllegalArgumentException();

        Class objectType = incoming.getClass();
        List result = new ArrayList();

        // A primitive array cannot be cast to Object[], so each primitive element type is boxed
        // one by one; any array that reaches the final else holds references and can be cast to
        // Object[].
        if(objectType == int[].class) {
            for(int i : (int[]) incoming) result.add(i); } else

        if(objectType == byte[].class) {
            for(byte i : (byte[]) incoming) result.add(i); } else

        if(objectType == short[].class) {
            for(short i : (short[]) incoming) result.add(i); } else

        if(objectType == long[].class) {
            for(long i : (long[]) incoming) result.add(i); } else

        if(objectType == double[].class) {
            for(double i : (double[]) incoming) result.add(i); } else

        if(objectType == char[].class) {
            for(char i : (char[]) incoming) result.add(i); } else

        if(objectType == float[].class) {
            for(float i : (float[]) incoming) result.add(i); } else

        if(objectType == boolean[].class) {
            for(boolean i : (boolean[]) incoming) result.add(i); } else {
            for(Object o : (Object[]) incoming) result.add(o); }

        return Collections.unmodifiableList(result); }

    private static final ThreadLocal<ObjectMapper> _mapper = new ThreadLocal<ObjectMapper>() { protected ObjectMapper initialValue() {
        ObjectMapper result = new ObjectMapper();
        abstract class ignoreNoAccessor {
            @JsonIgnore public Dimension getSize() { return null; }}
        result.getSerializationConfig().addMixInAnnotations(Dimension.class, ignoreNoAccessor.class);
        abstract class ignoreNoAccessor1 {
            @JsonIgnore public Point getLocation() { return null; }}
        result.getSerializationConfig().addMixInAnnotations(Point.class, ignoreNoAccessor1.class);
        abstract class ignoreNoAccessor2 {
            @JsonIgnore public Rectangle getBounds() { return null; }}
        result.getSerializationConfig().addMixInAnnotations(Rectangle.class, ignoreNoAccessor2.class);
        abstract class ignoreNoAccessor3 {
            @JsonIgnore public Rectangle2D getBounds2D() { return null; }}
        result.getSerializationConfig().addMixInAnnotations(Rectangle2D.class, ignoreNoAccessor3.class);
        abstract class ignoreNoAccessor4 {
            @JsonIgnore public Rectangle2D getFrame() { return null; }}
        result.getSerializationConfig().addMixInAnnotations(RectangularShape.class, ignoreNoAccessor4.class);
        // With FAIL_ON_EMPTY_BEANS off, an object that has no serializable properties is written
        // as {} rather than raising an error.
        result.getSerializationConfig().disable(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS);
        // The parser accepts comments, single-quoted strings and unquoted field names, so {a:'x'}
        // parses to a map with key a.
        result.getJsonFactory().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        result.getJsonFactory().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        result.getJsonFactory().configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
        return result; }};

    /**
     * A failure to read the file gives null; otherwise the text goes through the untyped parse
     * with the given features.
     */
    public static Object readFromFile(File file, SerializationConfig.Feature... features) {
        Object result;
        try {
            result = parse(FileUtil.readString(file), features);
        } catch(IOException e) {
            result = null; }

        return result; }
}
