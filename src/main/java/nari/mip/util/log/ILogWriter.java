package nari.mip.util.log;

/**
 * Level values are the android.util.Log constants. A writer drops any entry below its minimum
 * level.
 */
public interface ILogWriter {
	/**
	 * 获取最小日志记录等级。
	 * 
	 * @return 最小日志记录等级。
	 */
	int getMinLevel();

	/**
	 * 设置最小日志记录等级。
	 * 
	 * @param p_level
	 *            最小日志记录等级。
	 */
	void setMinLevel(int p_level);

	/**
	 * 追加日志。
	 * 
	 * @param p_level
	 *            日志等级。
	 * @param p_message
	 *            日志消息。
	 * @param p_throwable
	 *            异常信息。
	 */
	void append(int p_level, String p_message, Throwable p_throwable);
}
