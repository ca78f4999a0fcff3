package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Start and end default to fresh Timestamps, so to() works on a new instance.
 */
public class TimeRange
	extends Element.Default
{
	public static final String NAME = TimeRange.class.getName();
	private Timestamp _start = new Timestamp();
	private Timestamp _end = new Timestamp();

	public TimeRange()
	{
	}

	/**
	 * Stores the given Timestamp objects themselves. Later changes to them change this range.
	 */
	public TimeRange(final Timestamp $start, final Timestamp $end)
	{
		this._start = $start;
		this._end = $end;
	}

	@Override
	public final StringMimeType to(final String $id)
	{
		return new StringMimeType.Builder()
			.set("@class", TimeRange.NAME)
			.set("id", this.getID())
			.set("name", this.getName())
			.set("tags", this.getTags())
			.set("start", this._start.to(""))
			.set("end", this._end.to(""))
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	/**
	 * Each of "start" and "end" is turned back into JSON text and handed to a new Timestamp.
	 * Timestamp.populate's false result is ignored, so a bad sub-object leaves a default
	 * Timestamp.
	 */
	@Override
	public final boolean populate(final StringMimeType $stringVO)
	{
		super.populate($stringVO);
		
		final Map<String, Object> structure = Maps.newLinkedHashMap(JSON.JSON.parse($stringVO.getContent(), Map.class).getOrRethrow());
		this._start = new Timestamp();
		this._start.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(structure.get("start")).getOrRethrow()));
		this._end = new Timestamp();
		this._end.populate(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.JSON.stringify(structure.get("end")).getOrRethrow()));
		return true;
	}

	/**
	 * The start timestamp
	 *
	 * @return The start timestamp
	 */
	public final Timestamp getStart()
	{
		return this._start;
	}

	/**
	 * Sets the start timestamp for this range
	 *
	 * @param $start The start timestamp for this range
	 *
	 * @return The TimeRange instance
	 */
	public final TimeRange setStart(final Timestamp $start)
	{
		this._start = $start;
		return this;
	}

	/**
	 * The end timestamp
	 *
	 * @return The end timestamp
	 */
	public final Timestamp getEnd()
	{
		return this._end;
	}

	/**
	 * Sets the end timestamp for this range
	 *
	 * @param $end The end timestamp for this range
	 *
	 * @return The TimeRange instance
	 */
	public final TimeRange setEnd(final Timestamp $end)
	{
		this._end = $end;
		return this;
	}
	
	@Override
	public Element.TYPE getType()
	{
		return Element.TYPE.RANGE;
	}
}
