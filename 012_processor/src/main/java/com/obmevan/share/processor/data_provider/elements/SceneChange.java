/*
 * Keeps an ordered list of scene-change entries, each tying a source id and a timestamp to a
 * screenshot element and a percent difference. add appends without checking for duplicates, while
 * update, remove and updateOrAdd match entries by equal source id and equal timestamp
 * milliseconds. to serializes each entry through its own to and embeds the results as maps under
 * "entries"; populate clears the list and rebuilds it from that array. The asList, asMap and
 * asMultimap views return immutable snapshots filtered by a predicate, and the two map forms group
 * entries by source id.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class SceneChange
	extends Element.Default {
	public final static String NAME = SceneChange.class.getName();
	public final static Logger LOGGER = Logger.getLogger(NAME);

	private List<Entry> _entries = Lists.newArrayList();

	public SceneChange() {
	}

	public SceneChange(final SceneChange $other) {
		// Only source id, timestamp and screenshot are carried into each new entry; the timestamp
		// and screenshot objects are shared rather than cloned, percentDifferent stays 0.0, and
		// this object's own id, name and tags are not copied.
		for (Entry entry : $other.asList()) {
			add(new Entry()
				.setSourceID(entry.getSourceID())
				.setTimestamp(entry.getTimestamp())
				.setScreenshot(entry.getScreenshot()));
		}
	}

	public SceneChange add(final Entry $entry) {
		_entries.add($entry);
		return this;
	}

	/**
	 * Drops every entry that matches, not just the first one.
	 */
	public SceneChange remove(final Entry $entry) {
		innerRemove($entry);
		return this;
	}

	public SceneChange update(final Entry $entry) {
		innerUpdate($entry);
		return this;
	}

	public SceneChange updateOrAdd(final Entry $entry) {
		// With entries [(A,1000)], an entry (A,1000) replaces the stored one in place, while
		// (A,2000) matches nothing and is appended at the end.
		if (!innerUpdate($entry)) {
			add($entry);
		}
		return this;
	}

	@Override
	public StringMimeType to(String $id) {
		List<Map> entryStructures = Lists.newArrayList();
		for (Entry entry : _entries) {
			entryStructures.add(
				DataStructure
				.create(entry.to(""))
				.to(Map.class)
				.getVal()
			);
		}

		return new StringMimeType.Builder()
		.set("@class", NAME)
			.set("id", getID())
			.set("name", getName())
			.set("tags", getTags())
			.set("entries", entryStructures)
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public boolean populate(StringMimeType $stringVO) {
		super.populate($stringVO);
		// Cleared first so that repeated populate calls do not accumulate entries.
		_entries.clear();
		DataStructure navigator =
			DataStructure
			.create($stringVO);

		for (DataStructure child : navigator.get("entries").values()) {
			Entry entry = new Entry();
			// Each array element is turned back into JSON and handed to a fresh Entry.
			entry.populate(child.to(StringMimeType.FORMAT_TYPE.JSON));
			_entries.add(entry);
		}

		return true;
	}

	@Override
	public TYPE getType() {
		return TYPE.SCENE_CHANGE;
	}

	public List<Entry> asList() {
		return asList(Predicates.<Entry>alwaysTrue());
	}

	public List<Entry> asList(Predicate<Entry> $predicate) {
		// A copy taken now, so later add, update or remove calls do not change a list that was
		// already returned.
		return ImmutableList.copyOf(
			Iterables.filter(_entries, $predicate)
		);
	}

	public Map<String, Collection<Entry>> asMap() {
		return asMap(Predicates.<Entry>alwaysTrue());
	}

	public Map<String, Collection<Entry>> asMap(Predicate<Entry> $predicate) {
		return ImmutableMap.copyOf(asMultimap($predicate).asMap());
	}

	public Multimap<String, Entry> asMultimap() {
		return asMultimap(Predicates.<Entry>alwaysTrue());
	}

	public Multimap<String, Entry> asMultimap(Predicate<Entry> $predicate) {
		// Groups by source id and keeps list order within each group: entries (A,1),(B,2),(A,3)
		// give A -> [(A,1),(A,3)] and B -> [(B,2)].
		Multimap<String, Entry> m = ArrayListMultimap.create();
		for (Entry entry : asList($predicate)) {
			m.put(entry.getSourceID(), entry);
		}
		return ImmutableMultimap.copyOf(m);
	}

	public boolean isEmpty() {
		return _entries.isEmpty();
	}

	public SceneChange forSourceId(String $sourceId) {
		// The new SceneChange shares the same Entry objects and gets none of this one's id, name
		// or tags; every entry needs a non-null source id, or equals throws.
		SceneChange subSc = new SceneChange();
		for (Entry entry : _entries) {
			if (entry.getSourceID().equals($sourceId)) {
				subSc.add(entry);
			}
		}
		return subSc;
	}

	private boolean innerUpdate(final Entry $entry) {
		boolean updated = false;
		// Builds a fresh list so that matched entries are swapped in at their original positions;
		// both entries must have non-null source ids and timestamps for the comparison.
		List<Entry> newEntries = Lists.newArrayList();
		for (Entry entry : _entries) {
			if (entry.getSourceID().equals($entry.getSourceID())
				&& entry.getTimestamp().getTimestamp().toMillis() == $entry.getTimestamp().getTimestamp().toMillis()) {
				updated = true;
				newEntries.add($entry);
			} else {
				newEntries.add(entry);
			}
		}
		_entries = newEntries;
		return updated;
	}

	private boolean innerRemove(final Entry $entry) {
		boolean removed = false;
		List<Entry> newEntries = Lists.newArrayList();
		for (Entry entry : _entries) {
			if (entry.getSourceID().equals($entry.getSourceID())
				&& entry.getTimestamp().getTimestamp().toMillis() == $entry.getTimestamp().getTimestamp().toMillis()) {
				removed = true;
			} else {
				newEntries.add(entry);
			}
		}
		_entries = newEntries;
		return removed;
	}

	public static class Entry
		extends Element.Default {
		private static final String NAME = Entry.class.getName();

		private Element _screenshot;
		private Timestamp _timestamp;
		private String _sourceID;
		private double _percentDifferent;

		@Override
		public StringMimeType to(String $id) {
			// Screenshot and timestamp must both be set, since each one is serialized by calling
			// its own to.
			return new StringMimeType.Builder()
			.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("screenshot", _screenshot.to(""))
				.set("timestamp", _timestamp.to(""))
				.set("sourceID", _sourceID)
				.set("percentDifferent", _percentDifferent)
				.as(StringMimeType.FORMAT_TYPE.JSON);
		}

		@Override
		public boolean populate(StringMimeType $stringVO) {
			super.populate($stringVO);
			DataStructure navigator =
				DataStructure
				.create($stringVO);

			// Absent keys default to "" for the source id and to 0 for the percent difference.
			_sourceID = navigator.get("sourceID").to(String.class).or("");
			_percentDifferent = navigator.get("percentDifferent").or(0).toDouble().getVal();
			// A fresh Timestamp is always created, so getTimestamp is non-null after populate even
			// when the key is absent; it is filled only when the key is present.
			_timestamp = new Timestamp();
			if (navigator.keys().contains("timestamp"))
				_timestamp
					.populate(navigator.get("timestamp").to(StringMimeType.FORMAT_TYPE.JSON));
			if (navigator.keys().contains("screenshot")) {
				// Replaced only when the key exists; an empty result from Element.Factory becomes
				// null, and without the key the earlier screenshot stays.
				_screenshot =
					Element.Factory
					.from(navigator.get("screenshot")
					.to(StringMimeType.FORMAT_TYPE.JSON))
					.orNull();
			}
			return true;
		}

		public Element getScreenshot() {
			return _screenshot;
		}

		public Entry setScreenshot(final Element $element) {
			_screenshot = $element;
			return this;
		}

		public Timestamp getTimestamp() {
			return _timestamp;
		}

		public Entry setTimestamp(final Timestamp $timestamp) {
			this._timestamp = $timestamp;
			return this;
		}

		public String getSourceID() {
			return _sourceID;
		}

		public Entry setSourceID(final String $sourceID) {
			this._sourceID = $sourceID;
			return this;
		}

		public double getPercentDifferent() {
			return _percentDifferent;
		}

		public Entry setPercentDifferent(double $percentDifferent) {
			this._percentDifferent = $percentDifferent;
			return this;
		}

		@Override
		public TYPE getType() {
			return TYPE.SCENE_CHANGE_ENTRY;
		}
	}
}
