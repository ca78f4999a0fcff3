/*
 * Exercises DataStructure, a navigable view over JSON text or Java objects whose typed conversions
 * return a result holding either a value or an error. Parameters and MapWrapper are checked for
 * typed lookups with defaults. The static fields intKeyed and intSet are only read through
 * reflection, to supply generic Type objects for conversion targets.
 */
package com.obmevan.cattura_commons.utilities.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.cattura_commons.vos.wrappers.MapWrapper;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DataStructureTest {

	public static class Bean {
		private String _name;
		private List<Integer> _sizes;
		public int count;
		public String getName() { return _name; }
		public void setName(String $name) { _name = $name; }
		public List<Integer> getSizes() { return _sizes; }
		public void setSizes(List<Integer> $sizes) { _sizes = $sizes; }
	}

	/**
	 * Never assigned. getDeclaredField(...).getGenericType() reads these fields to obtain
	 * Map<Integer, String> and Set<Integer> as Type objects.
	 */
	static Map<Integer, String> intKeyed;
	static Set<Integer> intSet;

	@Test
	void jsonViewNavigatesAndConverts() throws Exception {
		final DataStructure data = DataStructure.fromJSON("{\"name\":\"cam\",\"count\":3,\"sizes\":[\"1\",2,2],\"at\":1000,\"on\":\"TRUE\",\"missing\":null}");
		// keys() keeps the order of the JSON document.
		assertEquals(List.of("name", "count", "sizes", "at", "on", "missing"), data.keys());
		// Index 1 of sizes is the number 2; the first element is the string "1".
		assertEquals(2, data.get("sizes").get(1).toInt().getVal());
		assertEquals(3L, data.get("count").to(long.class).getVal());
		// A number converts to Date as milliseconds, so 1000 is one second after the epoch.
		assertEquals(new Date(1000), data.get("at").to(Date.class).getVal());
		// The string "TRUE" converts to true.
		assertTrue(data.get("on").toBoolean().getVal());
		// Lookups on missing keys chain without failing, and or supplies the fallback at the end.
		assertEquals("fallback", data.get("nothing").get("deeper").or("fallback").toString());
		// A JSON null gives no value for toInt.
		assertFalse(data.get("missing").toInt().hasValue());
		// Converting ["1",2,2] to Set<Integer> turns "1" into 1 and merges the duplicate 2.
		assertEquals(Set.of(1, 2), data.get("sizes").to(DataStructureTest.class.getDeclaredField("intSet").getGenericType()).getVal());
		assertEquals(StringMimeType.FORMAT_TYPE.JSON, data.get("sizes").to(StringMimeType.FORMAT_TYPE.JSON).getType());
		assertEquals("[\"1\",2,2]", data.get("sizes").to(StringMimeType.FORMAT_TYPE.JSON).getContent());

		// Both the setter-backed name and sizes and the public field count are filled; sizes
		// ["1",2,2] becomes [1, 2, 2].
		final Bean bean = data.to(Bean.class).getVal();
		assertEquals("cam", bean.getName());
		assertEquals(List.of(1, 2, 2), bean.getSizes());
		assertEquals(3, bean.count);
		assertEquals("cam", DataStructure.create(bean).get("name").toString());
		assertEquals(3, DataStructure.create(bean).get("count").toInt().getVal());

		final Type mapType = DataStructureTest.class.getDeclaredField("intKeyed").getGenericType();
		// The JSON key "3" becomes the Integer 3 because the target Type has Integer keys.
		final Map<Integer, String> converted = DataStructure.fromJSON("{\"3\":\"c\"}").<Map<Integer, String>>to(mapType).getVal();
		assertEquals(Map.of(3, "c"), converted);
	}

	@Test
	void conversionFailuresComeBackAsErrors() {
		// The string "3.9" fails to convert to an int, while the double 3.9 gives 3 with the
		// fraction dropped.
		assertTrue(DataStructure.create("3.9").toInt().hasError());
		assertEquals(3, DataStructure.create(3.9).toInt().getVal());
		assertTrue(DataStructure.create("x").to(Thread.State.class).hasError());
		assertTrue(DataStructure.create(null).toLong().hasError());
		// Null converts to a null String without error, whereas toLong on null is an error.
		assertNull(DataStructure.create(null).to(String.class).getVal());
		// Content that is not valid JSON unwraps to null.
		assertTrue(DataStructure.create(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{broken")).unwrap() == null);
	}

	@Test
	void parametersReadTypedValuesWithDefaults() {
		final Map<String, Object> vars = new HashMap<>();
		vars.put("tags", "[\"a\",\"b\"]");
		vars.put("meta", "{\"k\":1}");
		vars.put("n", "42");
		vars.put("flag", "off");
		vars.put("no", "0");
		vars.put("bad", "x1");
		final Parameters params = new Parameters(vars);

		// getJSON parses string values, and the result type comes from the assignment target.
		final List<String> tags = params.getJSON("tags");
		final Map<String, Object> meta = params.getJSON("meta");
		assertEquals(List.of("a", "b"), tags);
		assertEquals(1, meta.get("k"));
		assertNull(params.<Object>getJSON("bad"));
		assertTrue(params.isJSON("tags"));
		assertFalse(params.isJSON("bad"));
		assertEquals(42L, params.getLong("n"));
		// "off" reads as true and "0" as false.
		assertTrue(params.getBoolean("flag"));
		assertFalse(params.getBoolean("no"));
		assertTrue(params.getBoolean("absent", true));
		assertTrue(params.has("n"));
		assertFalse(params.has("absent"));
		// getString on a missing key throws IllegalArgumentException, whereas getBoolean with a
		// default returns that default.
		assertThrows(IllegalArgumentException.class, () -> params.getString("absent"));
	}

	@Test
	void mapWrapperReadsJSONWithDefaults() {
		final MapWrapper<String, Object> wrapper = MapWrapper.fromJSON("{\"a\":{\"b\":5},\"x\":1}");
		// The default applies only to absent keys, and nested objects come back as maps.
		assertEquals(1, wrapper.get("x", 0));
		assertEquals("dflt", wrapper.get("y", "dflt"));
		assertEquals(Map.of("b", 5), wrapper.get("a"));
	}
}
