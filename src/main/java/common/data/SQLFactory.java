/*
 * Builds SQL text from a template and named parameters, then runs it through DBConnect. A template
 * is either inline text after a sql: prefix or a classpath resource under SQL/, read once and
 * cached for all instances in a static map. The addParameter methods fill per-instance maps, and
 * getSQL replaces each $key$ placeholder, optionally lets SQLProcess rewrite the result for data
 * permissions, and finally wraps it for paging or single-row selection. Parameters must be added
 * before getSQL, runSqlQuery or runSqlUpdate is called, because substitution only happens when the
 * SQL is built.
 */
package common.data;

import com.mchange.v2.util.PropertiesUtils;

import common.YosException;
import common.data.db.DBConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @des 根据模板加数据，产出SQL
 *
 */
public class SQLFactory {
	// 他要有一个map容器，里面存放的模版文件读取放在里面
	private static ConcurrentHashMap<String, String> modelmap = new ConcurrentHashMap<String, String>();

	/**
	 * Resource path such as SQL/name, or the marker SQL for inline text; getSQLModel may append
	 * .sql to it.
	 */
	private String SQLMODELNAME;
	/**
	 * Cache key into modelmap; it stays null for inline SQL, and the owner-bound constructors
	 * prefix the owner's class name so the same template name under two classes is cached
	 * separately.
	 */
	private String SQLMODELNAME_KEY;
	/**
	 * Owner object: when set, the template resolves relative to its class, and its superclass
	 * decides whether SQLProcess is applied.
	 */
	private Object o = null;

	/**
	 * One map per substitution style, each created on first use by its add method; adding the same
	 * key twice keeps only the later value.
	 */
	HashMap<String, Object> parametermap;
	HashMap<String, String[]> parametermap_array;
	HashMap<String, ArrayList> parametermap_arrayList;
	HashMap<String, String> parametermap_SQL;
	HashMap<String, ArrayList> parametermap_SQL_arrayList;

	/**
	 * Public and read by getSQL; when it is true, paging takes precedence over rowindex.
	 */
	public boolean queryforpage = false;
	int pageSize = 0;
	int pageNumber = 0;
	/**
	 * 1-based row to select; 0 leaves the query unwrapped unless paging is on.
	 */
	int rowindex = 0;

	String orderfields = "";

	String sqlstr;

	// 构造函数
	public SQLFactory(String SQLMODELNAME) {
		// Only the exact prefixes sql: and SQL: are recognised, though the prefix is then stripped
		// in any case, e.g. "sql:select 1" leaves "select 1"; inline text is never cached.
		if (SQLMODELNAME.startsWith("sql:") || SQLMODELNAME.startsWith("SQL:")) {
			sqlstr = SQLMODELNAME.replaceFirst("(?i)sql:", "");
			this.SQLMODELNAME = "SQL";
		} else {
			this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
			SQLMODELNAME_KEY = this.SQLMODELNAME;
		}

	}

	public SQLFactory(String SQLMODELNAME, int rowindex) {
		if (SQLMODELNAME.startsWith("sql:") || SQLMODELNAME.startsWith("SQL:")) {
			sqlstr = SQLMODELNAME.replaceFirst("(?i)sql:", "");
			this.SQLMODELNAME = "SQL";
		} else {
			this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
			SQLMODELNAME_KEY = this.SQLMODELNAME;
		}

		this.rowindex = rowindex;// 查询第几行，SQL会产出标准的rowindex参数，让你根据rowindex来查询第几行的数据

	}

	// 构造函数
	public SQLFactory(String SQLMODELNAME, int pageSize, int pageNumber, String orderfields) {
		if (SQLMODELNAME.startsWith("sql:") || SQLMODELNAME.startsWith("SQL:")) {
			sqlstr = SQLMODELNAME.replaceFirst("(?i)sql:", "");
			this.SQLMODELNAME = "SQL";
		} else {
			this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
			SQLMODELNAME_KEY = this.SQLMODELNAME;
		}

		this.queryforpage = true;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;

		// Empty ordering becomes the literal '' so the generated ORDER BY clause is still
		// complete.
		if (orderfields == null || orderfields.equals("")) {
			this.orderfields = "''";
		} else {
			this.orderfields = orderfields;// order by;
		}
	}

	// 构造函数
	public SQLFactory(String SQLMODELNAME, int rowindex, String orderfields) {
		if (SQLMODELNAME.startsWith("sql:") || SQLMODELNAME.startsWith("SQL:")) {
			sqlstr = SQLMODELNAME.replaceFirst("(?i)sql:", "");
			this.SQLMODELNAME = "SQL";
		} else {
			this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
			SQLMODELNAME_KEY = this.SQLMODELNAME;
		}
		this.rowindex = rowindex;

		if (orderfields == null || orderfields.equals("")) {
			this.orderfields = "''";
		} else {
			this.orderfields = orderfields;// order by;
		}

	}

	/**
	 * The owner-bound constructors do not recognise the sql: prefix, so the name is always treated
	 * as a resource path.
	 */
	public SQLFactory(Object o, String SQLMODELNAME) {
		this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
		this.o = o;
		SQLMODELNAME_KEY = o.getClass().getName() + this.SQLMODELNAME;
	}

	public SQLFactory(Object o, String SQLMODELNAME, int rowindex) {
		this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
		this.o = o;
		this.rowindex = rowindex;
		SQLMODELNAME_KEY = o.getClass().getName() + this.SQLMODELNAME;
	}

	public SQLFactory(Object o, String SQLMODELNAME, int pageSize, int pageNumber, String orderfields) {
		this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
		this.o = o;
		this.queryforpage = true;

		this.pageSize = pageSize;
		this.pageNumber = pageNumber;

		if (orderfields == null || orderfields.equals("")) {
			this.orderfields = "''";
		} else {
			this.orderfields = orderfields;// order by;
		}

		SQLMODELNAME_KEY = o.getClass().getName() + this.SQLMODELNAME;
	}

	public SQLFactory(Object o, String SQLMODELNAME, int rowindex, String orderfields) {
		this.SQLMODELNAME = "SQL/" + SQLMODELNAME;
		this.o = o;
		this.rowindex = rowindex;
		if (orderfields == null || orderfields.equals("")) {
			this.orderfields = "''";
		} else {
			this.orderfields = orderfields;// order by;
		}
		SQLMODELNAME_KEY = o.getClass().getName() + this.SQLMODELNAME;
	}

	// 取得SQL模版内容
	private String getSQLModel() throws YosException {

		// 如果是直接写sql的形式sql:
		if (SQLMODELNAME.equals("SQL")) {
			return sqlstr;
		}

		// The cache key was fixed in the constructor, so it never includes the extension added
		// here.
		if (!SQLMODELNAME.contains(".sql") && !SQLMODELNAME.contains(".SQL")) {
			SQLMODELNAME = SQLMODELNAME + ".sql";
		}

		StringBuffer SQL = new StringBuffer();

		// Check-then-load without a lock: concurrent first calls may each read the resource, but
		// they store the same text under the same key.
		if (!modelmap.containsKey(SQLMODELNAME_KEY)) {

			InputStream is = null;
			InputStreamReader isr = null;

			try {

				// With an owner, a relative path like SQL/x.sql resolves against the owner's
				// package; otherwise the class loader resolves it from the classpath root.
				if (o != null) {
					is = o.getClass().getResourceAsStream(SQLMODELNAME);
				} else {
					is = PropertiesUtils.class.getClassLoader().getResourceAsStream(SQLMODELNAME);
				}

				isr = new InputStreamReader(is, StandardCharsets.UTF_8);

				char[] ch = new char[2048];
				int charRead = 0;

				while ((charRead = isr.read(ch)) != -1) {
					SQL.append(ch, 0, charRead);
				}

			} catch (IOException e) {
				e.printStackTrace();
				throw new YosException(SQLMODELNAME + "读取失败");
			} finally {
				try {
					isr.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new YosException(e.getMessage());
				}
			}

			// 如果这个里面有demo_begin,demo_end，则里面的部分清理掉
			if (SQL.toString().contains("--demo_begin")) {
				// Cuts from the first --demo_begin through the end of the last --demo_end, both
				// markers included.
				SQL = SQL.replace(SQL.indexOf("--demo_begin"), SQL.lastIndexOf("--demo_end") + "--demo_end".length(), "");
			}

			// Blank templates are not cached, so they are read again on every call and the lookup
			// below returns null.
			if (!"".equals(SQL.toString().trim())) {
				modelmap.put(SQLMODELNAME_KEY, SQL.toString().trim());
			}
		}

		return modelmap.get(SQLMODELNAME_KEY);
	}

	public void addParameter(String key, Object value) {
		if (parametermap == null) {
			parametermap = new HashMap<String, Object>();
		}
		parametermap.put(key, value);
	}

	/**
	 * The buffer is converted now, so later changes to it are not seen by getSQL.
	 */
	public void addParameter(String key, StringBuffer value) {
		if (parametermap == null) {
			parametermap = new HashMap<String, Object>();
		}
		parametermap.put(key, value.toString());
	}

	/**
	 * Values for an IN list; each becomes a quoted item, e.g. {a, b} becomes ('a','b').
	 */
	public void addParameter_in(String key, String[] value) {
		if (parametermap_array == null) {
			parametermap_array = new HashMap<String, String[]>();
		}
		parametermap_array.put(key, value);
	}

	public void addParameter_in(String key, String value) {
		addParameter_in(key, new String[] { value });
	}

	/**
	 * An ArrayList or object array is turned into strings via toString and stored as a list; any
	 * other value becomes a one-item list, e.g. an ArrayList of 1 and 2 becomes ('1','2').
	 */
	public void addParameter_in(String key, Object value) {
		if (value instanceof ArrayList) {
			ArrayList list = (ArrayList) value;
			ArrayList<String> newlist = new ArrayList<>();
			for (Object o : list) {
				newlist.add(o.toString());
			}
			addParameter_in(key, newlist);
		} else if (value.getClass().isArray()) {
			ArrayList<String> newlist = new ArrayList<>();
			for (Object object : (Object[]) value) {
				newlist.add(object.toString());
			}
			addParameter_in(key, newlist);
		} else {
			addParameter_in(key, String.valueOf(value));
		}
	}

	public void addParameter_in(String key, ArrayList value) {
		if (parametermap_arrayList == null) {
			parametermap_arrayList = new HashMap<String, ArrayList>();
		}
		parametermap_arrayList.put(key, value);
	}

	/**
	 * Raw SQL fragment inserted verbatim, with no quoting or escaping.
	 */
	public void addParameter_SQL(String key, String value) {
		if (parametermap_SQL == null) {
			parametermap_SQL = new HashMap<String, String>();
		}
		parametermap_SQL.put(key, value);
	}

	public void addParameter_SQL(String key, StringBuffer value) {
		addParameter_SQL(key, value.toString());
	}

	/**
	 * Items are joined with commas inside parentheses without quotes, e.g. [1, 2] becomes (1,2),
	 * and an empty or null list gives ().
	 */
	public void addParameter_SQL_in(String key, ArrayList value) {

		if (parametermap_SQL_arrayList == null) {
			parametermap_SQL_arrayList = new HashMap<String, ArrayList>();
		}
		parametermap_SQL_arrayList.put(key, value);

	}

	/**
	 * The stored number is still quoted by getSQLBase, so true ends up as '1' in the SQL.
	 */
	public void addParameter(String key, boolean value) {
		if (parametermap == null) {
			parametermap = new HashMap<String, Object>();
		}
		//用1,0代替true,false
		parametermap.put(key, value?1:0);
	}

	// 拼成sql
	private String getSQLBase(boolean withroledatalimit) throws YosException {
		// Substitution order: plain values, IN arrays, IN lists, raw fragments, raw lists; a
		// placeholder that only appears inside a raw fragment stays unreplaced because the earlier
		// passes have already run.
		String str = getSQLModel();

		if (parametermap != null) {
			for (String key : parametermap.keySet()) {
				String sqlkey = "$" + key + "$";
				// Non-null values are wrapped in single quotes with inner quotes doubled, e.g.
				// O'Hara becomes 'O''Hara'.
				Object value = parametermap.get(key);

				// 防止这个参数是一个对象，从它里面转换出来居然是一个文字串""NULL"",这个东西转换成SQL里面就变成了null
				if (value == null || "null".equalsIgnoreCase(value.toString()))
					str = str.replace(sqlkey, "NULL");
				else
					str = str.replace(sqlkey, "'" + value.toString().replace("'", "''") + "'");
			}
		}

		if (parametermap_array != null) {
			for (String key : parametermap_array.keySet()) {
				String sqlkey = "$" + key + "$";
				String[] values = parametermap_array.get(key);
				// An empty or null array gives ('') so the IN clause stays syntactically complete.
				if (values == null || values.length == 0) {
					str = str.replace(sqlkey, "('')");
				} else {
					StringBuilder instr = new StringBuilder();
					for (String value : values) {
						// The first item starts the builder and later items are comma-prefixed; an
						// item whose text is null in any case becomes bare NULL.
						if (instr.toString().equals("")) {

							if (String.valueOf(value).equalsIgnoreCase("null")) {
								instr = new StringBuilder("NULL");
							} else {
								instr = new StringBuilder("'" + value.replace("'", "''") + "'");
							}

						} else {
							if (String.valueOf(value).equalsIgnoreCase("null")) {
								instr.append(",NULL");
							} else {
								instr.append(",'").append(value.replace("'", "''")).append("'");
							}

						}
					}
					str = str.replace(sqlkey, "(" + instr + ")");
				}
			}

		}

		if (parametermap_arrayList != null) {
			for (String key : parametermap_arrayList.keySet()) {
				String sqlkey = "$" + key + "$";
				ArrayList values = parametermap_arrayList.get(key);
				if (values == null || values.size() == 0) {
					str = str.replace(sqlkey, "('')");
				} else {

					StringBuilder instr = new StringBuilder();
					for (Object value : values) {
						if (instr.toString().equals("")) {
							if (String.valueOf(value).equalsIgnoreCase("null")) {
								instr = new StringBuilder("NULL");
							} else {
								instr = new StringBuilder("'" + String.valueOf(value).replace("'", "''") + "'");
							}
						} else {
							if (String.valueOf(value).equalsIgnoreCase("null")) {
								instr.append(",NULL");
							} else {
								instr.append(",'").append(String.valueOf(value).replace("'", "''")).append("'");
							}
						}
					}
					str = str.replace(sqlkey, "(" + instr + ")");
				}
			}
		}

		// SQL片段参数原样替换
		if (parametermap_SQL != null) {
			for (String key : parametermap_SQL.keySet()) {
				String sqlkey = "$" + key + "$";
				String value = parametermap_SQL.get(key);
				str = str.replace(sqlkey, value);
			}
		}

		if (parametermap_SQL_arrayList != null) {
			for (String key : parametermap_SQL_arrayList.keySet()) {
				String sqlkey = "$" + key + "$";

				ArrayList values = parametermap_SQL_arrayList.get(key);
				if (values == null || values.size() == 0) {
					str = str.replace(sqlkey, "()");
				} else {

					StringBuilder instr = new StringBuilder();
					for (Object value : values) {
						if (instr.toString().equals("")) {
							instr = new StringBuilder("" + value);
						} else {
							instr.append(",").append(value);
						}
					}
					str = str.replace(sqlkey, "(" + instr + ")");
				}
			}
		}

		// 如果这个SQLFactory所属的类是Controller类的子类，则通过SQLProcess做数据权限处理
		try {
			// Applies only when the owner's direct superclass is named common.Controller.
			// SQLProcess is looked up by name at run time, built with the owner, the cache key (or
			// an empty string) and the SQL, and its getSQL result replaces the text.
			if (withroledatalimit && (o != null && o.getClass().getSuperclass().getName().equals("common.Controller"))) {
				Class clz = Class.forName("common.data.SQLProcess");
				Constructor constructor = clz.getDeclaredConstructor(Object.class, String.class, String.class);
				Object obj = constructor.newInstance(o, SQLMODELNAME_KEY == null ? "" : SQLMODELNAME_KEY, str);
				Method method = obj.getClass().getDeclaredMethod("getSQL");
				str = (String) method.invoke(obj);
			}
		} catch (Exception e) {
			// Every reflection or SQLProcess failure ends up here and is rethrown carrying the
			// cause's text.
			e.printStackTrace();
			// 数据权限处理失败时不返回未受限的SQL
			throw new YosException("数据权限处理失败：" + e);
		}

		return str;
	}

	// 拼成sql
	public String getSQL() throws YosException {
		return getSQL(true);
	}

	public String getSQL(boolean withroledatalimit) throws YosException {
		String str = getSQLBase(withroledatalimit);

		// Replaces the first select, in any case, with a CTE header that numbers the rows, so the
		// template's first select must be its outer query. For pageSize 20 and pageNumber 3 the
		// filter keeps rowindex 41 to 60, and with 45 rows pageTotal is CEILING(45/20.0) = 3.
		if (queryforpage) {
			str = str.replaceFirst("(?i)select",
					"with p2dbconnectstring as (select ROW_NUMBER()over(order by " + orderfields + " )rowindex,");
			str = str + " )select * from p2dbconnectstring t1 "
					+ "inner join (select count(*)total,CEILING(count(*)/(" + pageSize
					+ "*1.0)) pageTotal from p2dbconnectstring) t2 on 1=1" + " where rowindex>(" + pageNumber + "-1)*"
					+ pageSize + " and rowindex<=" + pageNumber + "*" + pageSize;
		} else if (rowindex > 0) {
			// The empty default becomes 1=1 and stays on the instance; for rowindex 1 the result
			// is the first numbered row joined with the total count.
			if (orderfields.equals(""))
				orderfields = "1=1";
			// order by的内容不写在sql里面，而是通过orderfields参数传入
			str = str.replaceFirst("(?i)select",
					"with p2dbconnectstring as (select ROW_NUMBER()over(order by " + orderfields + " )rowindex,");
			str = str + " )select * from p2dbconnectstring t1 "
					+ "inner join (select count(*)total from p2dbconnectstring) t2 on 1=1" + " where rowindex="
					+ rowindex;
		}

		return str;
	}

	/**
	 * Each call creates a new DBConnect and passes it this factory, which builds the SQL itself.
	 */
	public Rows runSqlQuery() throws YosException {
		DBConnect dbConnect = new DBConnect();
		return dbConnect.runSqlQuery(this);
	}

	/**
	 * datakey is passed to the DBConnect constructor to choose the connection.
	 */
	public Rows runSqlQuery(String datakey) throws YosException {
		DBConnect dbConnect = new DBConnect(datakey);
		return dbConnect.runSqlQuery(this);
	}

	public void runSqlUpdate() throws YosException {
		DBConnect dbConnect = new DBConnect();
		dbConnect.runSqlUpdate(this);
	}

	public void runSqlUpdate(String datakey) throws YosException {
		DBConnect dbConnect = new DBConnect(datakey);
		dbConnect.runSqlUpdate(this);
	}

	/**
	 * Returns the owner given to the constructor, or null for the name-only constructors.
	 */
	public Object getOjbect() {
		return o;
	}

}
