/*
 * Holds a width and a height as an element and round-trips them through JSON. populate parses the
 * content into a temporary SizeElement, copies its width and height, then returns the result of
 * the populate overload that takes that parsed element. to writes the base fields plus width and
 * height.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSONUtilities;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class SizeElement
	extends Element.Default {
	public final static String NAME = SizeElement.class.getName();
	public final static Logger LOGGER = Logger.getLogger(NAME);

	private int _width;
	private int _height;

	public SizeElement() {
	}

	public SizeElement(final int $width, final int $height) {
		_width = $width;
		_height = $height;
	}

	@Override
	public boolean populate(StringMimeType $stringVO) {
		if ($stringVO.getType() == StringMimeType.FORMAT_TYPE.JSON) {
			super.populate($stringVO);
			try {
				// Any failure while parsing is logged together with the raw content, and the
				// method returns false; a non-JSON format is logged and also returns false.
				SizeElement element = JSONUtilities.parse($stringVO.getContent(), SizeElement.class);
				setWidth(element.getWidth());
				setHeight(element.getHeight());
				return populate(element);
			} catch (Exception $ex) {
				LOGGER.log(Level.SEVERE, "failed on '" + $stringVO.getContent() + "'", $ex);
			}
		} else {
			LOGGER.log(Level.SEVERE, "Unsupported format ''{0}''", $stringVO.getType());
		}
		return false;
	}

	@Override
	public StringMimeType to(String $id) {
		return new StringMimeType.Builder()
		.set("@class", NAME)
			.set("id", getID())
			.set("name", getName())
			.set("tags", getTags())
			.set("width", getWidth())
			.set("height", getHeight())
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	public void setHeight(int _height) {
		this._height = _height;
	}

	public void setWidth(int _width) {
		this._width = _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getWidth() {
		return _width;
	}

	@Override
	public TYPE getType() {
		return TYPE.SIZE;
	}
}
