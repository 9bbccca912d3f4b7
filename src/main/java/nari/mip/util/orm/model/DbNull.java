/*
 * A single shared marker for a null column value. It prints as an empty string.
 */
package nari.mip.util.orm.model;

/**
 * 表示数据列的空值。
 */
public final class DbNull {
	public static final DbNull VALUE = new DbNull();

	private DbNull() {
	}

	@Override
	public String toString() {
		return "";
	}
}
