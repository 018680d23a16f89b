/*
 * Runs SQL text against a connection taken from DBConnectPool by this instance's data-source key.
 * Queries are turned into Rows of Row maps, with a FieldMeta per column that decides how each
 * value is read. Updates are committed explicitly and rolled back on error. Every call hands its
 * connection back through close(). With createsqllog set, each call appends SQLLog entries to a
 * list kept on the instance across calls.
 */
package common.data.db;

import com.alibaba.fastjson.JSON;

import common.YosException;
import common.data.FieldMeta;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DBConnect {
	/**
	 * When true, every run method adds success or failure entries to sqlLogList; nothing here
	 * clears that list, so it grows with each call.
	 */
	private boolean createsqllog = false;//是否生成SQL执行日志
	/**
	 * Passed to DBConnectPool on every call; the value "default" also makes getDBName ask the
	 * server for its current database.
	 */
	private String databasekey;
	private ArrayList<SQLLog> sqlLogList = new ArrayList<SQLLog>();
	
	
	public DBConnect(){
		this.databasekey = "default";
	}
	public DBConnect(String databasekey){
		this.databasekey = databasekey;
	}
	//获取数据库唯一标识名
	public String getDBName() throws YosException {
		String sql="";
		// The default key asks the server directly; any other key is looked up in sys_datasource,
		// with single quotes doubled so the key stays inside the string literal.
		if(databasekey.equals("default"))
			sql = "select database() as dbname";
		else
			sql = "select dbname from sys_datasource where datakey='"+this.databasekey.replace("'", "''")+"'";
		return runSqlQuery(0,sql).getString("dbname");
	}
	
	public void setCreatesqllog(boolean createsqllog) {
		this.createsqllog = createsqllog;
	}
	public ArrayList<SQLLog> getSqlLogList() {
		return sqlLogList;
	}
	
	/**
	 * The whole result is still fetched, and index then picks one row from it.
	 */
	public Row runSqlQuery(int index,SQLFactory sqlFactory) throws YosException{
		return runSqlQuery(sqlFactory).get(index);
	}
	
	public Row runSqlQuery(int index,String SQL) throws YosException{
		return runSqlQuery(SQL).get(index);
	}
	
	public Rows runSqlQuery(SQLFactory sqlFactory) throws YosException{
		return runSqlQuery(sqlFactory.getSQL());
	}

	public Rows runSqlQuery(String SQL) throws YosException{
		long starttimes = Calendar.getInstance().getTimeInMillis();//返回毫秒
		Connection conn = new DBConnectPool().getConnect(this.databasekey);
		// A missing connection is logged and thrown before any statement is prepared.
		if(conn==null){
			if(createsqllog)
				sqlLogList.add(new SQLLog(SQL,this.databasekey+"连接失败"));
			throw new YosException(this.databasekey+"连接失败");
		}
		Rows rows = new Rows();
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
    		statement = conn.prepareStatement(SQL); 
    		resultSet = statement.executeQuery();
    		ResultSetMetaData rsmd = resultSet.getMetaData(); 
		    
    		//生成字段元信息
			int colCount = rsmd.getColumnCount();
			ArrayList<String> colNameList = new ArrayList<String>();
			HashMap<String, FieldMeta> fieldMetaMap = new HashMap<String, FieldMeta>(); 
    		// JDBC columns are 1-based, hence i+1 on every metadata call.
    		for (int i = 0; i < colCount; i++) {
    			FieldMeta fieldmeta = new FieldMeta();
    			fieldmeta.setTable_name(rsmd.getTableName(i+1));//表名
    			fieldmeta.setColumn_name(rsmd.getColumnName(i+1));//字段名
    			fieldmeta.setPrecision(rsmd.getPrecision(i+1));
    			fieldmeta.setScale(rsmd.getScale(i+1));
    			
    			// The label, not the column name, becomes the row key, so an "as" alias is the
    			// key; a repeated label stays twice in the list but the map keeps only the last
    			// FieldMeta.
    			String columnLabel = rsmd.getColumnLabel(i+1);//查询结果名称
    			colNameList.add(columnLabel);
    			
    			// Type names are lowercased first, so "DECIMAL" matches "decimal" and gives
    			// BigDecimal; float also maps to BigDecimal, and any unlisted type falls back to
    			// String.
    			switch(rsmd.getColumnTypeName(i+1).toLowerCase()){
    				case "int" :
        			case "smallint" : fieldmeta.setFieldtype(Integer.class);break;
        			case "bigint" :  fieldmeta.setFieldtype(Long.class);break;
        			case "float" :
        			case "numeric" :
        			case "decimal" : fieldmeta.setFieldtype(BigDecimal.class);break;
        			case "date" :
        			case "datetime" :  fieldmeta.setFieldtype(Date.class);break;
        			case "boolean" : fieldmeta.setFieldtype(Boolean.class);break;
        			case "json" : fieldmeta.setFieldtype(JSON.class);break;
        			default : fieldmeta.setFieldtype(String.class);
    			}
    			
    			fieldMetaMap.put(columnLabel,fieldmeta);
   	        }
    		
    		//查询结果没有添加自增字段的情况自动添加
    		boolean addrowindex = false;
    		// Rows are numbered from 1 only when the query has no column labelled rowindex.
    		if(!colNameList.contains("rowindex"))
    			addrowindex = true;
    		int rowindex = 1;
    		
    		//查询结果
    		while (resultSet.next()) {
    			Row row  = new Row();
    			for (int i = 0; i < colCount; i++) {
    				String key  = colNameList.get(i);//重命名新建字段名用"as"
    				Class clazz = fieldMetaMap.get(key).getFieldtype();
    				//根据类型生成对应值防止null默认转String
    				Object value = null;
    				// By JDBC rule, getInt, getLong and getBoolean return 0 or false for SQL NULL,
    				// so nulls in those columns become 0 or false, while a null decimal stays
    				// null.
    				if(clazz==Integer.class)
    					value = resultSet.getInt(colNameList.get(i));
    				else if(clazz==Long.class)
    					value = resultSet.getLong(colNameList.get(i));
    				else if(clazz==BigDecimal.class)
    					value = resultSet.getBigDecimal(colNameList.get(i));
    				else if(clazz==Boolean.class)
    					value = resultSet.getBoolean(colNameList.get(i));
    				else if(clazz==JSON.class)
    					value = JSON.parse(resultSet.getString(colNameList.get(i)));
    				else if(clazz==Date.class){
    					// A midnight value whose string ends in " 00:00:00.0" keeps only its date
    					// part; other times keep their full text.
    					value = resultSet.getString(colNameList.get(i));//日期按字符串读取
    					if(value!=null){
    						value = ((String)value).replace(" 00:00:00.0", "");//去掉零点时间部分
    					}
    				}	
	    			else{
	    				// Null values of any other type become "" rather than null.
	    				Object objvalue = resultSet.getObject(colNameList.get(i));
	    				value = objvalue==null?"":objvalue;//String值为空取""
	    			}
    				
    				//处理查询结果字段已存在的情况
    				if("total".equals(key))
    					rows.totalRows = (long)value;
    				else if("pageTotal".equals(key))
    					rows.totalPage = ((BigDecimal)value).longValue();
    				else
    					row.put(key,value);//需放到else中，把查询附带的total pagetotal去除
    				
    			}
    			if(addrowindex)
    				row.put("rowindex", rowindex++);
				rows.add(row);
    		}
    		// The field list still includes total and pageTotal labels even though the rows do not
    		// carry them.
    		rows.setFieldList(colNameList);
    		rows.setFieldMetaMap(fieldMetaMap);
    		
    		//未带总数时以结果行数为总数
    		if(rows.totalRows==0){
    			rows.totalRows=rows.size();
    			rows.totalPage=1;
    		}
		} catch (Exception e) {
			// The connection is closed here and set to null, so close() in finally skips it and
			// does not hand it back to the pool.
			try {
				conn.close();
				conn = null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if(createsqllog)
				sqlLogList.add(new SQLLog(SQL,this.databasekey+"查询语句执行错误："+e.getMessage()));

			throw new YosException(this.databasekey+"查询语句执行错误："+SQL+System.lineSeparator()+e.getMessage());
		}finally{
			// The result set is closed before close() releases the statement and connection.
			if(resultSet!=null)
				try {
					resultSet.close();
				} catch (SQLException e) {
					throw new YosException(e.getMessage());
				}
			close(conn,statement);
		}
		// Only a successful query logs its elapsed milliseconds.
		if(createsqllog)
			sqlLogList.add(new SQLLog(SQL,Calendar.getInstance().getTimeInMillis() - starttimes));
		
		return rows;
	}
	
	public void runSqlUpdate(SQLFactory sqlFactory) throws YosException {
		runSqlUpdate(sqlFactory.getSQL());
	}
	
	public void runSqlUpdate(String SQL) throws YosException {
		long starttimes = Calendar.getInstance().getTimeInMillis();//返回毫秒
		Connection conn = new DBConnectPool().getConnect(this.databasekey);
		if(conn==null){
			if(createsqllog)
				sqlLogList.add(new SQLLog(SQL,this.databasekey+"连接失败"));
			throw new YosException(this.databasekey+"连接失败");
		}
		PreparedStatement statement = null;
		try {
			// Each single update is committed at once; on any error it is rolled back, and the
			// connection is closed and nulled so the pool does not get it back.
			statement = conn.prepareStatement(SQL); 
			statement.executeUpdate();
			conn.commit();
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				throw new YosException(e1.getMessage());
			}
			try {
				conn.close();
				conn = null;
			} catch (SQLException e1) {
				throw new YosException(e1.getMessage());
			}
			if(createsqllog)
				sqlLogList.add(new SQLLog(SQL,this.databasekey+"更新语句执行错误："+e.getMessage()));
			
			throw new YosException(this.databasekey+"更新语句执行错误："+SQL+System.lineSeparator()+e.getMessage());
		}finally{
			close(conn,statement);
		}
		if(createsqllog)
			sqlLogList.add(new SQLLog(SQL,Calendar.getInstance().getTimeInMillis() - starttimes));
	}
	
	/**
	 * All statements share one connection and a single commit, so a failure rolls back the whole
	 * batch; an empty list just commits.
	 */
	public void runSqlUpdate(ArrayList<String> SQLlist) throws YosException {
		long starttimes = Calendar.getInstance().getTimeInMillis();//返回毫秒
		Connection conn = new DBConnectPool().getConnect(this.databasekey);
		if(conn==null){
			if(createsqllog){
				for(String SQL: SQLlist){
					sqlLogList.add(new SQLLog(SQL,this.databasekey+"连接失败"));
				}	
			}
			throw new YosException(this.databasekey+"连接失败");
		}
		
		PreparedStatement statement = null;
		try {
			for(String sql: SQLlist){
				// The previous statement is closed before the next is prepared; the last one is
				// closed in finally.
				if(statement!=null)
					statement.close();
				statement = conn.prepareStatement(sql);
				statement.executeUpdate();
			}
			conn.commit();
		} catch (Exception e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				throw new YosException(e1.getMessage());
			}
			try {
				conn.close();
				conn = null;
			} catch (SQLException e1) {
				throw new YosException(e1.getMessage());
			}
			if(createsqllog)
				for(String SQL:SQLlist)
					sqlLogList.add(new SQLLog(SQL,this.databasekey+"更新语句执行错误："+e.getMessage()));

			throw new YosException(this.databasekey+"更新语句执行错误："+JSON.toJSON(SQLlist) + System.lineSeparator()+e.getMessage());
		}finally{
			close(conn,statement);
		}
		// Each SQL in the batch is logged with the same total elapsed time.
		if(createsqllog)
			for(String SQL:SQLlist)
				sqlLogList.add(new SQLLog(SQL,Calendar.getInstance().getTimeInMillis() - starttimes));
	}

    /**
     * A failure to close the statement is printed, not thrown, so the connection is still returned
     * to the pool under this key.
     */
    private void close(Connection conn, PreparedStatement statement) {
    	if (statement != null) {
    		try {
    			statement.close();
    		} catch (SQLException e) {
    			e.printStackTrace();
    		}
    	} 
    	if (conn != null) {
    		new DBConnectPool().close(this.databasekey,conn);
        }
    }
    
    /**
     * Formats the current local time with second precision, in the pattern yyyy-MM-dd HH:mm:ss.
     */
    public String getDateTime_Str(){
	  	Calendar calendar = Calendar.getInstance();
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return format.format(calendar.getTime());
    }
}
