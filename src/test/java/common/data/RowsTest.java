/*
 * JUnit tests for Rows built from a three-row union query that runs through the default DBConnect
 * before each test. They check sums, column extraction, JSON and XML output, grouping and row
 * access.
 */
package common.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import common.data.db.DBConnect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

public class RowsTest {
	private Rows rows;

	@Before
	public void query() throws Exception {
		// The rows hold k=a,a,b, g=x,y,x and v=2.50,-1.00,null; @Before reruns the query, so
		// removeColumn in one test does not leak into another.
		rows = new DBConnect().runSqlQuery("select 'a' k, 'x' g, 2.50 v union all select 'a', 'y', -1.00 union all select 'b', 'x', null");
	}

	// 汇总：null按0计算，没有该字段时为0
	@Test
	public void sumMinMax() {
		// 2.50 + -1.00 + 0 for the null row gives 1.50; that zero also takes part in min and max,
		// which still come out as -1.00 and 2.50.
		assertEquals(new BigDecimal("1.50"), rows.sum("v"));
		assertEquals(new BigDecimal("-1.00"), rows.min("v"));
		assertEquals(new BigDecimal("2.50"), rows.max("v"));
		assertEquals(new BigDecimal("0"), rows.sum("none"));
		assertEquals(new BigDecimal("0"), rows.min("none"));
		assertEquals(new BigDecimal("0"), rows.max("none"));
	}

	@Test
	public void arraysAndJson() {
		assertArrayEquals(new String[] { "a", "a", "b" }, rows.toArray("k"));
		// The true flag drops repeated values and keeps the order in which each value is first
		// seen.
		assertArrayEquals(new String[] { "a", "b" }, rows.toArray("k", true));
		assertEquals(Arrays.asList("2.50", "-1.00", ""), rows.toArrayList("v"));
		// rowindex is not in the SQL; the query adds it to every row as a 1-based Integer.
		assertArrayEquals(new Integer[] { 1, 2, 3 }, rows.toArray("rowindex", new Integer[0]));
		assertEquals(Arrays.asList("x", "y"), rows.toArrayList("g", new ArrayList<String>(), true));
		assertEquals("[\"a\",\"a\",\"b\"]", rows.toJsonArray("k").toJSONString());
		assertEquals("b", rows.toJsonArray().getJSONObject(2).getString("k"));
		String xml = rows.toXml();
		assertTrue(xml.contains("<rows><row0><k>a</k><g>x</g><v>2.50</v><rowindex>1</rowindex></row0>"));
		// toXml writes the null v as the text null, while toArrayList gives "" for the same value.
		assertTrue(xml.contains("<row2><k>b</k><g>x</g><v>null</v>"));
		rows.removeColumn(new String[] { "g" });
		assertFalse(rows.get(0).containsKey("g"));
	}

	// RowsMap按字段分组，也能用String.valueOf(key)取，未知key给空Rows
	@Test
	public void rowsMap() {
		RowsMap map = rows.toRowsMap("k");
		assertEquals(2, map.get("a").size());
		assertEquals(1, map.get("b").size());
		assertTrue(map.get("c").isEmpty());
		// A multi-column key joins the values with no separator, so k=a and g=x give "ax".
		assertEquals(1, rows.toRowsMap(new String[] { "k", "g" }).get("ax").size());
		// The Integer key 2 finds the group for rowindex 2, and its single row carries that
		// Integer.
		assertEquals(2, rows.toRowsMap("rowindex").get(2).get(0).get("rowindex"));
	}

	@Test
	public void rowAccess() {
		// An index past the end returns null rather than throwing IndexOutOfBoundsException.
		assertNull(rows.get(3));
		assertNull(rows.getRow(3));
		assertEquals("b", rows.getLastRow().getString("k"));
		assertTrue(rows.isNotEmpty());
		assertFalse(new Rows().isNotEmpty());
		assertNull(new Rows().getLastRow());
		HashMap<String, Class> typemap = new HashMap<String, Class>();
		typemap.put("k", Integer.class);
		typemap.put("extra", Long.class);
		rows.setFieldTypeMap(typemap);
		assertEquals(Integer.class, rows.getFieldMeta("k").getFieldtype());
		assertEquals("k", rows.getFieldMeta("k").getColumn_name());
		assertEquals(Long.class, rows.getFieldMeta("extra").getFieldtype());
	}
}
