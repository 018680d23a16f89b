/*
 * Holds a query result as a list of Row maps, plus paging totals and optional field metadata, and
 * derives views from it: column sums, cached min and max, column value lists, groupings into
 * RowsMap and an XML rendering. Index lookups return null instead of throwing when out of range,
 * so getRow, get and getLastRow can be used on an empty list. totalRows and totalPage are only
 * stored here; nothing in this class computes them. The min/max caches, the field list and the
 * metadata map are per-instance state kept alongside the rows.
 */
package common.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Rows extends ArrayList<Row> {

	private static final long serialVersionUID = 1L;

	public long totalRows = 0;
	public long totalPage = 0;

	public long getTotalRows() {
		return totalRows;
	}

	public long getTotalPage() {
		return totalPage;
	}

	public Row getRow(int index) {

		// Only the upper bound is checked here; a negative index falls through to get, which also
		// returns null for it.
		if (index + 1 > this.size()) {
			return null;
		}

		return this.get(index);

	}

	/**
	 * Overrides ArrayList.get so any index outside 0..size-1 yields null rather than
	 * IndexOutOfBoundsException; for-each loops bypass it, but getRow, getLastRow and toXml go
	 * through it.
	 */
	public Row get(int index) {
		if (index < 0 || index + 1 > this.size()) {
			return null;
		}
		return super.get(index);
	}

	/**
	 * @Des获取最后一行
	 * @return
	 */
	public Row getLastRow() {
		// On an empty list this asks for index -1, which get turns into null.
		return this.get(this.size() - 1);
	}

	public BigDecimal sum(String column) {
		BigDecimal value = BigDecimal.ZERO;
		// Rows without the column key are skipped, so with no matching rows the result stays ZERO;
		// each present value goes through Row.getBigDecimal before being added.
		for (Row row : this) {
			if (row.containsKey(column)) {
				value = value.add(row.getBigDecimal(column));
			}
		}
		return value;
	}

	/**
	 * Per-column caches filled by caculate; once a column has been computed, later min and max
	 * calls return the stored value without rescanning the rows.
	 */
	private HashMap<String, BigDecimal> minValueMap = new HashMap<String, BigDecimal>();
	private HashMap<String, BigDecimal> maxValueMap = new HashMap<String, BigDecimal>();

	public BigDecimal min(String column) {
		if (minValueMap.containsKey(column)) {
			return minValueMap.get(column);
		}
		// A miss computes min and max together, so a following max call for the same column is
		// answered from the cache.
		caculate(column);
		return minValueMap.get(column);
	}

	public BigDecimal max(String column) {
		if (maxValueMap.containsKey(column)) {
			return maxValueMap.get(column);
		}
		caculate(column);
		return maxValueMap.get(column);
	}

	/**
	 * Single pass keeping the running smallest and largest value among rows that contain the
	 * column; for example values 5, 2, 9 give min 2 and max 9.
	 */
	private void caculate(String column) {
		BigDecimal minvalue = null;
		BigDecimal maxvalue = null;
		for (Row row : this) {
			if (row.containsKey(column)) {
				BigDecimal value = row.getBigDecimal(column);
				minvalue = minvalue == null ? value : minvalue.min(value);
				maxvalue = maxvalue == null ? value : maxvalue.max(value);
			}
		}
		// 没有数据时返回0
		minValueMap.put(column, minvalue == null ? BigDecimal.ZERO : minvalue);
		maxValueMap.put(column, maxvalue == null ? BigDecimal.ZERO : maxvalue);
	}

	/**
	 * Removes the named keys from every row in place and returns this same list for chaining.
	 */
	public Rows removeColumn(String[] columns) {

		for (Row row : this) {
			for (String column : columns) {
				row.remove(column);
			}
		}

		return this;
	}

	/**
	 * 把rows转换成jsonarray
	 * 
	 * @return
	 */
	public JSONArray toJsonArray() {
		return (JSONArray) JSON.toJSON(this);
	}

	/**
	 * 把一个字段的内容转换成一个jsonarray,注意仅仅这个字段的内容
	 * 
	 * @return
	 */
	public JSONArray toJsonArray(String column) {

		JSONArray array = new JSONArray();

		// Every row adds exactly one element, so the array length equals size().
		for (Row row : this) {
			Object value = row.get(column);
			array.add(value);
		}

		return array;
	}

	/**
	 * Rows转换成一个Array,注意，这个是把rows对象的字段转换成字符串类型，如果要转换成string，一定要用这个方法，不要用T范型中的方法
	 * 
	 * @param column
	 * @return
	 */
	public String[] toArray(String column) {
		return toArrayList(column).toArray(new String[0]);
	}

	public String[] toArray(String column, boolean isdistinct) {

		return toArrayList(column, isdistinct).toArray(new String[0]);
	}

	/**
	 * 把一个字段的转换成ArrayList ,注意，这个是把rows对象的字段转换成字符串类型，如果要转换成string，一定要用这个方法，不要用T范型中的方法
	 * 
	 * @param column
	 * @return
	 */
	public ArrayList<String> toArrayList(String column) {
		return toArrayList(column, false);
	}

	public ArrayList<String> toArrayList(String column, boolean isdistinct) {

		ArrayList<String> list = new ArrayList<String>();
		for (Row row : this) {
			String value = row.getString(column);
			// Distinct mode calls contains on the list for each row, so cost grows with the square
			// of the row count; first-occurrence order is kept, e.g. a, b, a gives [a, b].
			if (isdistinct && list.contains(value)) {
				continue;
			}
			list.add(value);
		}

		return list;
	}

	/**
	 * 把一个字段的内容转换成一个范型Array
	 * 
	 * @param column
	 * 
	 * @return
	 */
	public <T> T[] toArray(String column, T[] t) {
		return toArray(column, t, false);
	}

	/**
	 * 把一个字段的内容转换成一个范型Array
	 * 
	 * @param column
	 * @param isdistinct
	 *            是否要把重复项干掉
	 * @return
	 */
	public <T> T[] toArray(String column, T[] t, boolean isdistinct) {

		return toArrayList(column, new ArrayList<T>(), isdistinct).toArray(t);
	}

	/**
	 * 把一个字段的转换成ArrayList，支持范型
	 * 
	 * @param column
	 * @param t
	 * @return
	 */
	public <T> ArrayList<T> toArrayList(String column, ArrayList<T> t) {
		return toArrayList(column, t, false);
	}

	/**
	 * 把一个字列的内容转换成一个范型集合，有的时候，我们不想要集合里面有重复对象，所以isdistinct 是否要把重复项干掉
	 * 
	 * @param column
	 * @return
	 */
	public <T> ArrayList<T> toArrayList(String column, ArrayList<T> t, boolean isdistinct) {

		// Values are appended to the caller's list, which is also the return value; the cast is
		// unchecked, so a mismatched T only shows up where the caller later reads an element.
		for (Row row : this) {
			@SuppressWarnings("unchecked")
			T value = (T) row.get(column);
			if (isdistinct && t.contains(value)) {
				continue;
			}
			t.add(value);
		}

		return t;
	}

	/**
	 * Groups rows by the string form of one field; rows keep their original order inside each
	 * group, and each group is a fresh Rows with no totals or metadata.
	 */
	public RowsMap toRowsMap(String fieldname) {
		RowsMap map = new RowsMap();
		for (Row row : this) {
			String key = row.getString(fieldname);
			Rows subrows = null;
			// RowsMap.get hands back a new unstored Rows for a missing key, so the put below is
			// what actually registers a new group.
			if (map.containsKey(key)) {
				subrows = map.get(key);
			} else {
				subrows = new Rows();
			}
			subrows.add(row);
			map.put(key, subrows);
		}
		return map;
	}

	public RowsMap toRowsMap(String[] fieldnames) {
		RowsMap map = new RowsMap();
		for (Row row : this) {
			// Field values are joined with no separator, so a="1",b="23" and a="12",b="3" both
			// produce the key "123" and land in one group.
			StringBuffer key = new StringBuffer();
			for (String fieldname : fieldnames) {
				key.append(row.getString(fieldname));
			}
			Rows subrows = null;
			if (map.containsKey(key.toString())) {
				subrows = map.get(key.toString());
			} else {
				subrows = new Rows();
			}
			subrows.add(row);
			map.put(key.toString(), subrows);
		}
		return map;
	}

	/**
	 * @Des把rows转化成XML格式
	 * 
	 * @return
	 */
	public String toXml() {

		Document document = DocumentHelper.createDocument();

		if (this.size() > 0) {
			// Column names are taken from the first row only; keys that appear only in later rows
			// are not written.
			Iterator<String> it = this.get(0).keySet().iterator();
			ArrayList<String> list = new ArrayList<>();
			while (it.hasNext()) {
				list.add(it.next());
			}
			Element root = document.addElement("rows");
			for (int i = 0; i < this.size(); i++) {
				Row row = getRow(i);
				// Each row becomes an element named by its position, e.g. row0, row1, under a
				// single rows root; an empty list gives a document with no root element.
				Element element = root.addElement("row" + i);
				for (String key : list) {
					Object value = row.get(key);
					Element e = element.addElement(key);
					// A null value is written as the literal text null, not as an empty element.
					if (value == null) {
						e.addText("null");
					} else {
						e.addText(row.get(key).toString());
					}
				}
			}
		}
		return document.asXML();
	}

	public boolean isNotEmpty() {
		return !this.isEmpty();
	}

	/**
	 * Only stored and returned here; no other method of this class reads it.
	 */
	private ArrayList<String> fieldlist;

	public void setFieldList(ArrayList<String> fieldlist) {
		this.fieldlist = fieldlist;
	}

	public ArrayList<String> getFieldList() {
		return fieldlist;
	}

	private HashMap<String, FieldMeta> fieldMetaMap;

	public HashMap<String, FieldMeta> getFieldMetaMap() {
		return fieldMetaMap;
	}

	/**
	 * Requires setFieldMetaMap or setFieldTypeMap to have run first, since the map starts out
	 * null.
	 */
	public FieldMeta getFieldMeta(String fieldname) {
		return fieldMetaMap.get(fieldname);
	}

	public void setFieldMetaMap(HashMap<String, FieldMeta> fieldMetaMap) {
		this.fieldMetaMap = fieldMetaMap;
	}

	@Deprecated
	public void setFieldTypeMap(HashMap<String, Class> keytypemap) {
		// Merges into existing metadata: a field already present keeps its FieldMeta and only gets
		// its type replaced, while new fields get a fresh FieldMeta.
		if (fieldMetaMap == null) {
			fieldMetaMap = new HashMap<>();
		}
		FieldMeta fieldMeta = null;
		for (String fieldname : keytypemap.keySet()) {
			if (fieldMetaMap.containsKey(fieldname)) {
				fieldMeta = fieldMetaMap.get(fieldname);
			} else {
				fieldMeta = new FieldMeta();
			}
			fieldMeta.setFieldtype(keytypemap.get(fieldname));
			fieldMetaMap.put(fieldname, fieldMeta);
		}
	}

}
