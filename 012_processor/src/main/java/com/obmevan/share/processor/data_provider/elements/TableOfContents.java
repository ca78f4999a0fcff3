/*
 * Keeps an ordered list of table-of-contents entries and converts it to and from a JSON structure.
 * Each entry is identified by a source ID and a timestamp. Every read or write of the list happens
 * under one private lock. Updates and removals build a new list and swap it in. The list, map and
 * multimap views are immutable snapshots taken under that lock. An entry is matched for update or
 * removal when its source ID is equal and its timestamp is equal in milliseconds. A table can be
 * built from scene-change entries or copied from another table.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class TableOfContents
	extends Element.Default
{
	/**
	 * Guards _entries. Every method that reads, appends to or replaces the list holds it.
	 */
	private final Object LOCK = new Object();
	public static final String NAME = TableOfContents.class.getName();
	public static final Logger LOGGER = Logger.getLogger(TableOfContents.NAME);
	
	/**
	 * innerUpdate and innerRemove replace this reference rather than editing the list, so it must
	 * be read under LOCK to see the current entries.
	 */
	private List<Entry> _entries = Lists.newArrayList();
	
	public TableOfContents()
	{
	}
	
	/**
	 * Only the source ID, timestamp and screenshot are taken from each scene-change entry, so
	 * title and content stay null.
	 */
	public TableOfContents(SceneChange $sceneChange)
	{
		for (final SceneChange.Entry entry : $sceneChange.asList())
		{
			this.add(new Entry()
				.setSourceID(entry.getSourceID())
				.setTimestamp(entry.getTimestamp())
				.setScreenshot(entry.getScreenshot()));
		}
	}
	
	/**
	 * Each entry is a new Entry object, but its Timestamp and screenshot objects are the same
	 * references as in the source table, so they are shared.
	 */
	public TableOfContents(TableOfContents $other)
	{
		for (final Entry entry : $other.asList())
		{
			this.add(new Entry()
				.setSourceID(entry.getSourceID())
				.setTimestamp(entry.getTimestamp())
				.setScreenshot(entry.getScreenshot())
				.setTitle(entry.getTitle())
				.setContent(entry.getContent()));
		}
	}

	public TableOfContents add(final Entry $entry)
	{
		synchronized (this.LOCK)
		{
			this._entries.add($entry);
		}
		return this;
	}

	public TableOfContents remove(final Entry $entry)
	{
		synchronized (this.LOCK)
		{
			this.innerRemove($entry);
		}
		return this;
	}

	public TableOfContents update(final Entry $entry)
	{
		synchronized (this.LOCK)
		{
			this.innerUpdate($entry);
		}
		return this;
	}

	/**
	 * innerUpdate replaces every matching entry, and the entry is appended only when none matched.
	 * The nested add takes LOCK again, which works because Java monitors are reentrant.
	 */
	public TableOfContents updateOrAdd(final Entry $entry)
	{
		synchronized (this.LOCK)
		{
			if (!this.innerUpdate($entry))
			{
				this.add($entry);
			}
		}
		return this;
	}
	
	@Override
	public StringMimeType to(final String $id)
	{
		final List<Map> entryStructures = Lists.newArrayList();
		synchronized (this.LOCK)
		{
			for (final Entry entry : this._entries)
			{
				// Each entry is rendered to JSON and converted to a Map through DataStructure. The
				// list of maps becomes the entries value.
				entryStructures.add(DataStructure.create(entry.to("")).to(Map.class).getVal());
			}
		}
		return new StringMimeType.Builder()
			.set("@class", TableOfContents.NAME)
			.set("id", this.getID())
			.set("name", this.getName())
			.set("tags", this.getTags())
			.set("entries", entryStructures)
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public boolean populate(final StringMimeType $stringVO)
	{
		super.populate($stringVO);
		
		synchronized (this.LOCK)
		{
			// The list is cleared first, so populate replaces the entries instead of merging. The
			// method returns true whatever the entries contain.
			this._entries.clear();
			
			final DataStructure navigator = DataStructure.create($stringVO);
			for (final DataStructure child : navigator.get("entries").values())
			{
				final Entry entry = new Entry();
				entry.populate(child.to(StringMimeType.FORMAT_TYPE.JSON));
				this._entries.add(entry);
			}
		}
		return true;
	}
	
	@Override
	public Element.TYPE getType()
	{
		return Element.TYPE.TABLE_OF_CONTENTS;
	}

	public List<Entry> asList()
	{
		return this.asList(Predicates.<Entry>alwaysTrue());
	}

	/**
	 * Returns an immutable copy, so later changes to the table do not show in it.
	 */
	public List<Entry> asList(final Predicate<Entry> $predicate)
	{
		
		synchronized (this.LOCK)
		{
			return ImmutableList.copyOf(
				Iterables.filter(this._entries, $predicate));
		}
	}

	public Map<String, Collection<Entry>> asMap()
	{
		return this.asMap(Predicates.<Entry>alwaysTrue());
	}

	public Map<String, Collection<Entry>> asMap(final Predicate<Entry> $predicate)
	{
		return ImmutableMap.copyOf(this.asMultimap($predicate).asMap());
	}

	public Multimap<String, Entry> asMultimap()
	{
		return this.asMultimap(Predicates.<Entry>alwaysTrue());
	}

	/**
	 * ArrayListMultimap keeps every entry and its list order per key. For example, A(src1),
	 * B(src2), C(src1) give src1 -> [A, C] and src2 -> [B]. An entry with a null source ID makes
	 * ImmutableMultimap.copyOf throw NullPointerException.
	 */
	public Multimap<String, Entry> asMultimap(final Predicate<Entry> $predicate)
	{
		final Multimap<String, Entry> multimap = ArrayListMultimap.create();
		for (final Entry entry : this.asList($predicate))
		{
			multimap.put(entry.getSourceID(), entry);
		}

		return ImmutableMultimap.copyOf(multimap);
	}
	
	public boolean isEmpty()
	{
		synchronized (this.LOCK)
		{
			return this._entries.isEmpty();
		}
	}
	
	/**
	 * The sub-table holds the same Entry objects, not copies, so a change to an entry through one
	 * table shows in the other. An entry whose source ID is null makes the equals call throw.
	 */
	public TableOfContents forSourceId(final String $sourceId)
	{
		final TableOfContents subToc = new TableOfContents();
		synchronized (this.LOCK)
		{
			for (final Entry entry : this._entries)
			{
				if (entry.getSourceID().equals($sourceId))
				{
					subToc.add(entry);
				}
			}
		}
		return subToc;
	}

	/**
	 * The caller must hold LOCK. Each existing entry with an equal source ID and the same
	 * millisecond count is replaced by the given entry in its position. For example, a new (src1,
	 * 5000 ms) entry swaps out an existing (src1, 5000 ms) entry but leaves (src1, 5001 ms) in
	 * place. Returns whether anything matched.
	 */
	private boolean innerUpdate(final Entry $entry)
	{
		boolean updated = false;

		final List<Entry> newEntries = Lists.newArrayList();
		final Iterator<Entry> itr = this._entries.iterator();
		while (itr.hasNext())
		{
			final Entry existing = itr.next();

			if (existing.getSourceID().equals($entry.getSourceID())
				&& existing.getTimestamp().getTimestamp().toMillis() == $entry.getTimestamp().getTimestamp().toMillis())
			{
				newEntries.add($entry);
				updated = true;
			}
			else
			{
				newEntries.add(existing);
			}
		}
		
		this._entries = newEntries;
		
		return updated;
	}
	
	/**
	 * The caller must hold LOCK. Drops every entry that matches by source ID and millisecond
	 * timestamp and keeps the rest in order. Returns false when nothing matched; remove ignores
	 * the result.
	 */
	private boolean innerRemove(final Entry $entry)
	{
		boolean removed = false;
		
		final List<Entry> newEntries = Lists.newArrayList();
		final Iterator<Entry> itr = this._entries.iterator();
		while (itr.hasNext())
		{
			final Entry existing = itr.next();
			
			if (existing.getSourceID().equals($entry.getSourceID())
				&& existing.getTimestamp().getTimestamp().toMillis() == $entry.getTimestamp().getTimestamp().toMillis())
			{
				removed = true;
			}
			else
			{
				newEntries.add(existing);
			}
		}
		
		this._entries = newEntries;
		
		return removed;
	}
	
	/**
	 * One table-of-contents item: a source ID and a timestamp, plus an optional screenshot
	 * element, a title and content.
	 */
	public static class Entry
		extends Element.Default
	{
		private static final String NAME = Entry.class.getName();
		
		private Element _screenshot;
		private Timestamp _timestamp;
		private String _title;
		private String _content;
		private String _sourceID;
		
		public Entry()
		{
			
		}
		
		/**
		 * Shallow copy: the timestamp and screenshot objects are shared with the given entry.
		 */
		public Entry(final Entry $entry)
		{
			this._screenshot = $entry._screenshot;
			this._timestamp = $entry._timestamp;
			this._title = $entry._title;
			this._content = $entry._content;
			this._sourceID = $entry._sourceID;
		}
		
		@Override
		public StringMimeType to(final String $id)
		{
			final StringMimeType.Builder builder = new StringMimeType.Builder()
				.set("@class", Entry.NAME)
				.set("id", this.getID())
				.set("name", this.getName())
				.set("tags", this.getTags())
				.set("title", this._title);
			
			// Screenshot and timestamp are nested as their own JSON only when set. Title, sourceID
			// and content are always written, even when null.
			if (this._screenshot != null)
			{
				builder.set("screenshot", this._screenshot.to(""));
			}
			if (this._timestamp != null)
			{
				builder.set("timestamp", this._timestamp.to(""));
			}
			
			return builder
				.set("sourceID", this._sourceID)
				.set("content", this._content)
				.as(StringMimeType.FORMAT_TYPE.JSON);
		}

		@Override
		public boolean populate(final StringMimeType $stringVO)
		{
			super.populate($stringVO);
			
			final DataStructure navigator = DataStructure.create($stringVO);
			// Missing string fields become empty strings.
			this._sourceID = navigator.get("sourceID").to(String.class).or("");
			this._content = navigator.get("content").to(String.class).or("");
			this._title = navigator.get("title").to(String.class).or("");
			// A fresh Timestamp is always created, so after populate the timestamp is non-null
			// even when the JSON has none.
			this._timestamp = new Timestamp();
			if (navigator.keys().contains("timestamp"))
			{
				this._timestamp.populate(navigator.get("timestamp").to(StringMimeType.FORMAT_TYPE.JSON));
			}
			// When the key is absent, the earlier screenshot is kept. When the factory cannot
			// build an element, the screenshot becomes null.
			if (navigator.keys().contains("screenshot"))
			{
				this._screenshot = Element.Factory.from(navigator.get("screenshot").to(StringMimeType.FORMAT_TYPE.JSON)).orNull();
			}
			return true;
		}

		public Element getScreenshot()
		{
			return this._screenshot;
		}

		public Entry setScreenshot(final Element $element)
		{
			this._screenshot = $element;
			return this;
		}

		public Timestamp getTimestamp()
		{
			return this._timestamp;
		}

		public Entry setTimestamp(final Timestamp $timestamp)
		{
			this._timestamp = $timestamp;
			return this;
		}

		public String getSourceID()
		{
			return this._sourceID;
		}

		public Entry setSourceID(final String $sourceID)
		{
			this._sourceID = $sourceID;
			return this;
		}

		public String getTitle()
		{
			return this._title;
		}

		public Entry setTitle(final String $title)
		{
			this._title = $title;
			return this;
		}

		public String getContent()
		{
			return this._content;
		}

		public Entry setContent(final String $content)
		{
			this._content = $content;
			return this;
		}
		
		@Override
		public Element.TYPE getType()
		{
			return Element.TYPE.TABLE_OF_CONTENTS_ENTRY;
		}
	}
}
