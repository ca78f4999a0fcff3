// Stand-in for the capture agent host's HTTP API builder: plug-ins declare groups of routes with their handlers.
package com.obmevan.agents.hardware.api.vos;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;

/**
 * Collects the API's groups (by ID and version), their methods (a path under the group, a verb, declared parameters)
 * and each method's handler: a webbit HttpHandler, or a {@link Handler} whose one public method takes the declared
 * parameters in order.
 */
public class APIBuilder {

	private final List<APIGroup> _groups = Lists.newCopyOnWriteArrayList();

	public APIGroup group(String $id, String $title, String $description, int $version) {
		final APIGroup group = new APIGroup($id, $title, $description, $version);
		_groups.add(group);
		return group;
	}

	public List<APIGroup> getGroups() {
		return ImmutableList.copyOf(_groups);
	}

	/**
	 * Marks a handler object; its public method named handle is called with the method's parameters.
	 */
	public interface Handler {
	}

	public static class APIGroup {

		private final int _version;

		private final List<APIMethod> _methods = Lists.newCopyOnWriteArrayList();

		APIGroup(String $id, String $title, String $description, int $version) {
			_version = $version;
		}

		public APIMethod method(String $name, String $path, String $description) {
			return method($name, $path, $description, String.valueOf(_version));
		}

		/**
		 * @param $version the method's own version within the group, e.g. "1.1"; it is served under the group's version
		 */
		public APIMethod method(String $name, String $path, String $description, String $version) {
			final APIMethod method = new APIMethod($path);
			_methods.add(method);
			return method;
		}

		public int getVersion() {
			return _version;
		}

		public List<APIMethod> getMethods() {
			return ImmutableList.copyOf(_methods);
		}
	}

	public static class APIMethod {

		private static final ObjectMapper MAPPER = new ObjectMapper();

		private final String _path;

		/**
		 * Methods without a verb of their own take POST.
		 */
		private String _verb = "post";

		private final List<Param> _params = Lists.newArrayList();

		private Object _handler;

		APIMethod(String $path) {
			_path = $path;
		}

		public APIMethod param(String $type, String $name, String $description) {
			_params.add(new Param($name, false, null));
			return this;
		}

		public APIMethod param(String $type, String $name, String $description, Object $default) {
			_params.add(new Param($name, true, $default));
			return this;
		}

		public APIMethod verb(String $verb) {
			_verb = $verb.toLowerCase();
			return this;
		}

		public APIMethod handler(HttpHandler $handler) {
			_handler = $handler;
			return this;
		}

		public APIMethod handler(Handler $handler) {
			_handler = $handler;
			return this;
		}

		/**
		 * The request's parameters: declared defaults, then the values in the path (its {name} segments), the query,
		 * a form body and a JSON object body, later ones winning.
		 */
		public Parameters getParameters(HttpRequest $request) {
			final Map<String, Object> values = Maps.newLinkedHashMap();
			for (Param param : _params) {
				if (param.hasDefault()) {
					values.put(param.getName(), param.getDefault());
				}
			}
			values.putAll(getPathParameters(URI.create($request.uri()).getRawPath()));
			for (String key : $request.queryParamKeys()) {
				values.put(key, $request.queryParam(key));
			}
			for (String key : $request.postParamKeys()) {
				values.put(key, $request.postParam(key));
			}
			final String body = $request.body() == null ? "" : $request.body().trim();
			if (body.startsWith("{")) {
				try {
					values.putAll(MAPPER.readValue(body, Map.class));
				} catch (IOException $ex) {
					throw new IllegalArgumentException("The request body is not a JSON object", $ex);
				}
			}
			return new Parameters(values);
		}

		/**
		 * Matches the path's segments against the end of the request path.
		 */
		private Map<String, Object> getPathParameters(String $requestPath) {
			final Map<String, Object> values = Maps.newLinkedHashMap();
			final List<String> template = Splitter.on('/').omitEmptyStrings().splitToList(_path);
			final List<String> actual = Splitter.on('/').omitEmptyStrings().splitToList($requestPath);
			if (actual.size() < template.size()) {
				return values;
			}
			final List<String> tail = actual.subList(actual.size() - template.size(), actual.size());
			for (int i = 0; i < template.size(); i++) {
				final String segment = template.get(i);
				if (segment.startsWith("{") && segment.endsWith("}")) {
					values.put(segment.substring(1, segment.length() - 1), decode(tail.get(i)));
				}
			}
			return values;
		}

		private static String decode(String $segment) {
			try {
				return URLDecoder.decode($segment, "UTF-8");
			} catch (UnsupportedEncodingException $ex) {
				throw new IllegalStateException($ex);
			}
		}

		public String getPath() {
			return _path;
		}

		public String getVerb() {
			return _verb;
		}

		public List<Param> getParams() {
			return ImmutableList.copyOf(_params);
		}

		/**
		 * An HttpHandler or a Handler; null until one is given.
		 */
		public Object getHandler() {
			return _handler;
		}
	}

	public static class Param {

		private final String _name;

		private final boolean _hasDefault;

		private final Object _default;

		Param(String $name, boolean $hasDefault, Object $default) {
			_name = $name;
			_hasDefault = $hasDefault;
			_default = $default;
		}

		public String getName() {
			return _name;
		}

		public boolean hasDefault() {
			return _hasDefault;
		}

		public Object getDefault() {
			return _default;
		}
	}
}
