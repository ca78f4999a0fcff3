// Stand-in for the capture agent host's ORM proxy: tables through ORMLite on an H2 database.
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.share.processor.data_provider.Element;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.LongStringType;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.jdbc.db.H2DatabaseType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jackson.map.ObjectMapper;
import org.puremvc.java.multicore.patterns.proxy.Proxy;

/**
 * Gives plug-ins tables of their own classes (ORMLite annotated) in one H2 database, and runs their schema migrations
 * once each.
 */
public class ORMProxy extends Proxy {

	public static final String NAME = ORMProxy.class.getSimpleName();

	private final ORM _orm;

	/**
	 * @param $jdbcURL an H2 URL, e.g. jdbc:h2:/var/lib/agent/database or jdbc:h2:mem:test
	 */
	public ORMProxy(String $jdbcURL) {
		super(NAME);
		_orm = new ORM($jdbcURL);
	}

	public void setup(Class<?> $table) {
		_orm.setup($table);
	}

	public <T> ORM.UseTable<T> using(Class<T> $table) {
		return _orm.using($table);
	}

	public ORM getORM() {
		return _orm;
	}

	@Override
	public void onRemove() {
		_orm.close();
	}

	/**
	 * One database. Tables are created by setup when missing; a table created this way already has every column, so
	 * the migrations of that table are recorded as applied without running.
	 */
	public static class ORM {

		private static final Logger LOGGER = Logger.getLogger(ORM.class.getSimpleName());

		private final ConnectionSource _connection;

		private final Map<Class<?>, UseTable<?>> _tables = Maps.newConcurrentMap();

		private final Set<Class<?>> _createdTables = Sets.newConcurrentHashSet();

		public ORM(String $jdbcURL) {
			try {
				_connection = new JdbcConnectionSource($jdbcURL, new QuotingH2DatabaseType());
			} catch (SQLException $ex) {
				throw new IllegalStateException("Cannot open database " + $jdbcURL, $ex);
			}
			setup(AppliedMigration.class);
		}

		public synchronized void setup(Class<?> $table) {
			if (_tables.containsKey($table)) {
				return;
			}
			try {
				final DatabaseTableConfig config = tableConfig($table);
				Dao<?, Object> dao = DaoManager.createDao(_connection, config);
				if (!dao.isTableExists()) {
					TableUtils.createTable(_connection, config);
					_createdTables.add($table);
				}
				_tables.put($table, new UseTable<>(dao));
			} catch (SQLException $ex) {
				throw new IllegalStateException("Cannot set up table for " + $table.getName(), $ex);
			}
		}

		/**
		 * The table's annotated fields; a class that declares no column of its own (an entity over a plain model
		 * class) is stored with the fields it inherits, each in a column named without its '_', "_id" the key.
		 */
		private DatabaseTableConfig<?> tableConfig(Class<?> $table) throws SQLException {
			final String name = DatabaseTableConfig.extractTableName(_connection.getDatabaseType(), $table);
			final List<DatabaseFieldConfig> fields = Lists.newArrayList();
			final boolean inherited = Arrays.stream($table.getDeclaredFields()).noneMatch($field -> $field.isAnnotationPresent(DatabaseField.class));
			for (Class<?> type = $table; type != Object.class; type = type.getSuperclass()) {
				for (Field field : type.getDeclaredFields()) {
					if (field.isAnnotationPresent(DatabaseField.class)) {
						fields.add(DatabaseFieldConfig.fromField(_connection.getDatabaseType(), name, field));
					} else if (inherited && type != $table && !Modifier.isStatic(field.getModifiers())) {
						final DatabaseFieldConfig column = new DatabaseFieldConfig(field.getName());
						column.setColumnName(field.getName().replaceFirst("^_", ""));
						column.setId(field.getName().equals("_id"));
						fields.add(column);
					}
				}
			}
			return new DatabaseTableConfig($table, name, fields);
		}

		public <T> UseTable<T> using(Class<T> $table) {
			setup($table);
			return (UseTable<T>) _tables.get($table);
		}

		/**
		 * Runs the migration unless it was applied before (or its table was just created); it counts as applied when it
		 * returns true.
		 *
		 * @return whether it was applied now
		 */
		public synchronized boolean migrate(Migration $migration) {
			setup($migration.getTable());
			final String table = DatabaseTableConfig.extractTableName(_connection.getDatabaseType(), $migration.getTable());
			final String id = table + ":" + $migration.getVersion();
			final UseTable<AppliedMigration> applied = using(AppliedMigration.class);
			if (applied.queryForId(id) != null) {
				return false;
			}
			if (!_createdTables.contains($migration.getTable())) {
				try {
					if (!$migration.run(this)) {
						return false;
					}
				} catch (RuntimeException $ex) {
					LOGGER.log(Level.SEVERE, "Migration " + id + " failed", $ex);
					return false;
				}
			}
			applied.create(new AppliedMigration(id));
			return true;
		}

		public void close() {
			try {
				_connection.close();
			} catch (Exception $ex) {
				LOGGER.log(Level.WARNING, "Cannot close the database", $ex);
			}
		}

		/**
		 * A DAO whose calls throw unchecked exceptions.
		 */
		public static class UseTable<T> {

			private final Dao<T, Object> _dao;

			UseTable(Dao<T, Object> $dao) {
				_dao = $dao;
			}

			public List<T> queryForAll() {
				return call(() -> _dao.queryForAll());
			}

			public List<T> queryForEq(String $column, Object $value) {
				return call(() -> _dao.queryForEq($column, $value));
			}

			public T queryForId(Object $id) {
				return call(() -> _dao.queryForId($id));
			}

			public int create(T $row) {
				return call(() -> _dao.create($row));
			}

			public int update(T $row) {
				return call(() -> _dao.update($row));
			}

			public int delete(T $row) {
				return call(() -> _dao.delete($row));
			}

			public int deleteById(Object $id) {
				return call(() -> _dao.deleteById($id));
			}

			public Dao.CreateOrUpdateStatus createOrUpdate(T $row) {
				return call(() -> _dao.createOrUpdate($row));
			}

			public int executeRaw(String $statement) {
				return call(() -> _dao.executeRawNoArgs($statement));
			}

			/**
			 * Runs the callable in one transaction.
			 */
			public <R> R callBatchTasks(Callable<R> $callable) {
				return call(() -> _dao.callBatchTasks($callable));
			}

			private static <R> R call(Callable<R> $call) {
				try {
					return $call.call();
				} catch (RuntimeException $ex) {
					throw $ex;
				} catch (Exception $ex) {
					throw new IllegalStateException($ex);
				}
			}
		}
	}

	/**
	 * A schema change of one table, applied once per version.
	 */
	public interface Migration {

		Class<?> getTable();

		int getVersion();

		boolean run(ORM $orm);

		public static abstract class Default implements Migration {

			private final Class<?> _table;

			private final int _version;

			public Default(Class<?> $table, int $version) {
				_table = $table;
				_version = $version;
			}

			@Override
			public Class<?> getTable() {
				return _table;
			}

			@Override
			public int getVersion() {
				return _version;
			}

			@Override
			public final boolean run(ORM $orm) {
				return migrate($orm);
			}

			/**
			 * @return true when the change was made
			 */
			protected abstract boolean migrate(ORM $orm);
		}
	}

	/**
	 * Stores a List or Map field as JSON text. Elements are written in their own serialized form; everything comes
	 * back as Lists, Maps and plain values.
	 */
	public static class JSONPersister extends LongStringType {

		private static final JSONPersister SINGLETON = new JSONPersister();

		private static final ObjectMapper MAPPER = new ObjectMapper();

		private static final Element.Serializer SERIALIZER = new Element.Serializer.Default();

		protected JSONPersister() {
			super(SqlType.LONG_STRING, new Class<?>[0]);
		}

		public static JSONPersister getSingleton() {
			return SINGLETON;
		}

		@Override
		public Object javaToSqlArg(FieldType $fieldType, Object $value) throws SQLException {
			if ($value == null) {
				return null;
			}
			try {
				return MAPPER.writeValueAsString(toPlain($value));
			} catch (IOException $ex) {
				throw new SQLException("Cannot write " + $fieldType.getColumnName() + " as JSON", $ex);
			}
		}

		@Override
		public Object sqlArgToJava(FieldType $fieldType, Object $sqlArg, int $columnPos) throws SQLException {
			if ($sqlArg == null) {
				return null;
			}
			try {
				return MAPPER.readValue((String) $sqlArg, Object.class);
			} catch (IOException $ex) {
				throw new SQLException("Cannot read " + $fieldType.getColumnName() + " as JSON", $ex);
			}
		}

		private static Object toPlain(Object $value) throws IOException {
			if ($value instanceof Element) {
				return MAPPER.readValue(SERIALIZER.elementToString((Element) $value).get().getContent(), Object.class);
			} else if ($value instanceof List) {
				final List<Object> list = Lists.newArrayList();
				for (Object item : (List<?>) $value) {
					list.add(toPlain(item));
				}
				return list;
			} else if ($value instanceof Map) {
				final Map<Object, Object> map = Maps.newLinkedHashMap();
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) $value).entrySet()) {
					map.put(entry.getKey(), toPlain(entry.getValue()));
				}
				return map;
			}
			return $value;
		}
	}

	/**
	 * H2 with names in double quotes, so they keep their case (as the plug-ins' own SQL writes them).
	 */
	private static class QuotingH2DatabaseType extends H2DatabaseType {

		@Override
		public void appendEscapedEntityName(StringBuilder $sb, String $name) {
			$sb.append('"').append($name.replace("\"", "\"\"")).append('"');
		}
	}

	/**
	 * The migrations applied, by table and version.
	 */
	@DatabaseTable(tableName = "AppliedMigration")
	static class AppliedMigration {

		@DatabaseField(id = true, columnName = "id")
		private String _id;

		AppliedMigration() {
		}

		AppliedMigration(String $id) {
			_id = $id;
		}
	}
}
