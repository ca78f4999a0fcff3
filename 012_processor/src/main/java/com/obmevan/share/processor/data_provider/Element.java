/*
 * Defines the common contract for pipeline data elements, which turn themselves into MIME-tagged
 * strings and fill themselves from them, together with a base implementation, an open-ended type
 * descriptor and the JSON serializer that ties them together. Serializer.Default reads an element
 * by looking at the "@class" key of its JSON, loading that class reflectively and calling populate
 * on a new instance. It writes an element by calling to and quoting the result when it is not
 * valid JSON. The same serializer turns element maps, processing graphs and media packages into
 * nested JSON, reusing elementToString for every embedded element and mapToString for node
 * configuration. JacksonModule lets an ObjectMapper send Element, MediaPackage and Graph values
 * through a given Serializer.
 */
package com.obmevan.share.processor.data_provider;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.Flag;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.graph.Graph;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.json.parsing.StringMimeType.FORMAT_TYPE;
import com.obmevan.share.utils.reflection.ReflectionUtilities;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.CaseFormat;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jodd.util.StringUtil;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.SerializerBase;

public interface Element {
   public static final String NAME = Element.class.getName();
   public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

   /**
    * Key whose text value names the concrete class to load; elementFromString reads it only from
    * the top level of the parsed JSON.
    */
   public static final String CLASS_ANNOTATION_IDENTIFIER = "@class";
   /**
    * Key of the tag list that Default.populate reads, with an empty list used when the key is
    * absent.
    */
   public static final String TAG_FIELD_IDENTIFIER = "tags";

   /**
    * Produces the element's string form; Serializer.Default always calls it with an empty id and
    * keeps the trimmed result verbatim when it is valid JSON.
    */
   public StringMimeType to(String id);
   /**
    * Fills this element from a string form; elementFromString calls it right after creating the
    * instance reflectively and ignores the returned flag.
    */
   public boolean populate(StringMimeType stringVO);

   /**
    * The annotation keeps Jackson bean serialization from writing the type into mapper-produced
    * JSON.
    */
   @JsonIgnore
   public TYPE getType();
   public String getID();
   public void setID(final String id);
   public String getName();
   public void setName(final String name);
   public List<String> getTags();
   public void setTags(final List<String> tags);

   /**
    * Base implementation holding id, name and tags. Its type is ANY and its string form is always
    * an empty JSON object, so populate reads id, name and tags but to never writes them back.
    */
   public class Default implements Element {
      /**
       * Starts as the shared empty list, so getTags never returns null before a setter or populate
       * runs.
       */
      private List<String> _tags = Collections.emptyList();
      private String _id;
      private String _name;

      @Override
      public List<String> getTags() {
         return _tags;
      }
      @Override
      public void setTags(final List<String> tags) {
         // Copies into an immutable list, so later changes to the caller's list are not seen;
         // Guava's copyOf rejects a null list or null entries with a NullPointerException.
         _tags = ImmutableList.copyOf(tags);
      }
      @Override
      public String getID() {
         return _id;
      }
      @Override
      public void setID(final String id) {
         _id = id;
      }
      @Override
      public String getName() {
         return _name;
      }
      @Override
      public void setName(final String name) {
         _name = name;
      }
      /**
       * Copies only the tags from the other element; id and name are left unchanged.
       */
      public boolean populate(final Element element) {
         setTags(element.getTags());
         return true;
      }

      @Override
      public Element.TYPE getType() {
         return Element.TYPE.ANY;
      }
      @Override
      public boolean populate(final StringMimeType stringVO) {
         final DataStructure navigator = DataStructure.create(stringVO);

         // Both lookups use the key names held in Fields, "id" and "name".
         _id = navigator.get(Fields.ID).to(String.class).getVal();
         _name = navigator.get(Fields.NAME).to(String.class).getVal();

         // A missing tags key yields an empty list; the value is stored as returned rather than
         // through setTags, so it is not copied into an immutable list.
         _tags = navigator.get(Element.TAG_FIELD_IDENTIFIER).or(Collections.emptyList()).to(List.class).getVal();
         return true;
      }

      /**
       * Ignores the id argument and returns "{}", which elementToString passes through unchanged
       * because it is valid JSON.
       */
      @Override
      public StringMimeType to(final String id) {
         return new StringMimeType(FORMAT_TYPE.JSON, "{}");
      }
   }

   /**
    * JSON key names read by Default.populate; the private constructor keeps the class from being
    * instantiated.
    */
   public class Fields {
      public static final String ID = "id";
      public static final String NAME = "name";

      private Fields() {}
   }

   /**
    * Hand-written enumeration of element types. Plain constants are found by reflection, while
    * list, group and asset types are built on demand and cached, so repeated requests with the
    * same members return the same instance.
    */
   public class TYPE {
      private final String _name;
      /**
       * Member types of a compound type; empty for every plain constant, and set to the very list
       * passed to listOf or groupOf rather than a copy.
       */
      private List<TYPE> _types = new ArrayList<>();

      public static final TYPE ANY = new TYPE("ANY");

      public static final TYPE ASSET = new TYPE("ASSET");
      public static final TYPE METADATA = new TYPE("METADATA");

      public static final TYPE TIMESTAMP = new TYPE("TIMESTAMP");
      public static final TYPE DURATION = new TYPE("DURATION");
      public static final TYPE VIDEO_FRAME = new TYPE("VIDEO_FRAME");

      public static final TYPE AUDIO_FORMAT = new TYPE("AUDIO_FORMAT");

      public static final TYPE POINT = new TYPE("POINT");
      public static final TYPE SIZE = new TYPE("SIZE");
      public static final TYPE RECTANGLE = new TYPE("RECTANGLE");
      public static final TYPE RANGE = new TYPE("RANGE");
      public static final TYPE RATIO = new TYPE("RATIO");

      public static final TYPE TEXT = new TYPE("TEXT");
      public static final TYPE TABLE_OF_CONTENTS = new TYPE("TABLE_OF_CONTENTS");
      public static final TYPE TABLE_OF_CONTENTS_ENTRY = new TYPE("TABLE_OF_CONTENTS_ENTRY");

      public static final TYPE SCENE_CHANGE = new TYPE("SCENE_CHANGE");
      public static final TYPE SCENE_CHANGE_ENTRY = new TYPE("SCENE_CHANGE_ENTRY");

      /**
       * Cache of compound types, keyed first by kind ("LIST", "GROUP" or "ASSET") and then by the
       * hash code of the member list or MIME type string; it is a plain HashMap with no
       * synchronization.
       */
      private static final Map<String, Map<Integer, TYPE>> _compoundTypes = new HashMap<>();

      private TYPE(final String name) {
         _name = name;
      }

      public List<TYPE> getTypes() {
         return _types;
      }

      /**
       * Wraps the varargs in a fixed-size list view; for example listOf(TEXT) called twice returns
       * the same instance, because both lists have the same hash code.
       */
      public static TYPE listOf(final TYPE... types) {
         return listOf(Arrays.<TYPE>asList(types));
      }
      public static TYPE listOf(final List<TYPE> types) {
         return getCompoundType("LIST", types);
      }

      public static TYPE groupOf(final TYPE... types) {
         return groupOf(Arrays.<TYPE>asList(types));
      }
      /**
       * Works like listOf but caches under "GROUP", so groupOf(TEXT) and listOf(TEXT) are distinct
       * instances with different names.
       */
      public static TYPE groupOf(final List<TYPE> types) {
         return getCompoundType("GROUP", types);
      }

      /**
       * Collects every static final field of type TYPE declared on this class, so adding a
       * constant is enough to make it visible here and in valueOf; cached compound and asset types
       * are not fields and never appear.
       */
      public static List<TYPE> values() {
         final List<TYPE> types = Lists.newArrayList();

         for (final Field field : TYPE.class.getDeclaredFields()) {
            // The type check leaves out the _compoundTypes map, and the static check leaves out
            // the instance fields _name and _types.
            if (Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers()) && field.getType() == TYPE.class) {
               try {
                  types.add((TYPE) field.get(null));
               }
               catch (final IllegalArgumentException exception) {
                  throw new RuntimeException(exception);
               }
               catch (final IllegalAccessException exception) {
                  throw new RuntimeException(exception);
               }
            }
         }

         // Each call reflects again and returns a new unmodifiable list.
         return Collections.<TYPE>unmodifiableList(types);
      }

      /**
       * Linear scan over values() with an exact, case-sensitive name match; compound names such as
       * LIST or GROUP are never found, so those types can only be obtained through listOf and
       * groupOf.
       */
      public static TYPE valueOf(final String name) {
         for (final TYPE type : TYPE.values()) {
            if (type.name().equals(name)) {
               return type;
            }
         }
         throw new IllegalArgumentException("No such value: " + name);
      }

      /**
       * Returns one cached AssetType per MIME type hash code; for example two calls with video/mp4
       * give the same instance, whose toString is ASSET(video/mp4).
       */
      public static TYPE assetOfType(final String mimeType) {
         if (!_compoundTypes.containsKey("ASSET")) {
            _compoundTypes.put("ASSET", new HashMap<Integer, TYPE>());
         }
         final Map<Integer, TYPE> assetTypes = _compoundTypes.get("ASSET");
         if (!assetTypes.containsKey(mimeType.hashCode())) {
            assetTypes.put(mimeType.hashCode(), new AssetType(mimeType));
         }

         return assetTypes.get(mimeType.hashCode());
      }
      
      /**
       * Looks up or creates the compound of the given kind keyed by members.hashCode(), so lists
       * with equal contents in the same order share one instance.
       */
      private static TYPE getCompoundType(final String typeName, final List<TYPE> members) {
         if (!_compoundTypes.containsKey(typeName)) {
            _compoundTypes.put(typeName, new HashMap<Integer, TYPE>());
         }
         final Map<Integer, TYPE> types = _compoundTypes.get(typeName);
         if (!types.containsKey(members.hashCode())) {
            final TYPE type = new TYPE(typeName);
            // When Validate.isValid rejects the member list, the compound gets a new empty list
            // instead.
            type._types = Validate.isValid(members) ? members : new ArrayList<TYPE>();

            types.put(members.hashCode(), type);
         }

         return types.get(members.hashCode());
      }

      public String name() {
         return _name;
      }

      @Override
      public String toString() {
         // Appends the member list only for compound types, so listOf(TEXT) prints LIST[TEXT]
         // while TEXT prints just TEXT.
         return _name + (_types.isEmpty() ? "" : _types);
      }

      @Override
      public int hashCode() {
         // Combines the name and the member list, the same two fields that equals compares.
         return _name.hashCode() + _types.hashCode();
      }

      @Override
      public boolean equals(final Object other) {
         // Requires the exact same runtime class, so a plain TYPE never equals an AssetType even
         // though both can be named ASSET.
         if (other == null || !(other.getClass().equals(getClass()))) {
            return false;
         }
         final TYPE otherType = (TYPE) other;

         return _name.equals(otherType._name) &&
                _types.equals(otherType._types);
      }

      /**
       * Asset type parameterised by MIME type; its name is always ASSET and its member list stays
       * empty.
       */
      private static class AssetType extends TYPE {
         final String _mimeType;

         AssetType(final String mimeType) {
            super("ASSET");
            _mimeType = mimeType;
         }

         @Override
         public String toString() {
            return "ASSET(" + _mimeType + ")";
         }

         @Override
         public int hashCode() {
            return super.hashCode() + _mimeType.hashCode();
         }

         @Override
         public boolean equals(final Object other) {
            if (other == null || !(other.getClass().equals(getClass()))) {
               return false;
            }
            final AssetType otherType = (AssetType) other;

            // Only the MIME type is compared, since the name and the empty member list are the
            // same for every asset type.
            return _mimeType.equals(otherType._mimeType);
         }
      }
   }

   public final class Builder {
      private Builder() {}

      /**
       * Builds a JSON field-name prefix for the id: for example abc becomes "abc": with quotes and
       * a trailing colon, and an id rejected by Validate.isValid gives an empty string.
       */
      public static String getID(final String id) {
         return Validate.isValid(id) ? "\"" + id + "\":" : "";
      }
   }

   /**
    * Static entry points that forward to Serializer.Default.
    */
   @Deprecated
   public final class Factory {
      /**
       * One shared Serializer.Default serves every call to both factory methods.
       */
      private static final Serializer SERIALIZER = new Serializer.Default();
      public static Optional<Element> from(final StringMimeType stringVO) {
         return SERIALIZER.elementFromString(stringVO);
      }
      public static <ELEMENT extends Element> Optional<ELEMENT> from(final StringMimeType stringVO, final Class<ELEMENT> elementClass) {
         return SERIALIZER.elementFromString(stringVO, elementClass);
      }
   }

   /**
    * Converts elements, element maps, graphs and media packages to and from StringMimeType values;
    * Default turns IOExceptions raised while parsing or writing into an absent Optional.
    */
   public interface Serializer {
      public Optional<Element> elementFromString(final StringMimeType stringVO);
      public <ELEMENT extends Element> Optional<ELEMENT> elementFromString(final StringMimeType stringVO, final Class<ELEMENT> elementClass);
      public Optional<StringMimeType> elementToString(final Element element);

      public <ELEMENT extends Element> Optional<ElementMap> mapFromString(final StringMimeType stringVO);
      public <ELEMENT extends Element> Optional<StringMimeType> mapToString(final Map<String, ELEMENT> map);

      public Optional<StringMimeType> mediaPackageToString(final MediaPackage mediaPackage);

      public Optional<StringMimeType> graphToString(final Graph<?> graph);

      /**
       * Apart from its mapper it holds no state; the nested Keys class fixes the JSON field names
       * it writes.
       */
      public class Default implements Serializer {
         private static class Keys {
            public static final String ID = "id";
            public static final String ROOT = "root";
            public static final String CREATION_DATE = "creationDate";
            public static final String TITLE = "title";

            public static final String OUTPUTS = "outputs";
            public static final String PRE_PROCESSING = "preProcessing";
            public static final String POST_PROCESSING = "postProcessing";
            public static final String PUBLISHING = "publishing";

            public static final String TYPE = "type";
            public static final String ENTRY = "entry";
            public static final String FILE = "file";
            public static final String ELEMENT = "element";
            public static final String SOURCES = "sources";

            public static final String STATE = "state";
            public static final String NODE_ID = "nodeID";
            public static final String STATUS = "status";
            public static final String SOURCE_ID = "sourceID";
            public static final String PROCESSING = "processing";
            public static final String NODES = "nodes";
            public static final String WORKING_DIR = "workingDir";
            public static final String CONNECTED_TO = "connectedTo";
            public static final String CONFIG = "config";

            public static final String CONSUMES = "consumes";

            public static final String EXCEPTION = "exception";
            public static final String MESSAGE = "message";
            public static final String PROGRESS = "progress";
         }

         /**
          * Used only to parse trees and to create generators; no module is registered on it, so
          * JacksonModule plays no part here.
          */
         private final ObjectMapper _mapper = new ObjectMapper();

         @Override
         public Optional<Element> elementFromString(final StringMimeType stringVO) {
            return elementFromString(stringVO, Element.class);
         }
         /**
          * Chooses the element class in this order: a requested Raw, then the JSON class key, then
          * Primitive or Flag conversion for content that has no class key; an IOException while
          * parsing yields Raw.
          */
         @Override
         public <ELEMENT extends Element> Optional<ELEMENT> elementFromString(final StringMimeType stringVO, final Class<ELEMENT> elementClass) {
            // What counts as valid is decided by StringMimeType; invalid input never reaches the
            // parser.
            if (!stringVO.isValid()) {
               return Optional.absent();
            }

            // Asking for Raw skips parsing entirely and wraps the content whatever its format.
            if (elementClass == Raw.class) {
               return Optional.<ELEMENT>of((ELEMENT) new Raw(stringVO));
            }

            // Only JSON content is parsed; any other format that gets this far ends absent.
            if (stringVO.getType() == FORMAT_TYPE.JSON) {
               try {
                  final JsonNode parsedJSON = _mapper.readTree(stringVO.getContent());
                  // get returns null when the key is missing or when the root is not an object,
                  // such as a bare number or string.
                  final JsonNode classNode = parsedJSON.get(Element.CLASS_ANNOTATION_IDENTIFIER);
                  
                  // Content without a class key is treated as the class named by Raw.NAME.
                  final String classAttribute = classNode != null ? classNode.getTextValue() : Raw.NAME;
                  // A class key whose value is not a JSON string, such as a number, gives a null
                  // text value and ends absent.
                  if (classAttribute == null) {
                     return Optional.<ELEMENT>absent();
                  }
                  try {
                     // Loads the class without running its static initializers; those run only if
                     // an instance is later created.
                     final Class loadedClass = Class.forName(classAttribute, false, Element.class.getClassLoader());
                     // The loaded class does not fit the requested type; the only way out is
                     // converting Raw content into a Primitive or a Flag.
                     if (!elementClass.isAssignableFrom(loadedClass)) {
                        if (loadedClass == Raw.class) {
                           // Primitive is built from the root node's scalar kind, checked in the
                           // order text, int, long, double; for example content 42 parses as an
                           // int node and yields Primitive(42), while true matches none of these
                           // and ends absent.
                           if (elementClass == Primitive.class) {
                              if (parsedJSON.isTextual()) {
                                 return (Optional<ELEMENT>)Optional.<ELEMENT>of((ELEMENT) new Primitive(parsedJSON.asText()));
                              }
                              else if (parsedJSON.isInt()) {
                                 return (Optional<ELEMENT>)Optional.<ELEMENT>of((ELEMENT) new Primitive(parsedJSON.asInt()));
                              }
                              else if (parsedJSON.isLong()) {
                                 return (Optional<ELEMENT>)Optional.<ELEMENT>of((ELEMENT) new Primitive(parsedJSON.asLong()));
                              }
                              else if (parsedJSON.isDouble()) {
                                 return (Optional<ELEMENT>)Optional.<ELEMENT>of((ELEMENT) new Primitive(parsedJSON.asDouble()));
                              }
                           }
                           else if (elementClass == Flag.class) {
                              return Optional.<ELEMENT>of((ELEMENT) new Flag(parsedJSON.asBoolean()));
                           }
                        }
                        return Optional.<ELEMENT>absent();
                     }

                     // Assignable and Raw, as when Element is requested and no class key is
                     // present: the whole original content is kept unparsed.
                     if (loadedClass == Raw.class) {
                        return Optional.<ELEMENT>of((ELEMENT) new Raw(stringVO));
                     }
                     else {
                        // Any other class is instantiated reflectively and filled from the same
                        // full string, so populate sees the class key as well.
                        final ELEMENT element = (ELEMENT) ReflectionUtilities.create(loadedClass);
                        element.populate(stringVO);

                        return Optional.<ELEMENT>of(element);
                     }
                  }
                  catch (ClassNotFoundException exception) {
                     // Unknown class: nothing can be built from this content.
                  }
               }
               catch (IOException exception) {
                  // Not JSON: store as a raw entry
                  return Optional.<ELEMENT>of((ELEMENT) new Raw(stringVO));
               }
            }

            // Reached for non-JSON formats and for class names that cannot be loaded.
            return Optional.<ELEMENT>absent();
         }
         @Override
         public Optional<StringMimeType> elementToString(final Element element) {
            // Null gives absent; callers in this class unwrap with get(), so for them a null
            // element throws IllegalStateException.
            if (element == null) {
               return Optional.absent();
            }

            // Always calls to with an empty id and trims surrounding whitespace before checking
            // the result.
            final String rawValue = element.to("").getContent().trim();
            if (FORMAT_TYPE.JSON.isValidContent(rawValue)) {
               return Optional.<StringMimeType>of(new StringMimeType(FORMAT_TYPE.JSON, rawValue));
            }

            // Content that is not JSON is wrapped as a JSON string using Java escaping, so hello
            // becomes "hello" and a line break inside becomes the two characters \n.
            return Optional.<StringMimeType>of(new StringMimeType(FORMAT_TYPE.JSON, "\"" + StringUtil.escapeJava(rawValue) + "\""));
         }

         /**
          * Expects a JSON object whose values are element strings; content that cannot be parsed
          * yields absent.
          */
         @Override
         public <ELEMENT extends Element> Optional<ElementMap> mapFromString(final StringMimeType stringVO) {
            try {
               // LinkedHashMap keeps the keys in document order.
               final Map<String, ELEMENT> map = Maps.newLinkedHashMap();

               final JsonNode json = _mapper.readTree(stringVO.getContent());
               final Iterator<Map.Entry<String, JsonNode>> fields = json.getFields();
               while (fields.hasNext()) {
                  final Map.Entry<String, JsonNode> entry = fields.next();
                  // Each value is re-serialized and parsed on its own, so a class key nested in a
                  // value picks that element's class; a value that cannot become an element is
                  // still stored, as null.
                  map.put(entry.getKey(),
                          (ELEMENT) elementFromString(new StringMimeType(FORMAT_TYPE.JSON, entry.getValue().toString()))
                              .orNull());
               }

               return Optional.<ElementMap>of(new ElementMap((Map) map));
            }
            catch (final IOException exception) {
               return Optional.absent();
            }
         }
         

         /**
          * Every value must be non-null, because elementToString returns absent for null and get()
          * then throws IllegalStateException; values are embedded raw, so they appear as nested
          * JSON rather than as strings.
          */
         @Override
         public <ELEMENT extends Element> Optional<StringMimeType> mapToString(final Map<String, ELEMENT> map) {
            try {
               final StringWriter out = new StringWriter();
               final JsonGenerator generator = _mapper.getJsonFactory().createJsonGenerator(out);

               generator.writeStartObject();
               for (final Map.Entry<String, ELEMENT> entry : map.entrySet()) {
                  generator.writeFieldName(entry.getKey());
                  generator.writeRawValue(elementToString(entry.getValue()).get().getContent());
               }
               generator.writeEndObject();
               generator.flush();

               return Optional.<StringMimeType>of(new StringMimeType(FORMAT_TYPE.JSON, out.toString()));
            }
            catch (IOException exception) {
               return Optional.absent();
            }
         }

         /**
          * Produces an object with a single nodes array holding one object per node, in the order
          * graph.nodes() yields them.
          */
         @Override
         public Optional<StringMimeType> graphToString(final Graph<?> graph) {
            try {
               final StringWriter out = new StringWriter();
               final JsonGenerator generator = _mapper.getJsonFactory().createJsonGenerator(out);

               generator.writeStartObject();
               generator.writeFieldName(Keys.NODES);
               generator.writeStartArray();
               for (final Graph.Node<?> node : graph.nodes()) {
                  writeNodeJson(node, generator);
               }
               generator.writeEndArray();
               generator.writeEndObject();

               generator.flush();

               return Optional.<StringMimeType>of(new StringMimeType(FORMAT_TYPE.JSON, out.toString()));
            }
            catch (final IOException exception) {
               return Optional.absent();
            }
         }

         /**
          * Writes id, title and creationDate, then root when present, then the outputs, sources
          * and publishing objects, which are written even when empty, and finally processing only
          * when the package has a graph.
          */
         @Override
         public Optional<StringMimeType> mediaPackageToString(final MediaPackage mediaPackage) {
            try {
               final StringWriter out = new StringWriter();
               final JsonGenerator generator = _mapper.getJsonFactory().createJsonGenerator(out);

               generator.writeStartObject();
               generator.writeStringField(Keys.ID, mediaPackage.getID());
               generator.writeStringField(Keys.TITLE, mediaPackage.getTitle());
               // The creation date is stored as the number returned by getTime().
               generator.writeNumberField(Keys.CREATION_DATE, mediaPackage.getCreationDate().getTime());

               if (mediaPackage.getRoot().isPresent()) {
                  generator.writeStringField(Keys.ROOT, mediaPackage.getRoot().get().getAbsolutePath());
               }
               generator.writeFieldName(Keys.OUTPUTS);
               writeOutputsJson(mediaPackage, generator);

               generator.writeFieldName(Keys.SOURCES);
               writeSourcesJson(mediaPackage, generator);

               generator.writeFieldName(Keys.PUBLISHING);
               writePublishingJson(mediaPackage, generator);

               if (mediaPackage.getGraph().isPresent()) {
                  generator.writeFieldName(Keys.PROCESSING);
                  // The graph is embedded as nested JSON; if graphToString returns absent, get()
                  // throws instead of this method returning absent.
                  generator.writeRawValue(graphToString(mediaPackage.getGraph().get()).get().getContent());
               }

               generator.writeEndObject();

               generator.flush();

               return Optional.<StringMimeType>of(new StringMimeType(FORMAT_TYPE.JSON, out.toString()));
            }
            catch (final IOException exception) {
               return Optional.absent();
            }
         }

         /**
          * Writes one object per output key with entry, type, optional file, element, source ids
          * and pre- and post-processing node ids, followed by the shared node, state and status
          * fields.
          */
         private void writeOutputsJson(final MediaPackage mediaPackage, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();

            for (final Map.Entry<String, MediaPackage.Output> entry : mediaPackage.getOutputs().entrySet()) {
               final MediaPackage.Output output = entry.getValue();
               generator.writeFieldName(entry.getKey());
               generator.writeStartObject();

               generator.writeFieldName(Keys.ENTRY);
               generator.writeString(output.getEntry());


               generator.writeFieldName(Keys.TYPE);
               generator.writeString(output.getType());

               if (output.getFile().isPresent()) {
                  generator.writeFieldName(Keys.FILE);
                  final File outputFile = output.getFile().get();

                  final File mediaPackageRoot = mediaPackage.getRoot().orNull();
                  String path = outputFile.getAbsolutePath();
                  if (mediaPackageRoot != null) {
                     // Makes the path relative by dropping the root path plus one separator; for
                     // example root /data/pkg and file /data/pkg/out/a.mp4 give out/a.mp4. The
                     // file must lie inside the root for this to hold.
                     path = path.substring(mediaPackageRoot.getAbsolutePath().length() + 1);
                  }
                  generator.writeString(path);
               }

               generator.writeFieldName(Keys.ELEMENT);
               generator.writeRawValue(elementToString(output.getElement()).get().getContent());
               
               generator.writeFieldName(Keys.SOURCES);
               generator.writeStartArray();
               // Sources are written as their getSourceID values.
               for (final MediaPackage.Source source : output.getSources()) {
                  generator.writeString(source.getSourceID());
               }
               generator.writeEndArray();

               generator.writeFieldName(Keys.PRE_PROCESSING);
               generator.writeStartArray();
               // Processing steps are written as node ids, matching the nodeID fields that
               // writeNodeJson writes for graph nodes.
               for (final Graph.Node<?> node : output.getPreProcessing()) {
                  generator.writeNumber(node.id());
               }
               generator.writeEndArray();

               generator.writeFieldName(Keys.POST_PROCESSING);
               generator.writeStartArray();
               for (final Graph.Node<?> node : output.getPostProcessing()) {
                  generator.writeNumber(node.id());
               }
               generator.writeEndArray();


               // Must come last, so the node, state and status fields land inside this output's
               // object before it is closed.
               writeMediaPackageElementJson(output, generator);

               generator.writeEndObject();
            }

            generator.writeEndObject();
         }

         /**
          * Writes one object per source key with its sourceID, one field per element type it
          * carries, and then the shared node, state and status fields.
          */
         private void writeSourcesJson(final MediaPackage mediaPackage, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();

            for (final Map.Entry<String, MediaPackage.Source> entry : mediaPackage.getSources().entrySet()) {
               final MediaPackage.Source source = entry.getValue();
               generator.writeFieldName(entry.getKey());
               generator.writeStartObject();

               generator.writeFieldName(Keys.SOURCE_ID);
               generator.writeString(source.getSourceID());

               for (final Class<? extends Element> elementType : source.getElementTypes()) {
                  // Field names come from the element class's simple name in lower camel case, so
                  // a class named TableOfContents gives the key tableOfContents.
                  final String key = CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, elementType.getSimpleName());
                  // Every listed type must have an element present, since the Optional is
                  // unwrapped with get().
                  final Element element = source.<Element>getElementOfType((Class<Element>) elementType).get();

                  generator.writeFieldName(key);
                  generator.writeRawValue(elementToString(element).get().getContent());
               }

               writeMediaPackageElementJson(source, generator);

               generator.writeEndObject();
            }

            generator.writeEndObject();
         }

         /**
          * Writes one object per destination key with a consumes array of output keys, an outputs
          * object holding each destination output's element, and the shared node, state and status
          * fields.
          */
         @SuppressWarnings("unchecked")
         private void writePublishingJson(final MediaPackage mediaPackage, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();

            for (final Map.Entry<String, MediaPackage.Destination> entry : mediaPackage.getPublishing().entrySet()) {
               final MediaPackage.Destination destination = entry.getValue();
               generator.writeFieldName(entry.getKey());
               generator.writeStartObject();

               generator.writeFieldName(Keys.CONSUMES);
               generator.writeStartArray();

               final Set<MediaPackage.Output> consumes = destination.getConsumes();


               // Walks the package's outputs rather than the consumed set, so only outputs that
               // exist in the package can be named, each at most once and in the package's output
               // order.
               for (final Map.Entry<String, MediaPackage.Output> outEntry : mediaPackage.getOutputs().entrySet()) {
                  final MediaPackage.Output output = outEntry.getValue();

                  final Graph.Node<?> node = output.getNode().orNull();
                  final File file = output.getFile().orNull();
                  final Element element = output.getElement();

                  // The label lets the first match end the inner loop, so an output matching
                  // several consumed entries is still written once.
                  o: for (final MediaPackage.Output consumedOutput : consumes) {
                     final Graph.Node<?> otherNode = consumedOutput.getNode().orNull();
                     final Element otherElement = consumedOutput.getElement();
                     final File otherFile = consumedOutput.getFile().orNull();

                     final boolean isSameObject = consumedOutput.equals(output);
                     if (isSameObject) {
                        generator.writeString(outEntry.getKey());
                        break o;
                     }

                     final boolean isSameFile = file != null && otherFile != null && file.equals(otherFile);
                     if (isSameFile) {
                        generator.writeString(outEntry.getKey());
                        break o;
                     }

                     // Slow fallback: compares entry names, nodes and serialized elements.
                     final boolean isSameEntryName = consumedOutput.getEntry().equals(output.getEntry());
                     // Two outputs without nodes count as the same node, so for them an equal
                     // entry name alone is enough to match.
                     final boolean isSameNode = (node == null && otherNode == null) ||
                                                (node != null && otherNode != null && node.id() == otherNode.id());
                     // Falls back to comparing serialized forms, which serializes both elements on
                     // every comparison that reaches this line.
                     final boolean isSameElement = element.equals(otherElement) ||
                                                   elementToString(element).get().getContent().equals(elementToString(otherElement).get().getContent());

                     // An equal entry name is required in both cases, paired with either the same
                     // node id or an equal element.
                     if ((isSameEntryName && isSameNode) || (isSameEntryName && isSameElement)) {
                        generator.writeString(outEntry.getKey());
                        break o;
                     }
                  }
               }
               generator.writeEndArray();

               generator.writeFieldName(Keys.OUTPUTS);
               generator.writeStartObject();

               // Unlike consumes, these entries are written under the destination's own keys and
               // carry only the element.
               for (final Map.Entry<String, MediaPackage.Output> output : destination.getOutputs().entrySet()) {
                  generator.writeFieldName(output.getKey());
                  generator.writeStartObject();

                  generator.writeFieldName(Keys.ELEMENT);
                  generator.writeRawValue(elementToString(output.getValue().getElement()).get().getContent());

                  generator.writeEndObject();
               }

               generator.writeEndObject();

               writeMediaPackageElementJson(destination, generator);

               generator.writeEndObject();
            }

            generator.writeEndObject();
         }

         /**
          * Shared trailer for outputs, sources and destinations; each group is written only when
          * its Optional is present, and the caller must leave its enclosing object open.
          */
         private void writeMediaPackageElementJson(final MediaPackage.MediaPackageElement element, final JsonGenerator generator) throws IOException {
            if (element.getNode().isPresent()) {
               generator.writeFieldName(Keys.NODE_ID);
               generator.writeNumber(element.getNode().get().id());
            }

            // State is written as an object with type, progress and message, the message omitted
            // when it is null.
            if (element.getState().isPresent()) {
               final Processor.STATE state = element.getState().get();
               generator.writeFieldName(Keys.STATE);
               generator.writeStartObject();

               generator.writeFieldName(Keys.TYPE);
               generator.writeString(state.getType().name());

               generator.writeFieldName(Keys.PROGRESS);
               generator.writeNumber(state.getProgress());

               if (state.getMessage() != null) {
                  generator.writeFieldName(Keys.MESSAGE);
                  generator.writeString(state.getMessage());
               }

               generator.writeEndObject();
            }

            if (element.getStatus().isPresent()) {
               final Processor.STATUS status = element.getStatus().get();
               generator.writeFieldName(Keys.STATUS);
               generator.writeStartObject();

               generator.writeFieldName(Keys.TYPE);
               generator.writeString(status.getType().name());

               // Only the exception message is written, not its class or stack trace.
               if (status.hasException()) {
                  generator.writeFieldName(Keys.EXCEPTION);
                  generator.writeStartObject();
                  generator.writeFieldName(Keys.MESSAGE);
                  generator.writeString(status.getException().getMessage());
                  generator.writeEndObject();
               }

               generator.writeEndObject();
            }
         }

         /**
          * Children are written as ids only, so the graph's edges can be rebuilt only from the
          * connectedTo arrays.
          */
         private void writeNodeJson(final Graph.Node<?> node, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();

            generator.writeFieldName(Keys.NODE_ID);
            generator.writeNumber(node.id());

            generator.writeFieldName(Keys.WORKING_DIR);
            generator.writeString(node.workingDir().getAbsolutePath());

            generator.writeFieldName(Keys.CONNECTED_TO);
            generator.writeStartArray();
            for (final Graph.Node<?> child : node.children()) {
               generator.writeNumber(child.id());
            }
            generator.writeEndArray();

            generator.writeFieldName(Keys.CONFIG);
            // The config map is serialized and then written as a JSON string value, so it appears
            // escaped inside quotes rather than as a nested object, unlike the processing graph.
            generator.writeString(mapToString(node.config()).get().getContent());

            generator.writeEndObject();
         }
      }

      /**
       * Jackson module that wraps a SimpleModule and registers serializers for Element,
       * MediaPackage and Graph, each forwarding to the Serializer given at construction;
       * registering it on an ObjectMapper sends those values through that Serializer.
       */
      class JacksonModule extends Module {
         private final SimpleModule _delegate = new SimpleModule("Element.Serializer Module", new Version(1, 0, 0, ""));
         @Override
         public String getModuleName() {
            return _delegate.getModuleName();
         }
         @Override
         public Version version() {
            return _delegate.version();
         }
         public JacksonModule(final Serializer serializer) {
            _delegate.addSerializer(Element.class, new ElementSerializerImpl(serializer));
            _delegate.addSerializer(MediaPackage.class, new MediaPackageSerializerImpl(serializer));
            _delegate.addSerializer(Graph.class, new GraphSerializerImpl(serializer));
         }

         /**
          * Delegating setup lets the wrapped SimpleModule install its serializers into the mapper.
          */
         @Override
         public void setupModule(final SetupContext context) {
            _delegate.setupModule(context);
         }

         /**
          * Writes the Serializer's JSON raw into the generator, so the output is nested JSON; an
          * absent result makes get() throw IllegalStateException during serialization.
          */
         private static class ElementSerializerImpl extends SerializerBase<Element> {
            private final Serializer _serializer;
            public ElementSerializerImpl(final Serializer serializer) {
               super(Element.class);
               _serializer = serializer;
            }

            @Override
            public void serialize(final Element element, final JsonGenerator generator, final SerializerProvider provider) throws IOException, JsonGenerationException {
               generator.writeRawValue(_serializer.elementToString(element).get().getContent());
            }
         }
         /**
          * Same raw forwarding as ElementSerializerImpl, through mediaPackageToString.
          */
         private static class MediaPackageSerializerImpl extends SerializerBase<MediaPackage> {
            private final Serializer _serializer;
            public MediaPackageSerializerImpl(final Serializer serializer) {
               super(MediaPackage.class);
               _serializer = serializer;
            }

            @Override
            public void serialize(final MediaPackage mediaPackage, final JsonGenerator generator, final SerializerProvider provider) throws IOException, JsonGenerationException {
               generator.writeRawValue(_serializer.mediaPackageToString(mediaPackage).get().getContent());
            }
         }
         /**
          * Same raw forwarding as ElementSerializerImpl, through graphToString.
          */
         private static class GraphSerializerImpl extends SerializerBase<Graph> {
            private final Serializer _serializer;
            public GraphSerializerImpl(final Serializer serializer) {
               super(Graph.class);
               _serializer = serializer;
            }

            @Override
            public void serialize(final Graph graph, final JsonGenerator generator, final SerializerProvider provider) throws IOException, JsonGenerationException {
               generator.writeRawValue(_serializer.graphToString(graph).get().getContent());
            }
         }
      }
   }
}
