package nari.mip.util.net;

/**
 * The int values are what the STATE column of MS_DOWNLOAD_INFO stores, so they must stay stable.
 */
public enum DownloadState {
	/**
	 * 排队。
	 */
	QUEUED(0),
	/**
	 * 下载中。
	 */
	DOWLOADING(1),
	/**
	 * 暂停。
	 */
	PAUSED(2),
	/**
	 * 下载完成。
	 */
	DOWLOADED(3),
	/**
	 * 下载失败。
	 */
	FAILED(4);

	/**
	 * @param p_value
	 *            值。
	 */
	private DownloadState(int p_value) {
		_value = p_value;
	}

	/**
	 * 值。
	 */
	private int _value = 0;

	/**
	 * 获取枚举值。
	 * 
	 * @return 枚举值。
	 */
	public int value() {
		return _value;
	}

	/**
	 * 返回与指定值相对应的枚举值。
	 * 
	 * @param p_value
	 *            值。
	 * @return 枚举值。
	 */
	public static DownloadState valueOf(int p_value) {
		// Any value that matches no state, including 0, maps to QUEUED.
		if (p_value == DOWLOADING.value())
			return DOWLOADING;
		else if (p_value == PAUSED.value())
			return PAUSED;
		else if (p_value == DOWLOADED.value())
			return DOWLOADED;
		else if (p_value == FAILED.value())
			return FAILED;
		else
			return QUEUED;
	}
}
