/*
 * Loads data into a DataTable from two sources and returns how many rows were added. The first is
 * an Android database cursor, read column by column, with each column's DataType deciding which
 * getter is used. The second is a JSON object that carries a table name, a column list with
 * primary-key flags, and positional row arrays.
 */
package nari.mip.util.orm.model;

import android.database.Cursor;

import java.sql.Timestamp;
import java.util.ArrayList;

import nari.mip.core.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提供 DataTable 转换操作的工具方法
 */
@SuppressWarnings("null")
public class DataTableConverter {

	/**
	 * 使用数据库查询结果集中的数据填充 DataTable
	 * @param p_cursor 数据库查询结果集
	 * @param p_table 需要填充的表
	 * @return 填充行的数目
	 */
	public static int fill(Cursor p_cursor, DataTable p_table) {
		if (p_cursor == null) {
			throw new NullPointerException("指定的数据库查询结果集不能为 null。");
		}
		if (p_table == null) {
			throw new NullPointerException("指定的数据表不能为 null。");
		}
		// Columns are created from the cursor only when the table has none; otherwise the table's
		// existing columns decide which cursor fields are read.
		if (p_table.getColumns().size() == 0) {
			for (final String columnName : p_cursor.getColumnNames()) {
				p_table.addColumn(new DataColumn(p_table, columnName));
			}
		}
		int count = 0;
		// Reading starts from the cursor's current position and consumes it to the end.
		while (p_cursor.moveToNext() == true) {
			final DataRow row = new DataRow(p_table);
			for (final DataColumn column : p_table.getColumns()) {
				Object value = DbNull.VALUE;
				final int index = p_cursor.getColumnIndex(column.getColumnName());
				// A column missing from the cursor or holding SQL NULL keeps DbNull.VALUE and
				// fires no change event.
				if (index != -1 && !p_cursor.isNull(index)) {
					switch (column.getDataType()) {
					case DataType.NULL:
						value = DbNull.VALUE;
						break;
					case DataType.SHORT:
						value = p_cursor.getShort(index);
						break;
					case DataType.INT:
						value = p_cursor.getInt(index);
						break;
					case DataType.LONG:
						value = p_cursor.getLong(index);
						break;
					case DataType.FLOAT:
						value = p_cursor.getFloat(index);
						break;
					case DataType.DOUBLE:
						value = p_cursor.getDouble(index);
						break;
					case DataType.DATE:
						// Timestamp.valueOf expects the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...]
						// and throws IllegalArgumentException on any other text.
						value = Timestamp.valueOf(p_cursor.getString(index));
						break;
					default:
						// STRING, BLOB and any unlisted type land here, where the cursor's own
						// field type picks bytes or text.
						value = p_cursor.getType(index) == Cursor.FIELD_TYPE_BLOB ? p_cursor.getBlob(index) : p_cursor.getString(index);
					}
					row.setValue(column.getColumnName(), value);
				}
			}
			// setValue above marked the row changed, so this resets it and a freshly loaded table
			// reports hasChanged as false.
			row.acceptChanges();
			p_table.addRow(row);
			count++;
		}
		return count;
	}

	/**
	 * 使用指定的 JSON 字符串提供的数据填充 DataTable
	 * @param p_jsonObject 包含要放入 DataTable 中的数据
	 * @param p_table 需要填充的表
	 * @return 填充行的数目
	 */
	public static int fill(JSONObject p_jsonObject, DataTable p_table) {
		if (p_jsonObject == null) {
			throw new NullPointerException("指定的 JSONObject 不能为 null。");
		}
		if (p_table == null) {
			throw new NullPointerException("指定的数据表不能为 null。");
		}
		p_table.setTableName(p_jsonObject.optString("tableName", null));
		int count = 0;
		final JSONArray columns = p_jsonObject.optJSONArray("columns");
		final ArrayList<DataColumn> primaryKey = new ArrayList<>();
		if (columns != null) {
			JSONObject column = null;
			String columnName = null;
			for (int i = 0, length = columns.length(); i < length; i++) {
				column = columns.optJSONObject(i);
				if (column != null) {
					columnName = column.optString("columnName");
					if (StringUtil.notNullOrEmpty(columnName)) {
						p_table.addColumn(new DataColumn(p_table, columnName));
						if (column.has("isPrimaryKey") && column.optBoolean("isPrimaryKey")) {
							primaryKey.add(p_table.getColumns().get(columnName));
						}
					}
				}
			}
		} else {
			// Without a columns array nothing else is loaded and 0 is returned, though the table
			// name has already been replaced.
			return count;
		}
		p_table.setPrimaryKey(primaryKey.toArray(new DataColumn[0]));
		final JSONArray rows = p_jsonObject.optJSONArray("rows");
		if (rows != null) {
			JSONArray row = null;
			for (int i = 0, length = rows.length(); i < length; i++) {
				row = rows.optJSONArray(i);
				if (row != null) {
					final Object[] values = new Object[row.length()];
					for (int j = 0; j < values.length; j++) {
						values[j] = row.opt(j);
					}
					// Rows go through the Object... overload, so they are not marked changed.
					// Entries that are not arrays are skipped and not counted. JSON nulls arrive
					// as JSONObject.NULL rather than DbNull.VALUE.
					p_table.addRow(values);
					count++;
				}
			}
		} else {
			return count;
		}
		return count;
	}

}
