/*
 * Operations that can be applied to a data package, each paired with a fixed integer code from 0
 * to 6, which valueOf maps back to a constant.
 */
package nari.mip.util.biz;

public enum BDPackageOperationType
{
	/**
	 * 无效值。
	 */
	NONE(0),
	/**
	 * 取消检测。
	 */
	CANCEL(1),
	/**
	 * 删除检测数据包。
	 */
	DELETE(2),
	/**
	 * 执行检测。
	 */
	EXECUTE(3),
	/**
	 * 复用检测数据包。
	 */
	REUSE(4),
	/**
	 * 提交（上传）检测成果。
	 */
	UPLOAD(5),
	/**
	 * 查看检测数据包。
	 */
	VIEW(6);
	
	private BDPackageOperationType(int p_value) { _value = p_value; }
	
	private int _value = 0;
	/**
	 * 获取该操作类型的整数值。
	 */
	public int value() { return _value; }
	
	
	/**
	 * 获取与指定的值等价的操作类型。
	 */
	public static BDPackageOperationType valueOf(int p_value)
	{
		// Checks each code in turn; 0 and any unknown number fall through to NONE, e.g. 3 gives
		// EXECUTE and 9 gives NONE.
		if (p_value == BDPackageOperationType.CANCEL.value()) return BDPackageOperationType.CANCEL;
		if (p_value == BDPackageOperationType.DELETE.value()) return BDPackageOperationType.DELETE;
		if (p_value == BDPackageOperationType.EXECUTE.value()) return BDPackageOperationType.EXECUTE;
		if (p_value == BDPackageOperationType.REUSE.value()) return BDPackageOperationType.REUSE;
		if (p_value == BDPackageOperationType.UPLOAD.value()) return BDPackageOperationType.UPLOAD;
		if (p_value == BDPackageOperationType.VIEW.value()) return BDPackageOperationType.VIEW;
		return BDPackageOperationType.NONE;
	}
}
