/*
 * Wraps any Java value so that maps, lists, JavaBeans, scalars and null can all be read and
 * written through string keys and converted to other types. create picks a subclass from the
 * value's runtime type, and first decodes a StringMimeType through the serializer registered for
 * its format. Navigation with get returns another wrapper, so a missing key yields a null wrapper
 * instead of throwing, and chained lookups keep going. to(Type) rebuilds a typed value recursively
 * from keys(), values() and the scalar coercions, filling beans through setters or public fields.
 * Serializers live in one static concurrent map shared by every caller.
 */
package com.obmevan.cattura_commons.utilities.parsing;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply key access, and the coercions and to(Type) here build on keys(), get and the
 * wrapped subject.
 */
public abstract class DataStructure {
	private Object _subject;

	protected DataStructure(Object $subject) {
		_subject = $subject;
	}

	/**
	 * Order matters: an existing wrapper is returned unchanged, and a StringMimeType is decoded
	 * and then wrapped by a recursive call. The text is wrapped before unserialize, which works
	 * for the JSON serializer because it reads its input through toString. A missing serializer
	 * (null from the map) or a parse failure both end in a null wrapper, not an exception.
	 * Anything that is not a map, list, null or boxed scalar, including arrays and sets, is
	 * wrapped as a bean.
	 */
	public static DataStructure create(Object $object) {
		if ($object instanceof DataStructure) return (DataStructure) $object;
		else if ($object instanceof StringMimeType) {
			try {
				return create(_serializers.get(((StringMimeType) $object).getType()).unserialize(create($object.toString())));
			} catch (Exception $exception) {
				return new NullStructure();
			}
		} else if ($object instanceof Map) return new MapStructure((Map<?, ?>) $object);
		else if ($object instanceof List) return new ListStructure((List<?>) $object);
		else if ($object == null) return new NullStructure();
		else if ($object instanceof String || $object instanceof Number || $object instanceof Boolean || $object instanceof Character) return new PrimitiveStructure($object);
		else return new BeanStructure($object);
	}

	/**
	 * Malformed JSON therefore gives a null wrapper rather than an exception, because create
	 * swallows the parse failure.
	 */
	public static DataStructure fromJSON(String $json) {
		return create(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, $json));
	}

	/**
	 * One codec per format: create calls unserialize on incoming text, and to(FORMAT_TYPE) calls
	 * serialize and takes the result's toString.
	 */
	public static interface Serializer {
		Object serialize(Object $input);

		Object unserialize(Object $input);
	}

	/**
	 * This field must stay above the static block below, since static initializers run in textual
	 * order and registration would otherwise hit a null map.
	 */
	private static Map<StringMimeType.FORMAT_TYPE, Serializer> _serializers = Maps.newConcurrentMap();

	/**
	 * A later registration for the same format replaces the earlier one, and the concurrent map
	 * lets this run alongside lookups without further locking.
	 */
	public static void registerSerializer(StringMimeType.FORMAT_TYPE $type, Serializer $serializer) {
		_serializers.put($type, $serializer);
	}

	static {
		// Registered at class load, so fromJSON works without any setup call.
		registerSerializer(StringMimeType.FORMAT_TYPE.JSON, new Serializer() {
			@Override
			public Object serialize(Object $input) {
				return JSON.JSON.stringify($input).getOrRethrow();
			}

			@Override
			public Object unserialize(Object $input) {
				// null passes through; anything else is parsed from its string form.
				if ($input == null) return null;
				else return JSON.JSON.parse($input.toString()).getOrRethrow();
			}
		});
	}

	/**
	 * Returns the wrapped object itself, so changes made through it are visible to every wrapper
	 * of the same object.
	 */
	public Object unwrap() {
		return _subject;
	}

	public abstract DataStructure get(String $key);

	/**
	 * get(2) and get("2") are the same lookup; a map is searched with the string key too.
	 */
	public DataStructure get(int $index) {
		return get(String.valueOf($index));
	}

	public abstract List<String> keys();

	public abstract List<Integer> indices();

	public abstract void set(String $key, Object $value);

	public void set(int $index, Object $value) {
		set(String.valueOf($index), $value);
	}

	/**
	 * Built from keys() and get, so order follows keys() and each element is a fresh wrapper; for
	 * a map with non-String keys, get misses and every element comes back as a null wrapper.
	 */
	public List<DataStructure> values() {
		List<DataStructure> values = new ArrayList<DataStructure>();
		for (Object key : keys()) {
			values.add(get(key.toString()));
		}
		return Collections.unmodifiableList(values);
	}

	/**
	 * Numbers are narrowed with Number's own methods and anything else is parsed from toString; a
	 * parse failure is returned inside the Either instead of thrown.
	 */
	public Either<Double> toDouble() {
		try {
			if (_subject == null) return Either.make(null);
			return Either.make(_subject instanceof Number ? ((Number) _subject).doubleValue() : Double.parseDouble(_subject.toString()));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	public Either<Integer> toInt() {
		try {
			if (_subject == null) return Either.make(null);
			// Narrowing truncates, e.g. a Double 3.9 gives 3, while the string "3.9" fails
			// parseInt and comes back as the exception.
			return Either.make(_subject instanceof Number ? ((Number) _subject).intValue() : Integer.parseInt(_subject.toString()));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	public Either<Long> toLong() {
		try {
			if (_subject == null) return Either.make(null);
			return Either.make(_subject instanceof Number ? ((Number) _subject).longValue() : Long.parseLong(_subject.toString()));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	public Either<Short> toShort() {
		try {
			if (_subject == null) return Either.make(null);
			return Either.make(_subject instanceof Number ? ((Number) _subject).shortValue() : Short.parseShort(_subject.toString()));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	public Either<Byte> toByte() {
		try {
			if (_subject == null) return Either.make(null);
			// Narrowing wraps around, e.g. Integer 300 gives 44 because 300 - 256 = 44, while the
			// string "300" fails parseByte.
			return Either.make(_subject instanceof Number ? ((Number) _subject).byteValue() : Byte.parseByte(_subject.toString()));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	public Either<Float> toFloat() {
		try {
			if (_subject == null) return Either.make(null);
			return Either.make(_subject instanceof Number ? ((Number) _subject).floatValue() : Float.parseFloat(_subject.toString()));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	public Either<Character> toChar() {
		try {
			if (_subject == null) return Either.make(null);
			// A non-character subject uses the first character of toString, so a map {a=1} gives
			// '{', and an empty string throws inside the try and returns the exception.
			return Either.make(_subject instanceof Character ? ((Character) _subject).charValue() : toString().charAt(0));
		} catch (Exception $exception) {
			return Either.make($exception);
		}
	}

	/**
	 * Cannot fail: a number is true only when intValue is above zero (0.5 truncates to 0 and is
	 * false, as is -1), a string only when it equals "true" ignoring case ("yes" is false), and
	 * any other non-null object is true.
	 */
	public Either<Boolean> toBoolean() {
		if (_subject instanceof Boolean) return Either.make(((Boolean) _subject).booleanValue());
		else if (_subject instanceof Number) return Either.make(((Number) _subject).intValue() > 0);
		else if (_subject instanceof String) return Either.make(((String) _subject).equalsIgnoreCase(Boolean.TRUE.toString()));
		else if (_subject != null) return Either.make(true);
		else return Either.make(null);
	}

	/**
	 * Serializes the raw subject, not the wrapper; for an unregistered format the map returns null
	 * and this call throws a NullPointerException.
	 */
	public StringMimeType to(StringMimeType.FORMAT_TYPE $format) {
		return new StringMimeType($format, _serializers.get($format).serialize(_subject).toString());
	}

	/**
	 * One level deep: nested values stay raw. For a list the keys are "0", "1" and so on; for a
	 * bean they include "class" plus public fields.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = Maps.newLinkedHashMap();
		for (String key : keys()) {
			map.put(key, get(key).unwrap());
		}
		return Collections.unmodifiableMap(map);
	}

	/**
	 * e.g. get("port").or(8080) wraps 8080 when the key is missing, but returns this wrapper
	 * unchanged when the subject is non-null.
	 */
	public DataStructure or(Object $value) {
		if (this._subject == null) return DataStructure.create($value);
		else return this;
	}

	public <TYPE> Either<TYPE> to(Class<TYPE> $class) {
		return to((Type) $class);
	}

	/**
	 * Type variables, wildcards and generic array types fall back to Object, for which a non-null
	 * subject is returned as is through the isInstance branch.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <TYPE> Either<TYPE> to(Type $type) {
		Class<?> cls = null;
		Type[] innerTypes = new Type[0];
		if ($type instanceof Class<?>) cls = (Class<?>) $type;
		else if ($type instanceof ParameterizedType) {
			ParameterizedType pType = (ParameterizedType) $type;
			cls = (Class<?>) pType.getRawType();
			innerTypes = pType.getActualTypeArguments();
		}
		if (cls == null) cls = Object.class;

		// Computed up front because the long branch and the Date branch both read it; Date treats
		// it as epoch milliseconds (0 gives the epoch start) and returns asLong's failure when the
		// subject is not numeric.
		Either<Long> asLong = toLong();
		// A null subject gives an Either made from null for every target type. Branch order
		// matters: collections and arrays go first, then a subject already of the target class is
		// returned as is, so an Integer asked for as Integer skips toInt, while int.class never
		// matches isInstance and goes through toInt.
		if (this._subject == null) return Either.make(null);
		else if (Map.class.isAssignableFrom(cls)) {
			// Any Map target, including an implementation class, is answered with a modifiable
			// LinkedHashMap in keys() order.
			Map<Object, Object> map = Maps.newLinkedHashMap();
			for (String key : keys()) {
				DataStructure value = get(key);
				if (innerTypes.length > 0) {
					// With type arguments both sides convert recursively; each string key is
					// rewrapped, so for Map<Integer, String> the key "1" becomes 1 through toInt.
					map.put(create(key).to(innerTypes[0]).getOrRethrow(), value.to(innerTypes[1]).getOrRethrow());
				} else map.put(key, value.unwrap());
			}
			return Either.make((TYPE) map);
		} else if (Set.class.isAssignableFrom(cls)) {
			// Elements that become equal after conversion collapse into one, and order is lost in
			// the HashSet.
			Set<Object> set = Sets.newHashSet();
			for (DataStructure value : values()) {
				if (innerTypes.length > 0) set.add(value.to(innerTypes[0]).getOrRethrow());
				else set.add(value.unwrap());
			}
			return Either.make((TYPE) Collections.unmodifiableSet(set));
		} else if (Collection.class.isAssignableFrom(cls)) {
			List<Object> list = Lists.newArrayList();
			for (DataStructure value : values()) {
				if (innerTypes.length > 0) list.add(value.to(innerTypes[0]).getOrRethrow());
				else list.add(value.unwrap());
			}
			// Every non-Set collection type is answered with an unmodifiable list.
			return Either.make((TYPE) Collections.unmodifiableList(list));
		} else if (cls.isArray()) {
			List<Object> list = Lists.newArrayList();
			for (DataStructure value : values()) {
				// The component type drives each conversion; for int[], toInt yields Integer
				// values that Array.set unboxes.
				list.add(value.to(cls.getComponentType()).getOrRethrow());
			}
			Object array = Array.newInstance(cls.getComponentType(), list.size());
			for (int i = 0; i < list.size(); i++) Array.set(array, i, list.get(i));
			return Either.make((TYPE) array);
		} else if (cls.isInstance(this._subject)) return Either.make((TYPE) this._subject);
		else if (cls == String.class) return Either.make((TYPE) this.toString());
		else if (cls == Integer.class || cls == int.class) return (Either<TYPE>) this.toInt();
		else if (cls == Double.class || cls == double.class) return (Either<TYPE>) this.toDouble();
		else if (cls == Float.class || cls == float.class) return (Either<TYPE>) this.toFloat();
		else if (cls == Long.class || cls == long.class) return (Either<TYPE>) asLong;
		else if (cls == Short.class || cls == short.class) return (Either<TYPE>) this.toShort();
		else if (cls == Byte.class || cls == byte.class) return (Either<TYPE>) this.toByte();
		else if (cls == Character.class || cls == char.class) return (Either<TYPE>) this.toChar();
		else if (cls == Boolean.class || cls == boolean.class) return (Either<TYPE>) this.toBoolean();
		else if (cls == Date.class) return asLong.hasValue() ? Either.make((TYPE) new Date(asLong.getVal().longValue())) : (Either<TYPE>) asLong;
		else if (cls.isEnum()) {
			try {
				// Needs the exact constant name, so "red" does not match RED and the
				// IllegalArgumentException is returned.
				return Either.make((TYPE) Enum.valueOf((Class) cls, this.toString()));
			} catch (Exception $exception) {
				return Either.make($exception);
			}
		} else {
			try {
				// Needs an accessible no-argument constructor; any exception here, in
				// introspection, in a nested conversion or in a setter is caught below and
				// returned in the Either.
				Object bean = cls.newInstance();
				BeanInfo info = Introspector.getBeanInfo(bean.getClass());
				// A mutable copy, since keys() may be immutable; each key consumed by a setter is
				// removed so the field pass only sees the rest.
				Set<String> keys = Sets.newHashSet(this.keys());
				for (PropertyDescriptor propertyDescriptor : info.getPropertyDescriptors()) {
					Method writer = propertyDescriptor.getWriteMethod();
					if (writer != null && keys.contains(propertyDescriptor.getName())) {
						// The generic parameter type is passed on, so a List<Foo> setter receives
						// Foo elements; the "class" property has no setter and is skipped.
						Type propertyType = writer.getGenericParameterTypes()[0];
						writer.invoke(bean, this.get(propertyDescriptor.getName()).to(propertyType).getOrRethrow());
						keys.remove(propertyDescriptor.getName());
					}
				}

				// Keys without a bean setter fall back to public fields
				for (String key : keys) {
					try {
						// getField finds only public fields, inherited ones included, and converts
						// to the raw field type, so generic element types are not applied; keys
						// with neither setter nor field are ignored.
						Field field = cls.getField(key);
						field.set(bean, this.get(key).to(field.getType()).getOrRethrow());
					} catch (NoSuchFieldException $ex) {

					}
				}

				return Either.make((TYPE) bean);
			} catch (Exception $ex) {
				return Either.make($ex);
			}
		}
	}

	@Override
	public String toString() {
		// A null subject prints as "<null>"; to(String.class), toChar and enum lookup use this
		// text for non-null subjects.
		return _subject != null ? _subject.toString() : "<null>";
	}

	/**
	 * Keys are the decimal indices "0" up to size minus one.
	 */
	private static class ListStructure extends DataStructure {

		ListStructure(List<?> $list) {
			super($list);
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		@Override
		public DataStructure get(String $key) {
			try {
				int index = Integer.parseInt($key);
				List list = ((List) unwrap());
				// Only indices at or past the end map to a null wrapper; a negative number goes on
				// to list.get.
				if (list.size() <= index) return DataStructure.create(null);
				else return DataStructure.create(list.get(index));
			} catch (NumberFormatException $nfe) {
				return DataStructure.create(null);
			}
		}

		/**
		 * Writes into the wrapped list itself; an index at or past the end is ignored rather than
		 * growing the list, and a non-numeric key becomes an IllegalArgumentException.
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		public void set(String $key, Object $value) {
			try {
				int index = Integer.parseInt($key);
				List list = ((List) unwrap());
				if (list.size() > index) list.set(index, $value);
			} catch (NumberFormatException $nfe) {
				throw new IllegalArgumentException($nfe);
			}
		}

		public List<String> keys() {
			List<String> keys = new ArrayList<String>();
			for (int i = 0; i < ((List<?>) unwrap()).size(); i++) {
				keys.add(String.valueOf(i));
			}
			return Collections.unmodifiableList(keys);
		}

		public List<Integer> indices() {
			List<Integer> keys = new ArrayList<Integer>();
			for (int i = 0; i < ((List<?>) unwrap()).size(); i++) {
				keys.add(Integer.valueOf(i));
			}
			return Collections.unmodifiableList(keys);
		}
	}

	private static class MapStructure extends DataStructure {

		MapStructure(Map<?, ?> $map) {
			super($map);
		}

		@SuppressWarnings({"rawtypes", "unchecked"})
		public DataStructure get(String $key) {
			// Looks up the string as given, so a map keyed by Integer 1 misses get("1") even
			// though keys() lists "1"; a key present with a null value also yields a null wrapper.
			Map map = (Map) unwrap();
			if (!map.containsKey($key))
				return DataStructure.create(null);
			else
				return DataStructure.create(map.get($key));
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List<String> keys() {
			List<String> keys = Lists.newArrayList();
			// Keys are stringified, so a null key throws here.
			for (Object key : ((Map) unwrap()).keySet()) {
				keys.add(key.toString());
			}
			return ImmutableList.copyOf(keys);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List<Integer> indices() {
			List<Integer> indices = Lists.newArrayList();
			// Integer keys are kept and others parsed, so a key such as "a" throws
			// NumberFormatException.
			for (Object key : ((Map) unwrap()).keySet()) {
				if (key instanceof Integer) indices.add((Integer) key);
				else indices.add(Integer.parseInt(key.toString()));
			}
			return ImmutableList.copyOf(indices);
		}

		/**
		 * Stores under the String key whatever the map's key type, mutating the wrapped map.
		 */
		@SuppressWarnings("unchecked")
		public void set(String $key, Object $value) {
			((Map<String, Object>) unwrap()).put($key, $value);
		}
	}

	private static class BeanStructure extends DataStructure {

		BeanStructure(Object $bean) {
			super($bean);
		}

		public DataStructure get(String $key) {
			try {
				PropertyDescriptor property = getDescriptorForProperty($key);
				Object bean = unwrap();
				// A property without a getter falls back to a public field of that name, and an
				// unknown name gives a null wrapper; exceptions from the getter are rethrown
				// wrapped in RuntimeException.
				if (property == null || property.getReadMethod() == null) {
					try {
						Field field = bean.getClass().getField($key);
						return DataStructure.create(field.get(bean));
					} catch (NoSuchFieldException $nsfe) {
						return DataStructure.create(null);
					}
				} else {
					Method reader = property.getReadMethod();
					return DataStructure.create(reader.invoke(bean));
				}
			} catch (InvocationTargetException ex) {
				throw new RuntimeException(ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}

		public List<String> keys() {
			try {
				List<String> keys = Lists.newArrayList();
				Object bean = unwrap();
				BeanInfo info = Introspector.getBeanInfo(bean.getClass());
				for (PropertyDescriptor property : info.getPropertyDescriptors()) {
					// Introspection includes "class" from getClass, so every bean lists it; a
					// public field sharing a property's name is listed twice.
					if (property.getReadMethod() != null) keys.add(property.getName());
				}
				for(Field field : bean.getClass().getFields()) {
					keys.add(field.getName());
				}
				return ImmutableList.copyOf(keys);
			} catch (IntrospectionException ex) {
				throw new RuntimeException(ex);
			}
		}

		public List<Integer> indices() {
			return Collections.emptyList();
		}

		public void set(String $key, Object $value) {
			try {
				PropertyDescriptor property = getDescriptorForProperty($key);
				Object bean = unwrap();
				// The value is passed without conversion, so it must already fit the setter or
				// field type; names with neither are silently ignored.
				if (property == null || property.getWriteMethod() == null) {
					try {
						Field field = bean.getClass().getField($key);
						field.set(bean, $value);
					} catch (NoSuchFieldException $nsfe) {
						
					}
				} else {
					Method writer = property.getWriteMethod();
					writer.invoke(bean, $value);
				}
			} catch (InvocationTargetException ex) {
				throw new RuntimeException(ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}

		/**
		 * Linear search over a fresh introspection on each call; returns null when no property has
		 * that name.
		 */
		private PropertyDescriptor getDescriptorForProperty(String $property) {
			try {
				BeanInfo info = Introspector.getBeanInfo(unwrap().getClass());
				for (PropertyDescriptor property : info.getPropertyDescriptors()) {
					if (property.getName().equals($property)) return property;
				}
				return null;
			} catch (IntrospectionException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	/**
	 * get returns this same wrapper, so get("a").get("b") stays null, and set does nothing.
	 */
	private static class NullStructure extends DataStructure {
		NullStructure() {
			super(null);
		}

		public DataStructure get(String $key) {
			return this;
		}

		public List<String> keys() {
			return Collections.emptyList();
		}

		public List<Integer> indices() {
			return Collections.emptyList();
		}

		public void set(String $key, Object $value) {
		}

		/**
		 * Only double, int and long are overridden to fail; short, byte, float and char fall to
		 * the base class, which wraps null for a null subject.
		 */
		public Either<Double> toDouble() {
			return Either.make(new NullPointerException("Value is null, cannot be coerced to double"));
		}

		public Either<Integer> toInt() {
			return Either.make(new NullPointerException("Value is null, cannot be coerced to int"));
		}

		public Either<Long> toLong() {
			return Either.make(new NullPointerException("Value is null, cannot be coerced to long"));
		}
	}

	/**
	 * Scalars have no children: every key gives a null wrapper, keys() is empty and set is
	 * ignored, so to(Map.class) of a string yields an empty map.
	 */
	private static class PrimitiveStructure extends DataStructure {

		PrimitiveStructure(Object $object) {
			super($object);
		}

		public DataStructure get(String $key) {
			return DataStructure.create(null);
		}

		public List<String> keys() {
			return Collections.emptyList();
		}

		public List<Integer> indices() {
			return Collections.emptyList();
		}

		public void set(String $key, Object $value) {
		}
	}
}
