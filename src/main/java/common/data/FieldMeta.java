/*
 * Plain holder for one result column's metadata: source table, column name, precision, scale and
 * the Java class its values are returned as. Each field has a getter and setter, and nothing here
 * checks or links the values.
 */
package common.data;

/**
 * 字段元信息
 *
 */
public class FieldMeta {
	private String table_name;
	private String column_name;
	/**
	 * For a decimal(10,2) column the tests expect precision 10 and scale 2.
	 */
	private int precision;
	private int scale;
	/**
	 * Set from the query result, and can also be set by Rows.setFieldTypeMap, even for a column
	 * the result lacks.
	 */
	private Class fieldtype;

	public String getTable_name() {
		return table_name;
	}

	public void setTable_name(String table_name) {
		this.table_name = table_name;
	}

	public String getColumn_name() {
		return column_name;
	}

	public void setColumn_name(String column_name) {
		this.column_name = column_name;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public Class getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(Class fieldtype) {
		this.fieldtype = fieldtype;
	}
}
