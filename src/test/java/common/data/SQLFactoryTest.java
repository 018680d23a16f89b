/*
 * JUnit tests for SQLFactory. A six-row test_item table is rebuilt once for the class; the tests
 * then check how templates load, how each kind of parameter is written into the SQL text, paging,
 * and picking one row against that table.
 */
package common.data;

import static org.junit.Assert.assertEquals;

import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SQLFactoryTest {

	@BeforeClass
	public static void createTable() throws Exception {
		DBConnect dbConnect = new DBConnect();
		dbConnect.runSqlUpdate("drop table if exists test_item");
		dbConnect.runSqlUpdate("create table test_item(name varchar(20), price decimal(10,2))");
		// Five names start with a and one with b, and prices 1 to 6 follow that order; the paging
		// and row tests rely on these counts.
		dbConnect.runSqlUpdate("insert into test_item values ('a1',1),('a2',2),('a3',3),('a4',4),('a5',5),('b1',6)");
	}

	// 模板：classpath下SQL/name.sql，对象类旁的SQL/name.sql，去掉demo段，sql:直接写
	@Test
	public void template() throws Exception {
		SQLFactory sqlFactory = new SQLFactory("test_item");
		sqlFactory.addParameter("prefix", "a%");
		assertEquals("select name, price from test_item where name like 'a%'", sqlFactory.getSQL());
		// The .sql suffix is optional; both names load the same template.
		SQLFactory withsuffix = new SQLFactory("test_item.sql");
		withsuffix.addParameter("prefix", "a%");
		assertEquals(sqlFactory.getSQL(), withsuffix.getSQL());

		SQLFactory beside = new SQLFactory(this, "beside");
		beside.addParameter("value", 1);
		// A number passed to addParameter is still quoted, giving '1'.
		assertEquals("select '1'", beside.getSQL());
		// The sql: prefix is matched regardless of case.
		assertEquals("select 1", new SQLFactory("SQL:select 1").getSQL());
	}

	@Test
	public void parameters() throws Exception {
		SQLFactory sqlFactory = new SQLFactory("sql:$s$|$n$|$b$|$in$|$one$|$list$|$arr$|$empty$|$frag$|$sqlin$|$sqlempty$");
		sqlFactory.addParameter("s", "O'Brien");
		sqlFactory.addParameter("n", (Object) null);
		sqlFactory.addParameter("b", true);
		sqlFactory.addParameter_in("in", new String[] { "a", "b" });
		sqlFactory.addParameter_in("one", "x");
		sqlFactory.addParameter_in("list", new ArrayList<Object>(Arrays.asList(1, 2)));
		sqlFactory.addParameter_in("arr", new Integer[] { 3, 4 });
		sqlFactory.addParameter_in("empty", new String[0]);
		sqlFactory.addParameter_SQL("frag", "t.id>0");
		sqlFactory.addParameter_SQL_in("sqlin", new ArrayList<Object>(Arrays.asList(3, 4)));
		sqlFactory.addParameter_SQL_in("sqlempty", new ArrayList<Object>());
		// Plain values are quoted with inner single quotes doubled, null becomes NULL and true
		// becomes '1'. addParameter_in quotes each element, turns one value into a one-item list
		// and an empty array into (''), while the _SQL variants insert text unquoted, so an empty
		// list gives ().
		assertEquals("'O''Brien'|NULL|'1'|('a','b')|('x')|('1','2')|('3','4')|('')|t.id>0|(3,4)|()", sqlFactory.getSQL());
	}

	// 分页：当页的行按顺序，rowindex，总行数与总页数
	@Test
	public void page() throws Exception {
		// The arguments are page size 2, page number 2 and the order clause; the five a-names
		// sorted by name desc put a3 and a2 on the second page.
		SQLFactory sqlFactory = new SQLFactory("test_item", 2, 2, "name desc");
		sqlFactory.addParameter("prefix", "a%");
		Rows rows = sqlFactory.runSqlQuery();
		assertEquals(Arrays.asList("a3", "a2"), rows.toArrayList("name"));
		// rowindex continues across pages, so page 2 of size 2 starts at 3.
		assertEquals(Arrays.asList("3", "4"), rows.toArrayList("rowindex"));
		assertEquals(5, rows.getTotalRows());
		// The page count rounds up: 5 rows at 2 per page need 3 pages.
		assertEquals(3, rows.getTotalPage());

		SQLFactory unordered = new SQLFactory("test_item", 4, 1, "");
		unordered.addParameter("prefix", "%");
		rows = unordered.runSqlQuery();
		assertEquals(4, rows.size());
		assertEquals(6, rows.getTotalRows());
		// An empty order clause still pages: 6 rows at 4 per page give 2 pages.
		assertEquals(2, rows.getTotalPage());
	}

	// 按位置取一行
	@Test
	public void rowAtIndex() throws Exception {
		// Picks the 2nd row by price desc: b1 (6) comes first, so the result is a5 (5).
		SQLFactory sqlFactory = new SQLFactory("test_item", 2, "price desc");
		sqlFactory.addParameter("prefix", "%");
		Rows rows = sqlFactory.runSqlQuery();
		assertEquals(1, rows.size());
		assertEquals("a5", rows.get(0).getString("name"));

		// With no order clause, the first b% match is taken.
		SQLFactory first = new SQLFactory("test_item", 1);
		first.addParameter("prefix", "b%");
		assertEquals("b1", first.runSqlQuery().get(0).getString("name"));
	}
}
