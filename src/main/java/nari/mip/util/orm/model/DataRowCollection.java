/*
 * Keeps a table's rows in a synchronized list and reports adds and removes to the owning table,
 * with a row-changing event before the list changes and a row-changed event after, carrying ADD or
 * DELETE. With a null table the list is changed with no events. clear and the read methods touch
 * only the list and raise no events.
 */
package nari.mip.util.orm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * 表示某个 DataTable 的行的集合
 */
@SuppressWarnings("hiding")
public class DataRowCollection implements Iterable<DataRow>, RandomAccess, Serializable {

	private static final long serialVersionUID = 2367066626380664921L;

	/**
	 * 初始化 DataRowCollection 类的新实例
	 * @param p_dataTable 父表
	 */
	public DataRowCollection(DataTable p_dataTable) {
		_table = p_dataTable;
		_list = Collections.synchronizedList(new ArrayList<DataRow>());
	}

	private List<DataRow> _list = null;

	private DataTable _table = null;

	/**
	 * 获取集合所属的数据表
	 */
	public DataTable getTable() {
		return _table;
	}

	/**
	 * 将 DataRow 对象添加到 DataRowCollection 的末尾
	 */
	public void add(DataRow p_row) {
		// Appending is insertion at the current size, so both add forms share one event path.
		add(_list.size(), p_row);
	}

	/**
	 * 将 DataRow 对象添加到 DataRowCollection 指定索引处
	 * @param p_index 要添加行的索引
	 */
	public void add(int p_index, DataRow p_row) {
		final DataRowChangeEventArgs args = new DataRowChangeEventArgs(p_row, DataRowAction.ADD);
		if (_table != null) {
			_table.onRowChanging(this, args);
		}
		// If the index is out of range this throws after the changing event has already fired, and
		// no changed event follows.
		_list.add(p_index, p_row);
		if (_table != null) {
			_table.onRowChanged(this, args);
		}
	}

	/**
	 * 清空集合
	 */
	public void clear() {
		// Empties the list without any row events.
		_list.clear();
	}

	/**
	 * 集合中是否存在 DataRow 对象
	 */
	public boolean contains(DataRow p_row) {
		return _list.contains(p_row);
	}

	/**
	 * 从 DataRowCollection 获取指定索引处的 DataRow
	 */
	public DataRow get(int p_index) {
		return _list.get(p_index);
	}

	public int indexOf(DataRow p_row) {
		return _list.indexOf(p_row);
	}

	public boolean isEmpty() {
		return _list.isEmpty();
	}

	public DataRow removeAt(int p_index) {
		// Reading the row first means a bad index throws before any event fires.
		final DataRowChangeEventArgs args = new DataRowChangeEventArgs(get(p_index), DataRowAction.DELETE);
		if (_table != null) {
			_table.onRowChanging(this, args);
		}
		final DataRow result = _list.remove(p_index);
		if (_table != null) {
			_table.onRowChanged(this, args);
		}
		return result;
	}

	/**
	 * 从集合中删除指定的 DataRow 对象
	 */
	public boolean remove(DataRow p_row) {
		final DataRowChangeEventArgs args = new DataRowChangeEventArgs(p_row, DataRowAction.DELETE);
		if (_table != null) {
			_table.onRowChanging(this, args);
		}
		final boolean result = _list.remove(p_row);
		// The changing event fires even for a row not in the list; the changed event fires only
		// when something was actually removed.
		if (result && _table != null) {
			_table.onRowChanged(this, args);
		}
		return result;
	}

	/**
	 * 获取 DataRowCollection 中的行数
	 */
	public int size() {
		return _list.size();
	}

	@Override
	public Iterator<DataRow> iterator() {
		return _list.iterator();
	}

	/**
	 * 将整个 DataRowCollection 复制到 DataRow 数组中
	 */
	public DataRow[] toArray() {
		return _list.toArray(new DataRow[0]);
	}

}
