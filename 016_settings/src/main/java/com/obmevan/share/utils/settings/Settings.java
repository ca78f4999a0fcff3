/*
 * Defines a key/value settings contract whose reads return Guava Optionals, plus several
 * implementations: live bindings, an aggregate over other settings, a read-only wrapper, a
 * command-line parser, an in-memory map, JSON and properties file stores, and a java.util.prefs
 * adapter. The in-memory Default class holds the map and callback set that Arguments, JSONFile and
 * PropertiesFile inherit. The file classes persist after each successful write, and load through
 * the inherited set so that loading does not trigger a save. Integer, long, double, boolean and
 * typed reads in the map-backed classes go through the static Utils helpers. Default, Bindings and
 * Aggregate pass themselves to callbacks registered through onUpdate after a change, which
 * Aggregate relies on to learn keys its components gain.
 */
package com.obmevan.share.utils.settings;

import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.JSON;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Shorts;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;

public interface Settings {
	public List<String> keys();
	
	public boolean isWritable();
	public boolean set(String key, Object value);
	public boolean unset(String key);
	
    public Optional<Object> get(String key);
    public <T> Optional<T> getAs(String key, Class<T> type);
    public Optional<String> getString(String key);
    public Optional<Integer> getInteger(String key);
    public Optional<Double> getDouble(String key);
    public Optional<Long> getLong(String key);
    public Optional<Boolean> getBoolean(String key);
	
    public Map<String, ?> toMap();
    
    public void onUpdate(Callback<Settings> updated);
	
	/**
	 * Exposes values held elsewhere through Binding objects, so each read calls getValue and
	 * reflects the bound state at that moment. Only keys registered through bind exist, and
	 * nothing in the Settings interface can add or remove keys.
	 */
	public class Bindings implements Settings {
		public static interface Binding<V> {
			public void setValue(Object value);
			public V getValue();
		}

		
		private final Callback.Set<Settings> _callbacks = new Callback.Set<>();
		/**
		 * Insertion-ordered, so keys() and toMap() list bindings in the order they were bound;
		 * rebinding an existing key replaces its Binding but keeps its original position.
		 */
		private final Map<String, Binding<?>> _map = Maps.newLinkedHashMap();

		@Override
		public List<String> keys() {
			return ImmutableList.copyOf(_map.keySet());
		}

		@Override
		public boolean isWritable() {
			return true;
		}

		/**
		 * Writes only to keys that are already bound and returns false for any other key; the
		 * Binding decides how to store the value, and callbacks fire after it returns.
		 */
		@Override
		public boolean set(String key, Object value) {
			if (! _map.containsKey(key)) return false;
			_map.get(key).setValue(value);
			_callbacks.on(this);
			return true;
		}
		

		@Override
		public Optional<Object> get(String key) {
			if (! _map.containsKey(key)) return Optional.absent();
			return Optional.of(_map.get(key).getValue());
		}

		/**
		 * Bound keys cannot be removed through this interface, so every unset reports failure.
		 */
		@Override
		public boolean unset(String key) {
			return false;
		}

		@Override
		public Optional<String> getString(String key) {
			Optional<?> value = get(key);
			return value.isPresent() ? Optional.of(value.get().toString()) : Optional.<String>absent();
		}

		@Override
		public <T> Optional<T> getAs(String key, Class<T> type) {
			return _map.containsKey(key) ? Utils.objectAsType(_map.get(key).getValue(), type) : Optional.<T>absent();
		}

		@Override
		public Optional<Integer> getInteger(String key) {
			return _map.containsKey(key) ? Utils.objectToInteger(_map.get(key).getValue()) : Optional.<Integer>absent();
		}

		@Override
		public Optional<Long> getLong(String key) {
			return _map.containsKey(key) ? Utils.objectToLong(_map.get(key).getValue()) : Optional.<Long>absent();
		}

		@Override
		public Optional<Double> getDouble(String key) {
			return _map.containsKey(key) ? Utils.objectToDouble(_map.get(key).getValue()) : Optional.<Double>absent();
		}

		@Override
		public Optional<Boolean> getBoolean(String key) {
			return _map.containsKey(key) ? Utils.objectToBoolean(_map.get(key).getValue()) : Optional.<Boolean>absent();
		}

		/**
		 * Builds a snapshot by reading each binding once, so later changes to the bound values do
		 * not show in the returned map.
		 */
		@Override
		public Map<String, ?> toMap() {
			Map<String, Object> map = Maps.newLinkedHashMap();
			for (String key : keys()) map.put(key, get(key).get());
			return Collections.unmodifiableMap(map);
		}
		
		@Override
		public void onUpdate(Callback<Settings> updated) {
			_callbacks.add(updated);
		}
		
		
		/**
		 * Registers or replaces the binding for key without firing callbacks.
		 */
		public void bind(String key, Binding binding) {
			_map.put(key, binding);
		}
	}
	
	/**
	 * Combines several Settings so that each key is answered by one owning component, recorded in
	 * _map. Components added later win: add overwrites ownership of shared keys, and new keys are
	 * written to the newest writable component that accepts them. Reads go straight to the owner
	 * and return absent for keys no component has claimed.
	 */
	public class Aggregate implements Settings {
		private final Callback.Set<Settings> _callbacks = new Callback.Set<>();
		/**
		 * Components in the order add was called; the list is reversed when searching for a
		 * writer, so the newest component is tried first.
		 */
		private final List<Settings> _components = Lists.newArrayList();
		/**
		 * Maps each key to its owning component; this map, not the components' own key lists,
		 * decides which keys get and keys() can see.
		 */
		private final Map<String, Settings> _map = Maps.newLinkedHashMap();

		@Override
		public List<String> keys() {
			return ImmutableList.copyOf(_map.keySet());
		}

		@Override
		public boolean isWritable() {
			return true;
		}

		/**
		 * Tries the current owner first. If it refuses or there is no owner, the key is offered to
		 * writable components from newest to oldest, and the first that accepts becomes the new
		 * owner. Example: with a read-only Arguments added after a Default, a new key skips
		 * Arguments and lands in the Default.
		 */
		@Override
		public boolean set(String key, Object value) {
			if (_map.containsKey(key)) {
				// A key that is already owned is written to its owner whenever the owner accepts
				// it, even when a later component could also take it.
				if (_map.get(key).set(key, value)) {
					_callbacks.on(this);
					return true;
				}
			}
			for (Settings settings : Lists.reverse(_components)) {
				if (settings.isWritable()) {
					boolean result = settings.set(key, value);
					if (result) {
						_map.put(key, settings);
						_callbacks.on(this);
						return true;
					}
				}
			}
			return false;
		}
		
		/**
		 * When an owner exists, its answer is final: a refusal returns false without trying other
		 * components, and success drops the key from _map so that later reads return absent. Keys
		 * with no owner are offered to writable components, newest first.
		 */
		@Override
		public boolean unset(String key) {
			if (_map.containsKey(key)) {
				if (! _map.get(key).unset(key)) return false;
				_map.remove(key);
				_callbacks.on(this);
				return true;
			}
			for (Settings settings : Lists.reverse(_components)) {
				if (settings.isWritable()) {
					boolean result = settings.unset(key);
					if (result) {
						_callbacks.on(this);
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public Optional<Object> get(String key) {
			return _map.containsKey(key) ? _map.get(key).get(key) : Optional.absent();
		}

		@Override
		public <T> Optional<T> getAs(String key, Class<T> type) {
			return _map.containsKey(key) ? _map.get(key).getAs(key, type) : Optional.<T>absent();
		}

		@Override
		public Optional<String> getString(String key) {
			return _map.containsKey(key) ? _map.get(key).getString(key) : Optional.<String>absent();
		}

		@Override
		public Optional<Integer> getInteger(String key) {
			return _map.containsKey(key) ? _map.get(key).getInteger(key) : Optional.<Integer>absent();
		}

		@Override
		public Optional<Double> getDouble(String key) {
			return _map.containsKey(key) ? _map.get(key).getDouble(key) : Optional.<Double>absent();
		}

		@Override
		public Optional<Long> getLong(String key) {
			return _map.containsKey(key) ? _map.get(key).getLong(key) : Optional.<Long>absent();
		}

		@Override
		public Optional<Boolean> getBoolean(String key) {
			return _map.containsKey(key) ? _map.get(key).getBoolean(key) : Optional.<Boolean>absent();
		}

		/**
		 * Merges every component's full map in add order, so for shared keys the later component's
		 * value wins, matching the ownership that add records.
		 */
		@Override
		public Map<String, ?> toMap() {
			Map<String, Object> map = Maps.newLinkedHashMap();
			for (Settings settings : _components) map.putAll(settings.toMap());
			return Collections.unmodifiableMap(map);
		}
		
		@Override
		public void onUpdate(Callback<Settings> updated) {
			_callbacks.add(updated);
		}
		
		
		/**
		 * Takes ownership of every key the new component has now, replacing earlier owners, then
		 * listens for its updates. The listener claims only keys that nobody owns yet, so a key
		 * that is already owned stays with its current owner when this component gains it later.
		 */
		public void add(final Settings settings) {
			_components.add(settings);
			for (String key : settings.keys()) _map.put(key, settings);
			settings.onUpdate(new Callback<Settings>() {
				@Override
				public void on(Settings updated, Object... options) {
					for (String key : updated.keys()) {
						if (! _map.containsKey(key)) {
							_map.put(key, settings);
						}
					}
				}
			});
		}
	}

	/**
	 * Read-only view: every read is passed through to the delegate, so changes made directly on
	 * the delegate stay visible. Callbacks added here are registered on the delegate itself, while
	 * set and unset always refuse.
	 */
	public static class Unmodifiable implements Settings {
		private final Settings _delegate;
		
		
		public Unmodifiable(Settings delegate) {
			_delegate = delegate;
		}
		
		
		@Override
		public boolean isWritable() {
			return false;
		}

		@Override
		public boolean set(String key, Object value) {
			return false;
		}

		@Override
		public boolean unset(String key) {
			return false;
		}

		@Override
		public List<String> keys() {
			return _delegate.keys();
		}

		@Override
		public Optional<Object> get(String key) {
			return _delegate.get(key);
		}

		@Override
		public <T> Optional<T> getAs(String key, Class<T> type) {
			return _delegate.getAs(key, type);
		}

		@Override
		public Optional<String> getString(String key) {
			return _delegate.getString(key);
		}

		@Override
		public Optional<Integer> getInteger(String key) {
			return _delegate.getInteger(key);
		}

		@Override
		public Optional<Double> getDouble(String key) {
			return _delegate.getDouble(key);
		}

		@Override
		public Optional<Long> getLong(String key) {
			return _delegate.getLong(key);
		}

		@Override
		public Optional<Boolean> getBoolean(String key) {
			return _delegate.getBoolean(key);
		}

		@Override
		public Map<String, ?> toMap() {
			return _delegate.toMap();
		}

		@Override
		public void onUpdate(Callback<Settings> updated) {
			_delegate.onUpdate(updated);
		}
	}
	
	/**
	 * Coercion helpers shared by the map-backed classes; each returns absent instead of throwing
	 * when a value cannot be converted, except objectToBoolean, which always returns a value.
	 */
	public static class Utils {
		/**
		 * Integers pass through unchanged, and other Numbers are truncated by intValue, so 3.9
		 * becomes 3 and a Long outside int range wraps. Strings must be plain decimal integers:
		 * "3.9" fails to parse and yields absent.
		 */
		public static Optional<Integer> objectToInteger(Object object) {
			if (object instanceof Integer) {
				return Optional.of((Integer) object);
			} else if (object instanceof Number) {
				return Optional.of(((Number) object).intValue());
			} else if (object instanceof String) {
				try {
					int value = Integer.parseInt((String) object);
					return Optional.of(value);
				} catch (NumberFormatException nfe) { }
			}
			return Optional.absent();
		}
		/**
		 * Any Number widens through doubleValue; strings go through Double.parseDouble, so "1e3"
		 * gives 1000.0.
		 */
		public static Optional<Double> objectToDouble(Object object) {
			if (object instanceof Double) {
				return Optional.of((Double) object);
			} else if (object instanceof Number) {
				return Optional.of(((Number) object).doubleValue());
			} else if (object instanceof String) {
				try {
					double value = Double.parseDouble((String) object);
					return Optional.of(value);
				} catch (NumberFormatException nfe) { }
			}
			return Optional.absent();
		}
		/**
		 * Fractional Numbers truncate, so 2.5 becomes 2, but the string "2.5" does not parse and
		 * gives absent.
		 */
		public static Optional<Long> objectToLong(Object object) {
			if (object instanceof Long) {
				return Optional.of((Long) object);
			} else if (object instanceof Number) {
				return Optional.of(((Number) object).longValue());
			} else if (object instanceof String) {
				try {
					long value = Long.parseLong((String) object);
					return Optional.of(value);
				} catch (NumberFormatException nfe) { }
			}
			return Optional.absent();
		}
		/**
		 * Treats as false any number whose intValue is zero, the strings "false" and "0" in any
		 * case, empty collections and null; everything else is true. Because numbers go through
		 * intValue first, 0.5 reads as false, while the string "no" reads as true.
		 */
		public static Optional<Boolean> objectToBoolean(Object object) {
			if (object instanceof Boolean) {
				return Optional.of((Boolean) object);
			} else if (object instanceof Number) {
				return Optional.of(((Number) object).intValue() == 0 ? false : true);
			} else if (object instanceof String) {
				String string = (String) object;
				return Optional.of(! string.equalsIgnoreCase("false") && ! string.equalsIgnoreCase("0") ? true : false);
			} else if (object instanceof Collection) {
				return Optional.of(((Collection) object).isEmpty() ? false : true);
			}
			return Optional.of(object == null ? false : true);
		}
		/**
		 * Checks in a fixed order. Null gives absent, and a value already of the requested type is
		 * returned as is. For collection types, strings are split on commas ("a, b" becomes [a,
		 * b]) and copied into an immutable List or Set when exactly those interfaces are asked
		 * for. Boolean and Integer use the converters above, enums match the upper-cased text
		 * ("red" to RED), and any other target is tried as JSON only when the value is a String.
		 */
		@SuppressWarnings("unchecked")
		public static <T> Optional<T> objectAsType(Object object, Class<T> type) {
			if (object == null) {
				return Optional.absent();
			} else if (type.isAssignableFrom(object.getClass())) {
				return Optional.of((T) object);
			} else if (Collection.class.isAssignableFrom(type)) {
				Object result = objectToCollection(object, ",");
				if (type == List.class) result = ImmutableList.copyOf((Collection) result);
				else if (type == java.util.Set.class) result = ImmutableSet.copyOf((Collection) result);
				return Optional.of((T) result);
			} else if (Boolean.class.isAssignableFrom(type)) {
				return (Optional<T>) objectToBoolean(object);
			} else if (Integer.class.isAssignableFrom(type)) {
				return (Optional<T>) objectToInteger(object);
			} else if (Enum.class.isAssignableFrom(type)) {
				try {
					return Optional.<T>of((T) Enum.valueOf((Class) type, object.toString().toUpperCase()));
				} catch (IllegalArgumentException exception) { }
			} else if (object instanceof String) {
				Either<T> either = com.obmevan.share.utils.json.parsing.JSON.JSON.parse((String) object, type);
				if (either.hasValue()) return Optional.<T>of(either.getVal());
			}
			return Optional.absent();
		}
		public static Collection<?> objectToCollection(Object object) {
			return objectToCollection(object, null);
		}
		/**
		 * Collections are returned as they are, and strings are split and trimmed when a separator
		 * is given, otherwise kept whole. Primitive arrays are wrapped as list views over the same
		 * array, and any other object becomes a one-element list.
		 */
		public static Collection<?> objectToCollection(Object object, String separator) {
			if (object instanceof Collection) {
				return (Collection) object;
			} else if (object instanceof String) {
				String string = (String) object;
				return (separator != null ? ImmutableList.copyOf(Splitter.on(separator).trimResults().split(string)) : Arrays.asList(string));
			} else if (object instanceof int[]) {
				return Ints.asList((int[]) object);
			} else if (object instanceof short[]) {
				return Shorts.asList((short[]) object);
			} else if (object instanceof byte[]) {
				return Bytes.asList((byte[]) object);
			} else if (object instanceof char[]) {
				return Chars.asList((char[]) object);
			} else if (object instanceof boolean[]) {
				return Booleans.asList((boolean[]) object);
			}
			return Arrays.asList(object);
		}
	}

	/**
	 * Read-only settings parsed once from command-line arguments; every value is stored as the raw
	 * String, so the typed getters rely on Utils to convert it.
	 */
	public static class Arguments extends Default {
		private static final String PREFIX = "--";
		/**
		 * A character class, so '=', '|' and ':' each separate a key from its value.
		 */
		private static final String SEPARATOR_PATTERN = "[=|:]";
		
		/**
		 * Accepts "--key=value" and "--key value". Splitting with limit 2 keeps later separators
		 * in the value, so "--url=a:b" stores url as "a:b". A bare "--key" takes the next argument
		 * whatever it starts with, so "--a --b" stores a as "--b". A trailing bare key is dropped,
		 * and so is any non-prefixed argument with no key pending.
		 */
		public Arguments(String... args) {
			String key = null; 
			
			for (String arg : args) {
				if (key != null) {
					// super.set is needed because this class overrides set to refuse writes.
					super.set(key, arg);
					key = null;
				} else if (arg.startsWith(PREFIX)) {
					String[] bits = arg.substring(PREFIX.length()).split(SEPARATOR_PATTERN, 2);
					if (bits.length > 1) super.set(bits[0], bits[1]);
					else key = bits[0];
				}
			}
		}
		
		
		/**
		 * Reporting not writable also makes Aggregate skip this component when looking for a
		 * writer.
		 */
		@Override
		public boolean isWritable() {
			return false;
		}
		
		@Override
		public boolean set(String key, Object value) {
			return false;
		}
	}
	
	/**
	 * In-memory store backed by an insertion-ordered map; it is the base of the argument and file
	 * stores, which reuse its map, conversions and callbacks.
	 */
	public static class Default implements Settings {
		private final Map<String, Object> _map;
		private final Callback.Set<Settings> _callbacks = new Callback.Set<>();
		
		
		public Default() {
			_map = Maps.newLinkedHashMap();
		}
		
		/**
		 * Copies the given entries, so later changes to the caller's map are not seen here.
		 */
		public Default(Map<String, ?> map) {
			_map = Maps.newLinkedHashMap(map);
		}
		
		
		@Override
		public List<String> keys() {
			return ImmutableList.copyOf(_map.keySet());
		}

		@Override
		public boolean isWritable() {
			return true;
		}

		/**
		 * Always succeeds and fires callbacks even when the value is unchanged. A null value keeps
		 * the key listed, but get and getString then return absent for it.
		 */
		@Override
		public boolean set(String key, Object value) {
			_map.put(key, value);
			_callbacks.on(this);
			return true;
		}

		@Override
		public Optional<Object> get(String key) {
			return Optional.fromNullable(_map.get(key));
		}

		@Override
		public <T> Optional<T> getAs(String key, Class<T> type) {
			return _map.containsKey(key) ? Utils.objectAsType(_map.get(key), type) : Optional.<T>absent();
		}

		@Override
		public Optional<String> getString(String key) {
			return _map.containsKey(key) && _map.get(key) != null ? Optional.of(_map.get(key).toString()) : Optional.<String>absent();
		}

		@Override
		public Optional<Integer> getInteger(String key) {
			return _map.containsKey(key) ? Utils.objectToInteger(_map.get(key)) : Optional.<Integer>absent();
		}

		@Override
		public Optional<Double> getDouble(String key) {
			return _map.containsKey(key) ? Utils.objectToDouble(_map.get(key)) : Optional.<Double>absent();
		}

		@Override
		public Optional<Long> getLong(String key) {
			return _map.containsKey(key) ? Utils.objectToLong(_map.get(key)) : Optional.<Long>absent();
		}

		@Override
		public Optional<Boolean> getBoolean(String key) {
			return _map.containsKey(key) ? Utils.objectToBoolean(_map.get(key)) : Optional.<Boolean>absent();
		}
		
		/**
		 * Fires callbacks only when a key was actually removed.
		 */
		@Override
		public boolean unset(String key) {
			if (_map.containsKey(key)) {
				_map.remove(key);
				_callbacks.on(this);
				return true;
			}
			return false;
		}
		
		@Override
		public Map<String, ?> toMap() {
			// Returns a read-only copy, so callers can neither change this store through it nor
			// see later changes.
			return Collections.unmodifiableMap(Maps.newLinkedHashMap(_map));
		}
		
		@Override
		public void onUpdate(Callback<Settings> updated) {
			_callbacks.add(updated);
		}
		
		
		/**
		 * Exposes the live map; writes through it skip both the callbacks and any saving done by
		 * subclasses.
		 */
		protected Map<String, Object> getBackingMap() {
			return _map;
		}
	}

	/**
	 * Map-backed store loaded from a JSON object file at construction.
	 */
	public static class JSONFile extends Default {
		private final File _file;
		
		/**
		 * _file must be assigned before load runs; Default's map already exists here because the
		 * superclass constructor has finished.
		 */
		public JSONFile(File file) {
			_file = file;
			load();
		}
		
	
		/**
		 * Reflects file permissions at call time, so Aggregate passes over this store when the
		 * file cannot be written.
		 */
		@Override
		public boolean isWritable() {
			return _file.canWrite();
		}
		
		@Override
		public boolean set(String key, Object value) {
			boolean result = super.set(key, value);
			if (result) save();
			return result;
		}
		
		@Override
		public boolean unset(String key) {
			boolean result = super.unset(key);
			if (result) save();
			return result;
		}
		
		private void save() {
				try {
					// Every successful set or unset rewrites the whole file from the current map.
					Files.write(JSON.JSON.stringify(toMap()).getOrRethrow(), _file, Charsets.UTF_8);
				} catch (IOException ex) {
					// IO failures surface as unchecked exceptions, so set and unset never return
					// false for them; by then the in-memory change has already happened.
					throw new IllegalStateException(ex.getLocalizedMessage(), ex);
				}
		}
		
		
		/**
		 * Creates a missing file, along with any missing parent directories, so the store starts
		 * empty and later saves have a target. An empty file counts as an empty map; otherwise the
		 * text is parsed as a JSON map. Entries are added through super.set, which avoids one file
		 * rewrite per entry.
		 */
		private void load() {
			try {
				if (! _file.exists()) {
					if (_file.getParentFile() != null && ! _file.getParentFile().exists()) _file.getParentFile().mkdirs();
					_file.createNewFile();
				}

				String fileContents = Files.toString(_file, Charsets.UTF_8);
				@SuppressWarnings("unchecked")
				Map<String, Object> contents = ! fileContents.isEmpty() ? JSON.JSON.parse(fileContents, Map.class).getOrRethrow() : Collections.EMPTY_MAP;
				
				for (Map.Entry<String, Object> entry : contents.entrySet()) {
					super.set(entry.getKey(), entry.getValue());
				}

			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		}
	}
	
	/**
	 * Uses the same load-at-construction and save-on-write scheme as JSONFile, but with
	 * java.util.Properties, so every loaded value comes back as a String.
	 */
	public static class PropertiesFile extends Default {
		private final File _file;
		
		public PropertiesFile(File file) {
			_file = file;
			load();
		}
		
	
		@Override
		public boolean isWritable() {
			return _file.canWrite();
		}
		
		@Override
		public boolean set(String key, Object value) {
			boolean result = super.set(key, value);
			if (result) save();
			return result;
		}
		
		@Override
		public boolean unset(String key) {
			boolean result = super.unset(key);
			if (result) save();
			return result;
		}
		
		
		/**
		 * No parent directories are created here, so createNewFile throws when the directory is
		 * missing, and that surfaces as a RuntimeException.
		 */
		private void load() {
			try {
				if (! _file.exists()) {
					_file.createNewFile();
				}
				Properties properties = new Properties();
				FileReader reader = new FileReader(_file);
				try {
					properties.load(reader);
				} finally {
					reader.close();
				}

				for (String key : properties.stringPropertyNames()) {
					super.set(key, properties.getProperty(key));
				}
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			}
		}

		/**
		 * Stores each value by its string form, so an Integer 5 reads back as "5" after a reload.
		 * Properties.store writes an empty comment line and a timestamp line before the entries.
		 */
		private void save() {
			Writer writer = null;
			
			try {
				Properties properties = new Properties();
				for (String key : keys()) {
					properties.setProperty(key, getString(key).get());
				}
				writer = new FileWriter(_file);
				properties.store(writer, "");
				writer.close();
			} catch (IOException exception) {
				throw new RuntimeException(exception);
			} finally {
				try { if (writer != null) writer.close(); } catch (IOException exception) { throw new RuntimeException(exception); }
			}
		}
	}
	
	/**
	 * Adapts a java.util.prefs node. Keys are listed from the node on every call, and values are
	 * written with its typed put methods, which the node stores as text.
	 */
	public static class Preferences implements Settings  {
		private final java.util.prefs.Preferences _preferences;
		private final Callback.Set<Settings> _callbacks = new Callback.Set<Settings>();
		
		public Preferences(java.util.prefs.Preferences preferences) {
			_preferences = preferences;
		}
		
		
		@Override
		public List<String> keys() {
			try {
				return Arrays.asList(_preferences.keys());
			} catch (BackingStoreException exception) {
				throw new IllegalStateException(exception);
			}
		}

		@Override
		public boolean isWritable() {
			return true;
		}

		/**
		 * Picks a typed put by runtime class; anything else, including null, is stored through
		 * String.valueOf, so null becomes the text "null".
		 */
		@Override
		public boolean set(String key, Object value) {
			if (value instanceof Integer) {
				_preferences.putInt(key, (Integer) value);
			} else if (value instanceof Double) {
				_preferences.putDouble(key, (Double) value);
			} else if (value instanceof Long) {
				_preferences.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				_preferences.putFloat(key, (Float) value);
			} else if (value instanceof Boolean) {
				_preferences.putBoolean(key, (Boolean) value);
			} else {
				_preferences.put(key, String.valueOf(value));
			}
			
			return true;
		}

		/**
		 * Returns false when the node has no value for key, so only keys that exist are removed.
		 */
		@Override
		public boolean unset(String key) {
			if (_preferences.get(key, null) == null) return false;
			_preferences.remove(key);
			return true;
		}

		@Override
		public Optional<Object> get(String key) {
			return Optional.fromNullable(_preferences.get(key, null));
		}

		/**
		 * Reads the stored text and converts it with Utils, so a value saved as an Integer comes
		 * back as a String first and is then parsed.
		 */
		@Override
		public <T> Optional<T> getAs(String key, Class<T> type) {
			return keys().contains(key) ? Utils.objectAsType(_preferences.get(key, ""), type) : Optional.<T>absent();
		}

		@Override
		public Optional<String> getString(String key) {
			return Optional.fromNullable(_preferences.get(key, null));
		}

		/**
		 * Missing keys are filtered out by the keys() check. The -1 default is returned only when
		 * the key exists but its text is not a valid int, so a stored "abc" reads as -1 rather
		 * than absent.
		 */
		@Override
		public Optional<Integer> getInteger(String key) {
			return keys().contains(key) ? Optional.fromNullable(_preferences.getInt(key, -1)) : Optional.<Integer>absent();
		}

		@Override
		public Optional<Double> getDouble(String key) {
			return keys().contains(key) ? Optional.fromNullable(_preferences.getDouble(key, -1)) : Optional.<Double>absent();
		}

		@Override
		public Optional<Long> getLong(String key) {
			return keys().contains(key) ? Optional.fromNullable(_preferences.getLong(key, -1)) : Optional.<Long>absent();
		}

		/**
		 * A present key whose text is not "true" or "false" reads as the default false, so a
		 * stored "yes" gives false.
		 */
		@Override
		public Optional<Boolean> getBoolean(String key) {
			return keys().contains(key) ? Optional.fromNullable(_preferences.getBoolean(key, false)) : Optional.<Boolean>absent();
		}
		
		/**
		 * Values come back as their stored text, whatever type set was given.
		 */
		@Override
		public Map<String, ?> toMap() {
			Map<String, Object> map = Maps.newLinkedHashMap();
			for (String key : keys()) map.put(key, _preferences.get(key, null));
			return Collections.unmodifiableMap(map);
		}
		
		@Override
		public void onUpdate(Callback<Settings> updated) {
			_callbacks.add(updated);
		}
	}
}
