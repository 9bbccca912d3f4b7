/*
 * Defines integer codes for column data types and maps each code to a display name;
 * DataTableConverter switches on these codes to choose a cursor getter.
 */
package nari.mip.util.orm.model;

/**
 * 定义 SQLite 数据库查询返回的数据类型
 */
public class DataType {

	/** NULL */
	public static final int NULL = 0;
	/** Short */
	public static final int SHORT = 1;
	/** Int */
	public static final int INT = 2;
	/** Long */
	public static final int LONG = 3;
	/** Float */
	public static final int FLOAT = 4;
	/** Double */
	public static final int DOUBLE = 5;
	/** String */
	public static final int STRING = 6;
	/** Blob */
	public static final int BLOB = 7;
	/** Date */
	public static final int DATE = 8;

	/**
	 * 获取指定数据类型的名称
	 * @param p_dataType 待获取名称的数据类型
	 */
	public static String getName(int p_dataType) {
		switch (p_dataType) {
		case NULL:
			return "DBNull";
		case SHORT:
			return "Short";
		case INT:
			return "Int";
		case LONG:
			return "Long";
		case FLOAT:
			return "Float";
		case DOUBLE:
			return "Double";
		case STRING:
			return "String";
		case BLOB:
			return "Blob";
		case DATE:
			return "Date";
		default:
			// Any code outside 0 to 8 yields an empty string rather than an exception.
			return "";
		}
	}

}
