/*
 * Runnable walk-through: recreates example_item, builds five insert statements with SQLFactory and
 * runs them as one batch, then queries the first page of a-names through the example template and
 * prints JSON, XML, totals and the database name.
 */
package example;

import common.data.Rows;
import common.data.SQLFactory;
import common.data.db.DBConnect;

import java.util.ArrayList;

/**
 * 示例：建表，批量插入，分页查询并输出
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DBConnect dbConnect = new DBConnect();
		dbConnect.runSqlUpdate("drop table if exists example_item");
		dbConnect.runSqlUpdate("create table example_item(name varchar(50), price decimal(10,2), created date)");

		// 批量插入，一个事务
		ArrayList<String> sqllist = new ArrayList<String>();
		String[] names = { "apple", "apricot", "avocado", "banana", "blueberry" };
		for (int i = 0; i < names.length; i++) {
			SQLFactory insert = new SQLFactory("sql:insert into example_item(name,price,created) values($name$,$price$,$created$)");
			insert.addParameter("name", names[i]);
			// Prices run 1.5, 3.0, 4.5, 6.0, 7.5 for i from 0 to 4.
			insert.addParameter("price", (i + 1) * 1.5);
			// The day number is i+1 after a fixed prefix, so it stays one digit only while there
			// are at most nine names.
			insert.addParameter("created", "2026-12-0" + (i + 1));
			// getSQL returns the finished text, so the batch list holds plain SQL strings.
			sqllist.add(insert.getSQL());
		}
		dbConnect.runSqlUpdate(sqllist);

		// 第1页，每页2行
		SQLFactory query = new SQLFactory("example", 2, 1, "name");
		query.addParameter("prefix", "a%");
		Rows rows = query.runSqlQuery();
		System.out.println(rows.toJsonArray());
		System.out.println(rows.toXml());
		// sum adds only the rows on this page, while getTotalRows counts every match.
		System.out.println("totalRows=" + rows.getTotalRows() + " totalPage=" + rows.getTotalPage() + " sum(price)=" + rows.sum("price"));
		System.out.println("dbname=" + dbConnect.getDBName());
	}
}
