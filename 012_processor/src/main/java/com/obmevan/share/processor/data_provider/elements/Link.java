/*
 * Represents a hyperlink element with a title, a URL and an optional description, written to JSON
 * by to() and read back by populate(). to() writes the description only when it is non-null. When
 * that key is absent, populate() keeps whatever description the object already had.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

public class Link extends Element.Default {

	private final static String NAME = Link.class.getName();

	private String _title, _url, _description;

	public Link() {}
	public Link(String $title, String $url) { this($title, $url, null); }
	public Link(String $title, String $url, String $description) {
		_title = $title;
		_url = $url;
		_description = $description; 
	}

	public String getTitle() { return _title; }
	public Link setTitle(String $title) { _title = $title; return this; }

	public String getUrl() { return _url; }
	public Link setUrl(String $url) { _url = $url; return this; }

	public String getDescription() { return _description; }
	public Link setDescription(String $description) { _description = $description; return this; }

	@Override
	public StringMimeType to(String $id) {
		final StringMimeType.Builder builder = new StringMimeType.Builder()
				.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("title", getTitle())
				.set("url", getUrl());
		// Skipping a null description keeps the key out of the JSON, and that absence is what
		// populate() checks with containsKey.
		if (_description != null) builder.set("description", getDescription());
		return builder.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public boolean populate(final StringMimeType $stringVO) {
		super.populate($stringVO);
		final MapWrapper<String, Object> parsedMap = MapWrapper.fromJSON($stringVO.getContent());
		// Missing url or title values become empty strings rather than null.
		_url = (String)parsedMap.get("url", "");
		_title = (String)parsedMap.get("title", "");
		if (parsedMap.containsKey("description"))
			_description = (String)parsedMap.get("description", "");
		return true;
	}

}
