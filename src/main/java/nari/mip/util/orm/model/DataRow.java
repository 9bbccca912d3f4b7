/*
 * Holds one row of a DataTable as a synchronized, insertion-ordered map from upper-cased column
 * name to value. Columns that get no value are filled with DbNull.VALUE. Reads and writes by
 * DataColumn, by index or by name all funnel into the name-based getValue and setValue, so lookups
 * ignore case. Each write passes through the owning table's column-changing and column-changed
 * listeners and sets a change flag that acceptChanges clears.
 */
package nari.mip.util.orm.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表示DataTable上的数据
 */
public class DataRow {

	/**
	 * 初始化 DataRow 类的新实例
	 * @param p_table 一个将对列进行创建的模式的 DataTable
	 */
	public DataRow(DataTable p_table) {
		_table = p_table;
		// The key set is fixed here from the table's columns at construction; a column added to
		// the table later has no entry, so reading it yields DbNull.VALUE and writing it throws.
		_data = Collections.synchronizedMap(new LinkedHashMap<String, Object>(_table.getColumns().size()));
		for (DataColumn column : _table.getColumns()) {
			_data.put(column.getColumnName().toUpperCase(), DbNull.VALUE);
		}
	}

	/**
	 * 初始化 DataRow 类的新实例
	 * @param p_table 一个将对列进行创建的模式的 DataTable
	 * @param p_values 创建的 DataRow 中所存储的按列顺序排列的指定的值
	 */
	public DataRow(DataTable p_table, Object... p_values) {
		_table = p_table;
		final int size = _table.getColumns().size();
		_data = Collections.synchronizedMap(new LinkedHashMap<String, Object>(size));
		// Extra values beyond the column count are ignored and missing ones become DbNull.VALUE;
		// for example, three columns with values (1, 2) store 1, 2 and DbNull.VALUE.
		final int length = Math.min(size, p_values.length);
		for (int i = 0; i < length; i++) {
			_data.put(_table.getColumns().get(i).getColumnName().toUpperCase(), p_values[i]);
		}
		for (int i = length; i < size; i++) {
			_data.put(_table.getColumns().get(i).getColumnName().toUpperCase(), DbNull.VALUE);
		}
	}

	private Map<String, Object> _data = null;

	private DataTable _table = null;

	/**
	 * 获取此行所属的表的所有列关联的结构的 DataTable
	 */
	public DataTable getTable() {
		return _table;
	}

	/**
	 * 通过指定的列获取此行中存储的数据
	 * @param p_column 需要获得的列
	 */
	public Object getValue(DataColumn p_column) {
		return getValue(_getColumnName(p_column));
	}

	/**
	 * 通过列序数获取此行中存储的数据
	 * @param p_index 需要获得的列序数
	 */
	public Object getValue(int p_index) {
		return getValue(_table.getColumns().get(p_index).getColumnName());
	}

	/**
	 * 通过列名称获取此行中存储的数据
	 * @param p_columnName 需要获得的列名称
	 */
	public Object getValue(String p_columnName) {
		if (p_columnName == null) {
			throw new IllegalArgumentException("参数“p_columnName”不能为空。");
		}
		final String key = p_columnName.toUpperCase();
		// An unknown column name is not an error on read: it returns DbNull.VALUE, whereas
		// setValue throws for the same name.
		if (_data.containsKey(key)) {
			return _data.get(key);
		}
		return DbNull.VALUE;
	}

	/** 
	 * 通过指定的数据列名称设置此行中的值
	 * @param p_column 需要设置的列
	 * @param p_value 新值
	 */
	public void setValue(DataColumn p_column, Object p_value) {
		setValue(_getColumnName(p_column), p_value);
	}

	/**
	 * 通过列序数设置此行中的值
	 * @param p_index 需要设置的列序数
	 * @param p_value 新值
	 */
	public void setValue(int p_index, Object p_value) {
		setValue(_table.getColumns().get(p_index).getColumnName(), p_value);
	}

	/**
	 * 通过列名称设置此行中的值
	 * @param p_columnName 需要设置的列名称
	 * @param p_value 新值
	 */
	public void setValue(String p_columnName, Object p_value) {
		if (p_columnName == null) {
			throw new IllegalArgumentException("参数“p_columnName”不能为空。");
		}
		final String key = p_columnName.toUpperCase();
		if (_data.containsKey(key)) {
			final DataColumnChangeEventArgs args = new DataColumnChangeEventArgs(this, _table.getColumns().get(p_columnName), p_value);
			// Order matters: changing listeners run before the store, the value kept is
			// args.getNewValue() read after them, and changed listeners run only once the new
			// value is stored and the flag is set.
			_table.onColumnChanging(this, args);
			_data.put(key, args.getNewValue());
			_changed = true;
			_table.onColumnChanged(this, args);
		} else {
			throw new IllegalArgumentException("该列不属于此列所属的数据表。");
		}
	}

	public Object[] getItemArray() {
		final ArrayList<Object> result = new ArrayList<>(_data.size());
		// Values come out in column order because the LinkedHashMap keeps the order in which the
		// constructor inserted the keys.
		for (final String key : _data.keySet()) {
			result.add(_data.get(key));
		}
		return result.toArray();
	}

	private boolean _changed = false;

	/**
	 * 获取面有关此 DataRow 的值指示是否已更改
	 */
	public boolean hasChanged() {
		return _changed;
	}

	/**
	 * 提交自加载 DataTable 或者上次调用 AcceptChanges() 以来对该行进行的所有更改。
	 */
	public void acceptChanges() {
		_changed = false;
	}

	private String _getColumnName(DataColumn p_column) {
		if (p_column == null) {
			throw new IllegalArgumentException("参数“p_column”不能为空。");
		}
		final int index = p_column.getOrdinal();
		// Rejects a column that has no ordinal or belongs to a different table instance, even if a
		// column with the same name exists here.
		if (index == -1 || p_column.getTable() != _table) {
			throw new IllegalArgumentException("该列不属于此列所属的数据表。");
		}
		return p_column.getColumnName();
	}

}
