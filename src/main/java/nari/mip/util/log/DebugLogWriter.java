/*
 * Writes log entries to the Android system log, tagged with the application's package name, once
 * they reach the minimum level held in the writer.
 */
package nari.mip.util.log;

import android.util.Log;

import nari.mip.core.Platform;

public class DebugLogWriter implements ILogWriter {

	@Override
	public void append(int p_level, String p_message, Throwable p_throwable) {
		if (p_level < _minLevel){
			return;
		}
		
		String tag = Platform.getCurrent().getAppContext().getPackageName();
		
		// Levels other than debug, info, warn and error pass the threshold check but are written
		// nowhere.
		switch (p_level) {
		case Log.DEBUG: Log.d(tag, p_message, p_throwable); break;
		case Log.INFO: Log.i(tag, p_message, p_throwable); break;
		case Log.WARN: Log.w(tag, p_message, p_throwable); break;
		case Log.ERROR: Log.e(tag, p_message, p_throwable); break;
		}
	}

	private int _minLevel = 0;

	/**
	 * 获取最小日志记录等级。
	 * 
	 * @return 最小日志记录等级。
	 */
	@Override
	public int getMinLevel() {
		return _minLevel;
	}

	/**
	 * 设置最小日志记录等级。
	 * 
	 * @param p_level
	 *            最小日志记录等级。
	 */
	@Override
	public void setMinLevel(int p_level) {
		_minLevel = p_level;
	}
}
