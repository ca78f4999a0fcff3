/*
 * Models a rectangle element as an anchor point, a size and a boundary flag, and round-trips it
 * through JSON. to writes the base fields plus x, y, width, height and isBoundary, and populate
 * reads those same keys back after the parent fills the base fields. Every setter returns this, so
 * calls can be chained.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.awt.Dimension;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.JsonNode;

public class Rectangle
	extends Element.Default {
	public static final String NAME = Rectangle.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	/**
	 * Holds x and y; getX/setX and getY/setY delegate to it, while width and height live in _size.
	 */
	private Point _anchor = new Point();
	private Dimension _size = new Dimension();
	private boolean _isBoundary = false;

	public final StringMimeType to(String $id) {
		return new StringMimeType.Builder()
		.set("@class", NAME)
			.set("id", getID())
			.set("name", getName())
			.set("tags", getTags())
			.set("x", getX())
			.set("y", getY())
			.set("width", getWidth())
			.set("height", getHeight())
			.set("isBoundary", isBoundary())
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	public final boolean populate(StringMimeType $stringVO) {
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
			// The parent's populate runs first and its result is ignored; only a failure while
			// parsing here makes this return false.
			super.populate($stringVO);
			try {
				final JsonNode rootNode =
					OBJECT_MAPPER.readTree($stringVO.getContent());
				// path() yields a missing node instead of null for an absent key, so a missing x,
				// y, width or height becomes 0 and a missing isBoundary becomes false.
				setX(rootNode.path("x").asInt());
				setY(rootNode.path("y").asInt());
				setWidth(rootNode.path("width").asInt());
				setHeight(rootNode.path("height").asInt());
				isBoundary(rootNode.path("isBoundary").asBoolean());
				return true;
			} catch (Exception $ex) {
				Logger.getLogger(VideoFrame.class.getName()).log(Level.SEVERE, null, $ex);
			}
		} else {
			LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", $stringVO.getType());
		}

		return false;
	}

	public int getX() {
		return _anchor.getX();
	}

	public Rectangle setX(final int $x) {
		_anchor.setX($x);
		return this;
	}

	public int getY() {
		return _anchor.getY();
	}

	public Rectangle setY(final int $y) {
		_anchor.setY($y);
		return this;
	}

	public final Rectangle setSize(final int $width, final int $height) {
		_size.setSize($width, $height);
		return this;
	}

	public final int getWidth() {
		return _size.width;
	}

	public final Rectangle setWidth(final int $width) {
		// Keeps the current height: a 10x20 rectangle after setWidth(5) is 5x20, and setHeight
		// keeps the width the same way.
		_size.setSize($width, getHeight());
		return this;
	}

	public final int getHeight() {
		return _size.height;
	}

	public final Rectangle setHeight(final int $height) {
		_size.setSize(getWidth(), $height);
		return this;
	}

	public final boolean isBoundary() {
		return _isBoundary;
	}

	public final Rectangle isBoundary(boolean $isBoundary) {
		_isBoundary = $isBoundary;
		return this;
	}

	@Override
	public TYPE getType() {
		return TYPE.RECTANGLE;
	}
}
