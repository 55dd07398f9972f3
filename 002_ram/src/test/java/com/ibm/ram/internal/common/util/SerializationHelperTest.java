/*
 * Checks that a map survives SerializationHelper's serialize followed by deserialize. Each test
 * builds a map, sends it through roundTrip, and compares the result with the original.
 */
package com.ibm.ram.internal.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Values written to XML and read back, as Utilities.encodeToString/decodeFromString do.
 */
public class SerializationHelperTest {

	private static Object roundTrip(Object value) throws Exception {
		String xml = new SerializationHelper(value).serialize();
		return new SerializationHelper(xml).deserialize();
	}

	@Test
	public void mapWithNestedListRoundTrips() throws Exception {
		List<Object> list = new ArrayList<Object>(Arrays.asList("a", null, 7L, Boolean.TRUE));
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("name", "x < y & z");
		map.put("count", 3);
		map.put("ratio", 0.5d);
		map.put("empty", "");
		map.put("missing", null);
		map.put("list", list);

		// Map.equals compares entries by key and value, so 3 must come back as Integer, 7L as Long
		// and 0.5 as Double. The null value and the empty string must also stay distinct.
		assertEquals(map, roundTrip(map));
	}

	@Test
	public void stringArrayWithNullsRoundTrips() throws Exception {
		String[] strings = { null, "b", null };
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("strings", strings);

		Map<?, ?> read = (Map<?, ?>) roundTrip(map);
		// assertArrayEquals is used because array equals is identity. The cast also needs the type
		// String[] to come back, not Object[], with the null slots kept.
		assertArrayEquals(strings, (String[]) read.get("strings"));
	}

	@Test
	public void mapArrayWithNullRoundTrips() throws Exception {
		Map<Object, Object> inner = new HashMap<Object, Object>();
		inner.put("k", "v");
		Map<?, ?>[] maps = { null, inner };
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("maps", maps);

		Map<?, ?> read = (Map<?, ?>) roundTrip(map);
		// The null in slot 0 must come back as null, and the inner map must come back equal to the
		// one that was written.
		assertArrayEquals(maps, (Map[]) read.get("maps"));
	}
}
