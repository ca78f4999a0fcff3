/*
 * Stores an integer x,y pair as an element and converts it to and from JSON. populate() accepts
 * only JSON input: the base class reads its fields, JSONUtilities builds a temporary Point from
 * the same text, and x and y are copied from it. Any failure is logged and reported as false.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSONUtilities;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class Point extends Element.Default {

	public static final String NAME 	= Point.class.getName();
	public final static Logger LOGGER 	= Logger.getLogger(NAME);

	private int _x,_y;
	
	public Point() {}
	public Point(final int $x, final int $y) {
		_x = $x;
		_y = $y;
	}

	@Override
	public boolean populate(final StringMimeType $stringVO) {
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
			super.populate($stringVO);
			try {
				final Point result = Point.class.cast(JSONUtilities.parse($stringVO.getContent(), Point.class));
				setX(result.getX());
				setY(result.getY());
				return true;
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "failed on '" + $stringVO.getContent() + "'", ex);
			}
		} else {
			// Any other format is rejected without touching any field, including the base ones.
			LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", $stringVO.getType());
		}
		return false;
	}

	@Override
	public StringMimeType to(final String $id) {
		return new StringMimeType.Builder()
				.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("x", getX())
				.set("y", getY())
				.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	public void setX(final int _x) { this._x = _x; }
	public void setY(final int _y) { this._y = _y; }
	public int getX() { return _x; }
	public int getY() { return _y; }

	@Override
	public Element.TYPE getType() {
		return Element.TYPE.POINT;
	}

}
