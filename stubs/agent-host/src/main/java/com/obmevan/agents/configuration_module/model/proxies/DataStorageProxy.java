// Stand-in for the capture agent host's data storage proxy: key-value stores kept in the ORM database.
package com.obmevan.agents.configuration_module.model.proxies;

import com.google.common.collect.Lists;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Hands out named key-value stores; values are kept as JSON, so a stored bean or map comes back as Maps, Lists and
 * plain values.
 */
public class DataStorageProxy extends Proxy {

	public static final String NAME = DataStorageProxy.class.getSimpleName();

	private final ORMProxy.ORM _orm;

	public DataStorageProxy(ORMProxy.ORM $orm) {
		super(NAME);
		_orm = $orm;
		_orm.setup(Entry.class);
	}

	/**
	 * @param $name the store's name, e.g. a plug-in's name
	 */
	public Store getStore(String $name) {
		return new Store(_orm.using(Entry.class), $name);
	}

	public static class Store {

		private static final ObjectMapper MAPPER = new ObjectMapper();

		private final ORMProxy.ORM.UseTable<Entry> _table;

		private final String _name;

		Store(ORMProxy.ORM.UseTable<Entry> $table, String $name) {
			_table = $table;
			_name = $name;
		}

		/**
		 * @param $pattern a key pattern where * matches any run of characters and ? any one character
		 * @return the values of the matching keys
		 */
		public Iterable<?> select(String $pattern) {
			final Pattern pattern = Pattern.compile(globToRegex($pattern));
			final List<Object> values = Lists.newArrayList();
			for (Entry entry : _table.queryForEq("store", _name)) {
				if (pattern.matcher(entry._key).matches()) {
					values.add(read(entry._value));
				}
			}
			return values;
		}

		public void set(String $key, Object $value) {
			try {
				_table.createOrUpdate(new Entry(_name, $key, MAPPER.writeValueAsString($value)));
			} catch (IOException $ex) {
				throw new IllegalArgumentException("Cannot store " + $key, $ex);
			}
		}

		public void remove(String $key) {
			_table.deleteById(_name + "/" + $key);
		}

		private static Object read(String $json) {
			try {
				return MAPPER.readValue($json, Object.class);
			} catch (IOException $ex) {
				throw new IllegalStateException("Cannot read stored value " + $json, $ex);
			}
		}

		private static String globToRegex(String $glob) {
			final StringBuilder regex = new StringBuilder();
			for (String part : $glob.split("(?<=[*?])|(?=[*?])")) {
				regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
			}
			return regex.toString();
		}
	}

	@DatabaseTable(tableName = "DataStore")
	static class Entry {

		@DatabaseField(id = true, columnName = "id")
		private String _id;

		@DatabaseField(columnName = "store", index = true)
		private String _store;

		@DatabaseField(columnName = "key")
		private String _key;

		@DatabaseField(columnName = "value", dataType = DataType.LONG_STRING)
		private String _value;

		Entry() {
		}

		Entry(String $store, String $key, String $value) {
			_id = $store + "/" + $key;
			_store = $store;
			_key = $key;
			_value = $value;
		}
	}
}
