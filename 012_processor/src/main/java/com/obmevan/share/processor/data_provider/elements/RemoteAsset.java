/*
 * Describes an asset held remotely: its mime type, path, alias, description, remote type, entry
 * id, public, download and view URLs, user id, creation time and a free-form metadata map. to
 * serializes all of these with the base id, name and tags to JSON, and populate reads the same
 * keys back, so the two must stay in step when a field is added. An instance can be built empty,
 * copied from a local Asset, or made from a mime type and path with an optional alias. Setters
 * return this for chaining, and get and set read and write the metadata map.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

public class RemoteAsset
	extends Element.Default {
	public static final String NAME = RemoteAsset.class.getName();
	public static final Logger LOGGER = Logger.getLogger(NAME);

	private String _mimeType = "";
	private String _remoteType = "";
	private String _fileAlias = "";
	private String _description = "";
	private String _path = "";
	private String _entryID = "";
	private String _publicURL = "";
	private String _downloadURL = "";
	private String _viewURL = "";
	private String _userId = "";
	/**
	 * Epoch milliseconds; this stays 0 until set or populated, so getCreationDate then returns the
	 * epoch instant.
	 */
	private long _creationDate;
	/**
	 * A linked map, so iteration over the metadata follows insertion order.
	 */
	private Map<String, Object> _metadata = Maps.newLinkedHashMap();

	public RemoteAsset() {
	}

	/**
	 * Copies only id, name, description, alias and mime type, assigning the last three directly
	 * without the Validate check; path, URLs and the other strings keep their "" defaults.
	 */
	public RemoteAsset(Asset $localAsset) {
		this.setID($localAsset.getID());
		this.setName($localAsset.getName());
		this._description = $localAsset.getDescription();
		this._fileAlias = $localAsset.getFileAlias();
		this._mimeType = $localAsset.getMimeType();
	}

	public RemoteAsset(final String $mimeType, final String $path) {
		// Passes null as the alias; setFileAlias stores "" whenever Validate.isValid rejects its
		// argument.
		this($mimeType, $path, null);
	}

	public RemoteAsset(final String $mimeType, final String $path, final String $fileAlias) {
		this.setMimeType($mimeType);
		this.setPath($path);
		this.setFileAlias($fileAlias);
	}

	@Override
	public final StringMimeType to(String $id) {
		return new StringMimeType.Builder()
		.set("@class", NAME)
			.set("id", getID())
			.set("name", getName())
			.set("tags", getTags())
			.set("remoteType", _remoteType)
			.set("mimeType", getMimeType())
			.set("entryID", _entryID)
			.set("path", _path)
			.set("fileAlias", getFileAlias())
			.set("description", getDescription())
			.set("metadata", _metadata)
			.set("publicURL", _publicURL)
			.set("downloadURL", _downloadURL)
			.set("viewURL", _viewURL)
			.set("userId", _userId)
			.set("creationDate", _creationDate)
			.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public final boolean populate(StringMimeType $stringVO) {
		super.populate($stringVO);
		// The content is read as JSON into a map, and each string field falls back to "" when its
		// key is absent; a present non-string value makes the cast throw ClassCastException out of
		// this method.
		final MapWrapper<String, Object> parsedMap = MapWrapper.fromJSON($stringVO.getContent());

		this._mimeType = (String) parsedMap.get("mimeType", "");
		this._path = (String) parsedMap.get("path", "");
		this._fileAlias = (String) parsedMap.get("fileAlias", "");
		this._description = (String) parsedMap.get("description", "");
		this._remoteType = (String) parsedMap.get("remoteType", "");
		this._entryID = (String) parsedMap.get("entryID", "");
		this._publicURL = (String) parsedMap.get("publicURL", "");
		this._viewURL = (String) parsedMap.get("viewURL", "");
		this._downloadURL = (String) parsedMap.get("downloadURL", "");
		this._userId = (String) parsedMap.get("userId", "");
		// Overwritten only when the key exists, otherwise the previous value stays; any JSON
		// number, such as 1500 parsed as an Integer, is widened through longValue.
		if (parsedMap.containsKey("creationDate")) {
			this._creationDate = ((Number) parsedMap.get("creationDate")).longValue();
		}
		// Replaces the metadata with a fresh linked copy of the parsed map, or an empty one when
		// the key is absent, so later set calls write into this copy.
		this._metadata = Maps.newLinkedHashMap((Map) parsedMap.get("metadata", Collections.EMPTY_MAP));
	
		return true;
	}

	public final String getMimeType() {
		return this._mimeType;
	}

	public final RemoteAsset setMimeType(final String $mimeType) {
		this._mimeType = $mimeType;
		return this;
	}

	public final String getPath() {
		return this._path;
	}

	public final RemoteAsset setPath(final String $path) {
		this._path = $path;
		return this;
	}

	public final String getFileAlias() {
		return this._fileAlias;
	}

	public final RemoteAsset setFileAlias(final String $fileAlias) {
		this._fileAlias = Validate.isValid($fileAlias)
			? $fileAlias
			: "";
		return this;
	}

	public final String getDescription() {
		return this._description;
	}

	public final RemoteAsset setDescription(final String $description) {
		this._description = Validate.isValid($description)
			? $description
			: "";
		return this;
	}

	@Override
	public TYPE getType() {
		return TYPE.ASSET;
	}

	public final String getEntryID() {
		return this._entryID;
	}

	public final RemoteAsset setEntryID(String $entryID) {
		this._entryID = $entryID;
		return this;
	}

	public final String getRemoteType() {
		return this._remoteType;
	}

	public final RemoteAsset setRemoteType(String $remoteType) {
		this._remoteType = $remoteType;
		return this;
	}

	public final String getPublicURL() {
		return this._publicURL;
	}

	public final RemoteAsset setPublicURL(String $url) {
		this._publicURL = $url;
		return this;
	}

	public final String getDownloadURL() {
		return this._downloadURL;
	}

	public final RemoteAsset setDownloadURL(String $url) {
		this._downloadURL = $url;
		return this;
	}

	public final String getViewURL() {
		return this._viewURL;
	}

	public final RemoteAsset setViewURL(String $url) {
		this._viewURL = $url;
		return this;
	}

	public final String getUserId() {
		return this._userId;
	}

	public final RemoteAsset setUserId(String $userId) {
		this._userId = $userId;
		return this;
	}

	public final Date getCreationDate() {
		return new Date(this._creationDate);
	}

	public final RemoteAsset setCreationDate(final Date $creationDate) {
		// Stores the instant as milliseconds; getCreationDate builds a new Date on each call, so
		// changing a returned Date does not change this asset.
		this._creationDate = $creationDate.getTime();
		return this;
	}

	public Optional get(final String $key) {
		// The result is absent both when the key is missing and when it maps to null.
		return Optional.fromNullable(_metadata.get($key));
	}

	public final RemoteAsset set(final String $key, final Object $value) {
		// Overwrites any earlier value stored under the same key.
		_metadata.put($key, $value);
		return this;
	}
}
