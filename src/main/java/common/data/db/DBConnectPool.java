/*
 * Creates c3p0 pooled data sources lazily, one per key, in a static map shared by every instance.
 * It hands out connections with auto-commit off and closes them back into the pool.
 */
package common.data.db;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

/**
 * 数据库连接池，每个datakey一个c3p0数据源，配置见c3p0-config.xml
 * default取default-config，其他datakey取同名的named-config
 */
public class DBConnectPool {
	private static HashMap<String, ComboPooledDataSource> datasourcemap = new HashMap<String, ComboPooledDataSource>();

	/**
	 * Synchronized so that two threads asking for a new key at once neither create two data
	 * sources nor corrupt the HashMap; once made, a source is never removed.
	 */
	private static synchronized ComboPooledDataSource getDataSource(String databasekey) {
		if (!datasourcemap.containsKey(databasekey)) {
			datasourcemap.put(databasekey, databasekey.equals("default") ? new ComboPooledDataSource() : new ComboPooledDataSource(databasekey));
		}
		return datasourcemap.get(databasekey);
	}

	// 取得连接，事务由DBConnect自己提交或回滚；取不到时返回null
	public Connection getConnect(String databasekey) {
		try {
			Connection conn = getDataSource(databasekey).getConnection();
			// With auto-commit off, nothing is saved until the caller commits, so a connection
			// closed without commit leaves its work unsaved.
			conn.setAutoCommit(false);
			return conn;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 连接归还连接池
	public void close(String databasekey, Connection conn) {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
