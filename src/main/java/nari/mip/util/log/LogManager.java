package nari.mip.util.log;

import java.util.ArrayList;

import android.util.Log;

import nari.mip.core.IDisposable;
import nari.mip.core.Platform;

/**
 * Static facade that passes each entry to every registered writer.
 */
public class LogManager {
	
	private static ArrayList<ILogWriter> _writers = new ArrayList<ILogWriter>(2);
	
	static {
		// The file writer is always registered. This block runs on first use of the class, so
		// Platform must already be current by then.
		_writers.add(new TextLogWriter());
		if (Platform.getCurrent().getEnvironment().isDebug()) {
			_writers.add(new DebugLogWriter());
		}
	}

	/**
	 * 添加普通日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void i(String p_message) {
		i(p_message, null);
	}

	/**
	 * 添加普通日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void i(String p_message, Throwable p_throwable) {
		_append(Log.INFO, p_message, p_throwable);
	}

	/**
	 * 添加警告日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void w(String p_message) {
		w(p_message, null);
	}

	/**
	 * 添加警告日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void w(String p_message, Throwable p_throwable) {
		_append(Log.WARN, p_message, p_throwable);
	}

	/**
	 * 添加调试日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void d(String p_message) {
		d(p_message, null);
	}

	/**
	 * 添加调试日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void d(String p_message, Throwable p_throwable) {
		_append(Log.DEBUG, p_message, p_throwable);
	}

	/**
	 * 添加错误日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void e(String p_message) {
		e(p_message, null);
	}

	/**
	 * 添加错误日志。
	 * 
	 * @param p_message
	 *            日志消息。
	 */
	public static void e(String p_message, Throwable p_throwable) {
		_append(Log.ERROR, p_message, p_throwable);
	}

	/**
	 * 释放资源。
	 */
	public static void dispose() {
		// Writers stay in the list after dispose. A later append makes TextLogWriter open a new
		// file.
		for (ILogWriter writer : _writers) {
			try {
				if (writer instanceof IDisposable) {
					((IDisposable)writer).dispose();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 添加日志。
	 * 
	 * @param p_level
	 *            日志等级。
	 * @param p_message
	 *            日志消息。
	 * @param p_throwable
	 *            异常信息。
	 */
	private static void _append(int p_level, String p_message, Throwable p_throwable) {
		// A writer that throws is skipped, so one broken sink never stops the other writers or the
		// caller.
		for (ILogWriter writer : _writers) {
			try {
				writer.append(p_level, p_message, p_throwable);
			} catch (Exception e) {

			}
		}
	}
}
