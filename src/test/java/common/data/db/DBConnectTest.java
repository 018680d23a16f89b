/*
 * JUnit tests for DBConnect. Before each test a test_type table with two typed rows is rebuilt;
 * the tests then check returned values and metadata, error messages, batch updates run as one
 * transaction, SQL logging, named data sources and the database name lookup.
 */
package common.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DBConnectTest {

	@Before
	public void createTables() throws Exception {
		DBConnect dbConnect = new DBConnect();
		dbConnect.runSqlUpdate("drop table if exists test_type");
		dbConnect.runSqlUpdate("create table test_type(id int primary key, amount decimal(10,2), day date, doc json, note varchar(20))");
		// Row 1 has a JSON object doc and a null note, row 2 a JSON array doc and note x; the
		// query test relies on both.
		dbConnect.runSqlUpdate("insert into test_type values (1,1.50,'2026-01-02','{\"a\":1}',null),(2,2.25,'2026-01-03','[1]','x')");
	}

	private static int count(DBConnect dbConnect, String table) throws YosException {
		// With an index, runSqlQuery returns a single Row, here the only row of the count.
		return dbConnect.runSqlQuery(0, "select count(*) n from " + table).getBigDecimal("n").intValue();
	}

	// 查询：类型化的值，字段列表，字段元信息，自动rowindex，总行数
	@Test
	public void query() throws Exception {
		DBConnect dbConnect = new DBConnect();
		Rows rows = dbConnect.runSqlQuery("select id, amount, day, doc, note from test_type order by id");
		Row row = rows.get(0);
		assertEquals(new BigDecimal("1.50"), row.get("amount"));
		// Date columns come back as strings, not java.sql.Date.
		assertEquals("2026-01-02", row.get("day"));
		// A JSON column that holds an object is parsed into a fastjson JSONObject.
		assertEquals(1, ((JSONObject) row.get("doc")).getIntValue("a"));
		// A null varchar comes back as "", not null.
		assertEquals("", row.get("note"));
		assertEquals(1, row.get("rowindex"));
		// The field list holds only the selected columns, without the added rowindex.
		assertEquals(Arrays.asList("id", "amount", "day", "doc", "note"), rows.getFieldList());
		FieldMeta meta = rows.getFieldMeta("amount");
		assertEquals(BigDecimal.class, meta.getFieldtype());
		assertEquals("test_type", meta.getTable_name());
		assertEquals("amount", meta.getColumn_name());
		assertEquals(10, meta.getPrecision());
		assertEquals(2, meta.getScale());
		assertEquals(2, rows.getTotalRows());
		assertEquals(2, rows.get(1).get("rowindex"));

		// Index 1 is the second row by id, the one whose note is x.
		assertEquals("x", dbConnect.runSqlQuery(1, "select note from test_type order by id").getString("note"));
		SQLFactory sqlFactory = new SQLFactory("sql:select id from test_type where note=$note$");
		sqlFactory.addParameter("note", "x");
		assertEquals(1, dbConnect.runSqlQuery(sqlFactory).size());
		// Only id 2 has note x, so row 0 of the filtered result has id 2.
		assertEquals(2, dbConnect.runSqlQuery(0, sqlFactory).get("id"));
		assertEquals(1, sqlFactory.runSqlQuery().size());
	}

	@Test
	public void badQuery() {
		try {
			new DBConnect().runSqlQuery("select nothing from test_type");
			fail();
		} catch (YosException e) {
			// Error messages start with the data source key, followed by the failing SQL.
			assertTrue(e.getMessage().startsWith("default查询语句执行错误：select nothing from test_type"));
		}
	}

	// 更新提交；批量更新是一个事务，一条失败全部回滚
	@Test
	public void update() throws Exception {
		new DBConnect().runSqlUpdate("insert into test_type(id) values (3)");
		SQLFactory sqlFactory = new SQLFactory("sql:delete from test_type where id=$id$");
		sqlFactory.addParameter("id", 1);
		new DBConnect().runSqlUpdate(sqlFactory);
		// After id 3 is inserted and id 1 deleted, ids 2 and 3 remain; the count comes through a
		// new DBConnect, so the earlier calls must have committed.
		assertEquals(2, count(new DBConnect(), "test_type"));

		// The second statement repeats primary key 2, so the insert of id 4 is rolled back with it
		// and the count stays 2.
		ArrayList<String> sqllist = new ArrayList<String>(Arrays.asList("insert into test_type(id) values (4)", "insert into test_type(id) values (2)"));
		try {
			new DBConnect().runSqlUpdate(sqllist);
			fail();
		} catch (YosException e) {
			assertTrue(e.getMessage().startsWith("default更新语句执行错误"));
		}
		assertEquals(2, count(new DBConnect(), "test_type"));
	}

	// SQL执行日志
	@Test
	public void sqlLog() throws Exception {
		DBConnect dbConnect = new DBConnect();
		// Logging is per instance and is off until switched on here.
		dbConnect.setCreatesqllog(true);
		dbConnect.runSqlQuery("select 1");
		try {
			// Id 1 already exists, so this insert fails; the exception is ignored because only its
			// log entry is checked.
			dbConnect.runSqlUpdate("insert into test_type(id) values (1)");
		} catch (YosException e) {
		}
		ArrayList<SQLLog> logs = dbConnect.getSqlLogList();
		// Failed statements are logged too, in the order they ran.
		assertEquals(2, logs.size());
		assertEquals("select 1", logs.get(0).getSQL());
		assertTrue(logs.get(0).isSuccess());
		assertTrue(logs.get(0).getRuntime() >= 0);
		assertFalse(logs.get(1).isSuccess());
		assertTrue(logs.get(1).getErrmsg().contains("Duplicate entry"));
	}

	// 命名数据源运行在它自己的库上；连不上时抛出“<key>连接失败”
	@Test
	public void namedDatasource() throws Exception {
		DBConnect second = new DBConnect("second");
		second.runSqlUpdate("drop table if exists test_second");
		second.runSqlUpdate("create table test_second(id int)");
		// The string argument picks the data source key to run on.
		new SQLFactory("sql:insert into test_second values (1)").runSqlUpdate("second");
		assertEquals(1, new SQLFactory("sql:select id from test_second").runSqlQuery("second").size());
		// The table created through second is absent from the default database's schema, so the
		// two keys reach different databases.
		assertTrue(new DBConnect().runSqlQuery("select 1 from information_schema.tables where table_schema=database() and table_name='test_second'").isEmpty());
		try {
			// The down key is expected not to connect, and the failure comes out as a YosException
			// whose message is exactly the key followed by 连接失败.
			new DBConnect("down").runSqlQuery("select 1");
			fail();
		} catch (YosException e) {
			assertEquals("down连接失败", e.getMessage());
		}
	}

	@Test
	public void dbName() throws Exception {
		assertEquals("enterprise", new DBConnect().getDBName());
		DBConnect second = new DBConnect("second");
		second.runSqlUpdate("create table if not exists sys_datasource(datakey varchar(20), dbname varchar(20))");
		second.runSqlUpdate("delete from sys_datasource");
		second.runSqlUpdate("insert into sys_datasource values ('second','erp2')");
		// The test expects getDBName on second to return the dbname of the sys_datasource row
		// whose datakey is second.
		assertEquals("erp2", second.getDBName());
	}
}
