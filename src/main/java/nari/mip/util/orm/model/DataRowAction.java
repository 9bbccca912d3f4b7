package nari.mip.util.orm.model;

/**
 * 指定 DataRow 的状态
 */
public enum DataRowAction {

	/**
	 * 行未发生改变
	 */
	NONE,

	/**
	 * 添加了行
	 */
	ADD,

	/**
	 * 删除了行
	 */
	DELETE,

	/**
	 * 更改了字段的任何值
	 */
	CHANGE;

}
