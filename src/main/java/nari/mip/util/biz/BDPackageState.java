/*
 * Processing states of a data package, from download through upload or cancellation, each with a
 * fixed integer code that BDPackage stores under its "state" key and reads back through valueOf.
 */
package nari.mip.util.biz;

public enum BDPackageState
{
	/**
	 * 无效值。
	 */
	NONE(0),
	/**
	 * 未下载。
	 */
	UNDOWNLOADED(1),
	/**
	 * 正在下载。
	 */
	DOWNLOADING(2),
	/**
	 * 已下载。
	 */
	DOWNLOADED(3),
	/**
	 * 正在处理。
	 */
	HANDLING(4),
	/**
	 * 已处理。
	 */
	HANDLED(5),
	/**
	 * 已上传。
	 */
	UPLOADED(6),
	/**
	 * 已取消。
	 */
	CANCELED(7);
	
	private BDPackageState(int p_value) { _value = p_value; }
	
	private int _value = 0;
	/**
	 * 获取该状态的整数值。
	 */
	public int value() { return _value; }
	
	
	/**
	 * 获取与指定的值等价的状态。
	 */
	public static BDPackageState valueOf(int p_value)
	{
		// Tries codes 1 to 7 in turn; 0, negative numbers and anything above 7 map to NONE, e.g. 4
		// gives HANDLING and 8 gives NONE.
		if (p_value == BDPackageState.UNDOWNLOADED.value()) return BDPackageState.UNDOWNLOADED;
		if (p_value == BDPackageState.DOWNLOADING.value()) return BDPackageState.DOWNLOADING;
		if (p_value == BDPackageState.DOWNLOADED.value()) return BDPackageState.DOWNLOADED;
		if (p_value == BDPackageState.HANDLING.value()) return BDPackageState.HANDLING;
		if (p_value == BDPackageState.HANDLED.value()) return BDPackageState.HANDLED;
		if (p_value == BDPackageState.UPLOADED.value()) return BDPackageState.UPLOADED;
		if (p_value == BDPackageState.CANCELED.value()) return BDPackageState.CANCELED;
		return BDPackageState.NONE;
	}
}
