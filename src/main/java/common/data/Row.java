/*
 * One result row as a LinkedHashMap keyed by column name, so iteration keeps insertion order, with
 * readers that tolerate missing values.
 */
package common.data;

import java.math.BigDecimal;
import java.util.LinkedHashMap;

/**
 * 一行查询结果，按查询的字段顺序存放 字段名-值
 *
 */
public class Row extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	// 值为null或没有该字段时返回""
	public String getString(String column) {
		Object value = this.get(column);
		return value == null ? "" : value.toString();
	}

	// 值为null或""时返回0
	public BigDecimal getBigDecimal(String column) {
		String value = getString(column);
		// Only a null or missing value maps to zero; non-numeric text such as "x" makes new
		// BigDecimal throw NumberFormatException.
		return value.equals("") ? BigDecimal.ZERO : new BigDecimal(value);
	}
}
