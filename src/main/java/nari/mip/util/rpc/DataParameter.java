/*
 * Holds one query parameter: its value and its java.sql.Types code.
 */
package nari.mip.util.rpc;

/**
 * 查询参数：值与其 SQL 类型（java.sql.Types）。
 */
public class DataParameter {
	private Object value;
	/**
	 * The no-argument constructor leaves the type at 0, which is Types.NULL.
	 */
	private int sqlType;

	public DataParameter() {
	}

	public DataParameter(Object value, int sqlType) {
		this.value = value;
		this.sqlType = sqlType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getSqlType() {
		return sqlType;
	}

	public void setSqlType(int sqlType) {
		this.sqlType = sqlType;
	}
}
