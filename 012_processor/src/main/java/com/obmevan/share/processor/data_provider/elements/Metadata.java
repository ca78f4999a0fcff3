/*
 * Holds an open-ended map from string keys to arbitrary values as an element, with typed lookup
 * and fluent put and clear. to() nests the map under "map". populate() pulls out id, name and
 * tags, then accepts either that nested form or a flat object whose other keys are the entries
 * themselves.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class Metadata extends Element.Default {

	public final static String NAME = Metadata.class.getName();
	public final static Logger LOGGER	= Logger.getLogger(NAME);

	private final Map<String, Object> _map = new HashMap<>();

	public Metadata() {}
	public Metadata(final String $key, final Object $value) { put($key, $value); }

	public static Metadata of(final String $key, final Object $value) { return new Metadata($key, $value); }

	@Override
	public final StringMimeType to(final String $id) {
		return new StringMimeType.Builder()
				.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("map", _map)
				.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final boolean populate(final StringMimeType $stringVO) {
		// Clearing first makes populate() replace the contents rather than merge into them.
		_map.clear();

		final MapWrapper<String, Object> parsedInput = MapWrapper.fromJSON($stringVO.getContent());
		final Set<String> remainingKeys = Sets.newHashSet(parsedInput.keySet());

		if (remainingKeys.contains("id")) {
			remainingKeys.remove("id");
			setID((String)parsedInput.get("id"));
		}

		if (remainingKeys.contains("name")) {
			remainingKeys.remove("name");
			setName((String)parsedInput.get("name"));
		}

		if (remainingKeys.contains("tags")) {
			remainingKeys.remove("tags");
			setTags((List<String>) parsedInput.get("tags"));
		}

		// only "@class" and "map" left: the serialized form of to(); otherwise the keys are the entries themselves
		if (remainingKeys.equals(ImmutableSet.of("@class", "map")))
			_map.putAll((Map<String, Object>) parsedInput.get("map"));
		else {
			// In the flat form, every key except @class, id, name and tags becomes an entry. For
			// example, {"id":"a","color":"red"} leaves remainingKeys as {color} and yields a map
			// of color=red.
			for (final Map.Entry<String, Object> entry : parsedInput.entrySet()) {
				final String key 	= entry.getKey();
				final Object value 	= entry.getValue();

				if (key.equals("@class") || !remainingKeys.contains(key)) continue;
				_map.put(key, value);
			}
		}

		return true;
	}

	public final Metadata clear() {
		_map.clear();
		return this;
	}

	/**
	 * Returns true only when every given key is present; called with no keys it returns true.
	 */
	public final boolean has(final String... $keys) {
		for (final String key : $keys) {
			if (!_map.containsKey(key)) return false;
		}
		return true;
	}

	public final Object get(final String $key) { return _map.get($key); }
	@SuppressWarnings("unchecked")
	public final <T> T get(final String $key, final T $option) { return _map.containsKey($key)? (T)_map.get($key) : $option; }

	public final Metadata put(final String $key, final Object $value) { _map.put($key, $value); return this; }

	public final Map<String, Object> getMap() {
		// Returns the field itself, so changes made through the returned map alter this element
		// directly.
		return _map;
	}

	@Override
	public Element.TYPE getType() {
		return Element.TYPE.METADATA;
	}
}
