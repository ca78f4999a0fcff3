/*
 * Holds a service name, a token and secret pair, and a source label; it is written to JSON and
 * read back with missing fields read as empty strings. The source defaults to "local". When the
 * parsed input has no source, populate() infers it from whether the secret starts like an HTTP or
 * HTTPS address.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.logging.Logger;

public class OAuthToken extends Element.Default {

	public final static String NAME = OAuthToken.class.getName();

	public final static Logger LOGGER 	= Logger.getLogger(NAME);


	private	String _service 			= "";
	private String _token 				= "";
	private String _secret 				= "";

	/**
	 * Only populate() and setSource() change this; update() leaves it as it is.
	 */
	private	String _source 				= "local";

	public OAuthToken() {}
	public OAuthToken(String $service) {
		_service = $service;
	}
	public OAuthToken(String $service, String $token, String $secret) {
		_service = $service;
		// update() goes through the overridable setters, so a subclass that overrides setToken or
		// setSecret also sees the constructor's values.
		update($token, $secret);
	}

	@Override
	public final StringMimeType to(String $id) {
		return new StringMimeType.Builder()
				.set("@class", NAME)
				.set("id", getID())
				.set("name", getName())
				.set("tags", getTags())
				.set("service", _service)
				.set("token", getToken())
				.set("secret", getSecret())
				.set("source", getSource())
				.as(StringMimeType.FORMAT_TYPE.JSON);
	}

	@Override
	public final boolean populate(StringMimeType $stringVO) {
		super.populate($stringVO);
		final DataStructure parsed = DataStructure.create($stringVO);

		_service 		= parsed.get("service").to(String.class).or("");
		_token 			= parsed.get("token").to(String.class).or("");
		_secret 		= parsed.get("secret").to(String.class).or("");
		// a URL stored as the secret marks a token without an explicit source as coming from the portal
		final boolean is_portal_token = _secret.startsWith("http://") || _secret.startsWith("https://");
		final String default_source = !is_portal_token ? "local" : "portal";
		_source 		= parsed.get("source").to(String.class).or(default_source);
		return true;
	}

	public final String getToken() { return _token; }
	public void setToken(String $token) { _token = $token; }

	public final String getSecret() { return _secret; }
	public void setSecret(String $secret) { _secret = $secret; }

	public final String getService() { return _service; }
	public final String getSource() { return _source; }
	public void setSource(String $source) { _source = $source; }

	/**
	 * Sets both credentials together and returns this for chaining.
	 */
	public final OAuthToken update(String $token, String $secret) {
		setToken($token);
		setSecret($secret);
		return this;
	}

	@Override
	public Element.TYPE getType() {
		return Element.TYPE.ANY;
	}
}
