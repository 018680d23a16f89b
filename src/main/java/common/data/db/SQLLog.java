/*
 * Holds the result of one SQL run: the runtime constructor marks it a success, while the message
 * constructor marks it a failure and leaves runtime at 0.
 */
package common.data.db;

//SQL执行日志
public class SQLLog {
	private long runtime = 0;
	private String SQL = "";
	private boolean success = true;
	private String errmsg = "";
	
	public SQLLog(String SQL,long runtime){
		this.runtime = runtime;
		this.SQL = SQL;
	}
	public SQLLog(String SQL,String errmsg){
		this.success = false;
		this.SQL = SQL;
		this.errmsg = errmsg;
	}
	public long getRuntime() {
		return runtime;
	}
	public String getSQL() {
		return SQL;
	}
	public boolean isSuccess() {
		return success;
	}
	public String getErrmsg() {
		return errmsg;
	}

}
