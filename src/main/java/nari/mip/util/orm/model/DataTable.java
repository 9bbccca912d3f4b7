/*
 * Models an in-memory table that owns a column collection and a row collection, both created with
 * this table as parent, plus an ordered set of primary-key column names. Rows and columns are
 * checked to belong to this instance before being added. Cell reads and writes by row and column
 * index or name are delegated to the row at that index. Rows and the row collection call the
 * protected on... methods, so the four listener lists learn of column value changes and row adds
 * or deletes, both before and after each one. hasChanged and acceptChanges read and reset each
 * row's change flag.
 */
package nari.mip.util.orm.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * 表示内存中数据的单个表
 */
public class DataTable {

	/**
	 * 初始化 DataTable 类的新实例
	 */
	public DataTable() {
		this(null);
	}

	/**
	 * 初始化 DataTable 类的新实例
	 * @param p_tableName 正在创建的 DataTable 的名称
	 */
	public DataTable(String p_tableName) {
		// The name is set first, then the collections; both collections receive this instance as
		// their table.
		setTableName(p_tableName);
		_columns = new DataColumnCollection(this);
		_rows = new DataRowCollection(this);
	}

	private String _tableName = null;

	/**
	 * 获取该表的名称
	 */
	public String getTableName() {
		return _tableName;
	}

	/**
	 * 设置该表的名称
	 * @param p_tableName
	 */
	public void setTableName(String p_tableName) {
		// A null name stays null; any other name is stored upper-cased, so "users" becomes
		// "USERS".
		if (p_tableName == null) {
			_tableName = p_tableName;
		} else {
			_tableName = p_tableName.toUpperCase();
		}
	}

	private DataColumnCollection _columns = null;

	/**
	 * 获取属于该表的 DataColumn 对象的集合
	 */
	public DataColumnCollection getColumns() {
		return _columns;
	}

	private DataRowCollection _rows = null;

	/**
	 * 获取属于该表的 DataRow 对象的集合
	 */
	public DataRowCollection getRows() {
		return _rows;
	}

	/**
	 * 将 DataColumn 添加到 DataColumnCollection 集合中
	 * @param p_column 要添加到集合中的 DataColumn
	 */
	public void addColumn(DataColumn p_column) {
		_checkColumn(p_column);
		_columns.add(p_column);
	}

	/**
	 * 为表创建 DataRow 的新实例
	 * @return DataRow
	 */
	public DataRow NewRow() {
		// Builds a row shaped by the current columns but does not add it; pass it to addRow to put
		// it in the table.
		return new DataRow(this);
	}

	/**
	 * 向 DataRowCollection 集合添加一个 DataRow 对象
	 * @param p_row 要添加的 DataRow
	 */
	public void addRow(DataRow p_row) {
		_checkRow(p_row);
		_rows.add(p_row);
	}

	/**
	 * 使用提供的值将新行添加到表中
	 * @param p_values 要作为新行插入的值
	 */
	public DataRow addRow(Object... p_values) {
		// Unlike addRow(DataRow), this skips the ownership check because the row is built here
		// against this table.
		final DataRow dataRow = new DataRow(this, p_values);
		_rows.add(dataRow);
		return dataRow;
	}

	/**
	 * Upper-cased column names kept in the order they were set; the linked set drops duplicates,
	 * so passing one column twice yields a single key entry.
	 */
	private HashSet<String> _primaryKey = new LinkedHashSet<>();

	/**
	 * 获取此 DataTable 上的主键列的数组
	 */
	public DataColumn[] getPrimaryKey() {
		int count = 0;
		final DataColumn[] primaryKey = new DataColumn[_primaryKey.size()];
		for (final String columnName : _primaryKey) {
			// Each stored name is resolved back through the column collection at call time.
			primaryKey[count] = _columns.get(columnName);
			count++;
		}
		return primaryKey;
	}

	/**
	 * 设置作为表主键的列的数组
	 * @param p_columns 要设置为主键的列的数组
	 */
	public void setPrimaryKey(DataColumn... p_columns) {
		_primaryKey.clear();
		for (final DataColumn column : p_columns) {
			// Columns not in this table's collection are skipped silently, and the old key is
			// cleared first, so a call with no columns removes the primary key.
			if (_columns.contains(column)) {
				_primaryKey.add(column.getColumnName().toUpperCase());
			}
		}
	}

	/**
	 * 获取存储在特定列中的数据
	 * @param p_rowIndex 从零开始的行索引
	 * @param p_columnIndex 从零开始的列索引
	 */
	public Object getValue(int p_rowIndex, int p_columnIndex) {
		return _rows.get(p_rowIndex).getValue(p_columnIndex);
	}

	/**
	 * 获取存储在特定列中的数据
	 * @param p_rowIndex 从零开始的行索引
	 * @param p_columnName 列名称
	 */
	public Object getValue(int p_rowIndex, String p_columnName) {
		return _rows.get(p_rowIndex).getValue(p_columnName);
	}

	/**
	 * 将新数据放入特定列中的现有行
	 * @param p_rowIndex 从零开始的行索引
	 * @param p_columnIndex 从零开始的列索引
	 * @param p_value 新值
	 */
	public void setValue(int p_rowIndex, int p_columnIndex, Object p_value) {
		_rows.get(p_rowIndex).setValue(p_columnIndex, p_value);
	}

	/**
	 * 将新数据放入特定列中的现有行
	 * @param p_rowIndex 从零开始的行索引
	 * @param p_columnName 列名称
	 * @param p_value 新值
	 */
	public void setValue(int p_rowIndex, String p_columnName, Object p_value) {
		_rows.get(p_rowIndex).setValue(p_columnName, p_value);
	}

	/**
	 * 获取值指示 DataTable 中是否有任何已更改的行
	 */
	public boolean hasChanged() {
		// Stops at the first row whose flag is set; an empty table reports false.
		for (final DataRow row : _rows) {
			if (row.hasChanged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 提交自加载该表或上次调用 AcceptChanges() 以来对该行进行的所有更改
	 */
	public void acceptChanges() {
		for (final DataRow row : _rows) {
			row.acceptChanges();
		}
	}

	private void _checkColumn(DataColumn p_column) {
		if (p_column == null) {
			throw new IllegalArgumentException("参数“p_column”不能为空。");
		}
		// Ownership is by identity: a column created for another DataTable is rejected even if its
		// name matches.
		if (p_column.getTable() != this) {
			throw new IllegalArgumentException("该列不属于该表。");
		}
	}

	private void _checkRow(DataRow p_row) {
		if (p_row == null) {
			throw new IllegalArgumentException("参数“p_row”不能为空。");
		}
		if (p_row.getTable() != this) {
			throw new IllegalArgumentException("该行不属于该表。");
		}
	}

	// 定义事件

	private ArrayList<OnColumnChangingListener> _onColumnChangingListeners = new ArrayList<>();

	/** 正在更改事件 */
	protected void onColumnChanging(Object sender, DataColumnChangeEventArgs e) {
		// Listeners run in registration order on the calling thread; an exception from one stops
		// the rest and propagates to the row making the change.
		for (final OnColumnChangingListener listener : _onColumnChangingListeners) {
			listener.onColumnChanging(sender, e);
		}
	}

	public void addColumnChangingListener(OnColumnChangingListener p_listener) {
		_onColumnChangingListeners.add(p_listener);
	}

	public void removeColumnChangingListener(OnColumnChangingListener p_listener) {
		// Removes only the last registration of this listener, so a listener added twice needs two
		// removals to stop being called.
		final int index = _onColumnChangingListeners.lastIndexOf(p_listener);
		if (index != -1) {
			_onColumnChangingListeners.remove(index);
		}
	}

	public interface OnColumnChangingListener {
		/** 正在更改事件 */
		void onColumnChanging(Object sender, DataColumnChangeEventArgs e);
	}

	private ArrayList<OnColumnChangedListener> _onColumnChangedListeners = new ArrayList<>();

	/** 已更改事件 */
	protected void onColumnChanged(Object sender, DataColumnChangeEventArgs e) {
		for (final OnColumnChangedListener listener : _onColumnChangedListeners) {
			listener.onColumnChanged(sender, e);
		}
	}

	public void addColumnChangedListener(OnColumnChangedListener p_listener) {
		_onColumnChangedListeners.add(p_listener);
	}

	public void removeColumnChangedListener(OnColumnChangedListener p_listener) {
		final int index = _onColumnChangedListeners.lastIndexOf(p_listener);
		if (index != -1) {
			_onColumnChangedListeners.remove(index);
		}
	}

	public interface OnColumnChangedListener {
		/** 已更改事件 */
		void onColumnChanged(Object sender, DataColumnChangeEventArgs e);
	}

	private ArrayList<OnRowChangingListener> _onRowChangingListeners = new ArrayList<>();

	/** 正在更改事件 */
	protected void onRowChanging(Object sender, DataRowChangeEventArgs e) {
		for (final OnRowChangingListener listener : _onRowChangingListeners) {
			listener.onRowChanging(sender, e);
		}
	}

	public void addRowChangingListener(OnRowChangingListener p_listener) {
		_onRowChangingListeners.add(p_listener);
	}

	public void removeRowChangedListener(OnRowChangingListener p_listener) {
		final int index = _onRowChangingListeners.lastIndexOf(p_listener);
		if (index != -1) {
			_onRowChangingListeners.remove(index);
		}
	}

	public interface OnRowChangingListener {
		/** 正在更改事件 */
		void onRowChanging(Object sender, DataRowChangeEventArgs e);
	}

	private ArrayList<OnRowChangedListener> _onRowChangedListeners = new ArrayList<>();

	/** 已更改事件 */
	protected void onRowChanged(Object sender, DataRowChangeEventArgs e) {
		for (final OnRowChangedListener listener : _onRowChangedListeners) {
			listener.onRowChanged(sender, e);
		}
	}

	public void addRowChangedListener(OnRowChangedListener p_listener) {
		_onRowChangedListeners.add(p_listener);
	}

	public void removeRowChangedListener(OnRowChangedListener p_listener) {
		final int index = _onRowChangedListeners.lastIndexOf(p_listener);
		if (index != -1) {
			_onRowChangedListeners.remove(index);
		}
	}

	public interface OnRowChangedListener {
		/** 已更改事件 */
		void onRowChanged(Object sender, DataRowChangeEventArgs e);
	}

}
