/*
 * Checked exception that carries only a message text, with no cause chained.
 */
package common;

/*
 * 异常
 */
public class YosException extends Exception{
	public YosException(String errmsg){
		super(errmsg);
	}
}
