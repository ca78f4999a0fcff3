/*
 * Wraps one Time.VO.Timestamp value (an amount plus a TimeUnit) as an element that writes
 * timestamp and timeunit fields to JSON and reads them back. Both constructors and populate go
 * through update, which changes the single wrapped value in place.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Time;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;

public class Timestamp
	extends Element.Default
{
	public static final String NAME = Timestamp.class.getName();
	public static final Logger LOGGER = Logger.getLogger(Timestamp.NAME);

	/**
	 * This value is never replaced, only updated, so getTimestamp returns a live reference that
	 * reflects later updates.
	 */
	private Time.VO.Timestamp _timestamp = new Time.VO.Timestamp();

	public Timestamp()
	{
	}

	public Timestamp(final long $timestamp, final TimeUnit $unit)
	{
		this.update($timestamp, $unit);
	}

	@Override
	public final StringMimeType to(final String $id)
	{
		return new StringMimeType.Builder()
			.set("@class", Timestamp.NAME)
			.set("id", this.getID())
			.set("name", this.getName())
			.set("tags", this.getTags())
			.set("timestamp", this._timestamp.getTimestamp())
			.set("timeunit", this._timestamp.getTimeUnit().name())
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public final boolean populate(final StringMimeType $stringVO)
	{
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON)
		{
			super.populate($stringVO);
			try
			{
				final JsonNode rootNode = Element.OBJECT_MAPPER.readTree($stringVO.getContent());
				// The unit name is upper-cased before TimeUnit.valueOf, so "seconds" reads as
				// SECONDS. A missing timestamp reads as 0. A missing or unknown unit throws; the
				// exception is logged and false is returned, leaving the old value. By then
				// super.populate has already run.
				this.update(rootNode.path("timestamp").asLong(), TimeUnit.valueOf(rootNode.path("timeunit").asText().toUpperCase()));
				return true;
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, null, ex);
				return false;
			}
		}
		else
		{
			// Non-JSON input is rejected before any field is touched.
			LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", $stringVO.getType());
			return false;
		}
	}

	/**
	 * Gets the timestamp wrapped in an Timestamp instance
	 *
	 * @return The timestamp
	 */
	public final Time.VO.Timestamp getTimestamp()
	{
		return this._timestamp;
	}

	@Override
	public Element.TYPE getType()
	{
		return Element.TYPE.TIMESTAMP;
	}

	/**
	 * Updates the timestamp
	 *
	 * @param $timestamp The amount of units to be applied to underlying
	 * TimeUnit
	 * @param $unit The time unit to be applied to the timestamp
	 */
	public final void update(final long $timestamp, final TimeUnit $unit)
	{
		this._timestamp.update($timestamp, $unit);
	}
}
