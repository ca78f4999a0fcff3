/*
 * Holds an integer value confined to a minimum and maximum, and converts all three to and from
 * JSON. setValue() clamps against the bounds in force at the moment of the call. The bounds must
 * therefore be set before the value, which is the order that both update() and populate() use.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;

public class Range extends Element.Default {

	public static final String NAME = Range.class.getName();

	private int _min = 0,_max = 0, _value = 0;

	public Range() {}
	/**
	 * The value stays 0 here and is not clamped to the new bounds.
	 */
	public Range(final int $min, final int $max) {
		_min = $min;
		_max = $max;
	}

	@Override
	public final StringMimeType to(final String $id) {
		return new StringMimeType.Builder()
				.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("min", getMin())
				.set("max", getMax())
				.set("value", getValue())
				.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public final boolean populate(final StringMimeType $stringVO) {
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
			super.populate($stringVO);
			try {
				final JsonNode rootNode = Element.OBJECT_MAPPER.readTree($stringVO.getContent());
				// Absent keys read as 0, because asInt() on a missing node returns 0.
				setMin(rootNode.path("min").asInt());
				setMax(rootNode.path("max").asInt());
				setValue(rootNode.path("value").asInt());
			} catch (Exception ex) {
				Logger.getLogger(VideoFrame.class.getName()).log(Level.SEVERE, null, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps the current value but clamps it again to the new bounds.
	 */
	public final void update(final int $min, final int $max) { update($min, $max, _value); }
	public final void update(final int $min, final int $max, final int $default) {
		setMin($min);
		setMax($max);
		setValue($default);
	}

	public final int getMin() { return _min; }
	public final Range setMin(final int $min) { _min = $min; return this; }

	public final int getMax() { return _max; }
	public final Range setMax(int $max) { _max = $max; return this; }

	public final int getValue() { return _value; }
	/**
	 * With min 0 and max 10, 15 becomes 10 and -3 becomes 0.
	 */
	public final Range setValue(final int $value) { _value = $value < _min ? _min : $value > _max ? _max : $value; return this; }

	@Override
	public Element.TYPE getType() {
		return Element.TYPE.RANGE;
	}
}
