package nari.mip.util.orm.model;

import nari.mip.core.event.EventArgs;

/**
 * 提供对 DataRow 更改事件参数的访问
 */
public class DataRowChangeEventArgs extends EventArgs {

	/**
	 * 初始化 DataRowChangeEventArgs 类的新实例
	 * @param p_row 正在更改的 DataRow
	 * @param p_action DataRowAction 的某个值
	 */
	public DataRowChangeEventArgs(DataRow p_row, DataRowAction p_action) {
		// A null p_action is stored as given; the NONE default is always overwritten here.
		_row = p_row;
		_action = p_action;
	}

	private DataRow _row = null;

	/**
	 * 获取受事件影响的 DataRow
	 */
	public DataRow getRow() {
		return _row;
	}

	private DataRowAction _action = DataRowAction.NONE;

	/**
	 * 获取在 DataRow 上发生的操作
	 */
	public DataRowAction getAction() {
		return _action;
	}

}
