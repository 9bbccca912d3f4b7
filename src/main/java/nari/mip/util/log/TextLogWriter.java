/*
 * Appends log entries to a text file in the current app's log directory. The file is opened lazily
 * by the first append that passes the level check, named after the time it was opened, and kept
 * open until dispose; an append after dispose opens a fresh file. Each entry is a line with a
 * timestamp and a level label, then the message and the throwable's stack trace when present, then
 * blank lines, and is flushed at once.
 */
package nari.mip.util.log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

import android.util.Log;

import nari.mip.core.IDisposable;
import nari.mip.core.Platform;
import nari.mip.core.util.ExceptionUtil;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;

public class TextLogWriter implements ILogWriter, IDisposable {

	/**
	 * Synchronized so entries from several threads don't interleave and the shared
	 * SimpleDateFormat instances are never used concurrently from here.
	 */
	@Override
	public synchronized void append(int p_level, String p_message, Throwable p_throwable) {
		if (p_level < getMinLevel()) {
			return;
		}
		_initialize();

		String message = dateFormat.format(new Date()) + " - ";
		switch (p_level) {
		case Log.DEBUG:
			message += "调试: ";
			break;
		case Log.INFO:
			message += "普通: ";
			break;
		case Log.WARN:
			message += "警告: ";
			break;
		case Log.ERROR:
			message += "错误: ";
			break;
		default:
			message += "未知: ";
			break;
		}
		if (StringUtil.notNullOrEmpty(p_message)) {
			message += "\r\n" + p_message;
		}
		String stackTraceMessage = ExceptionUtil.getStackTraceString(p_throwable);
		if (StringUtil.notNullOrEmpty(stackTraceMessage)) {
			message += "\r\n" + stackTraceMessage;
		}
		_printWriter.println(message);
		_printWriter.println("\r\n\r\n");
		_printWriter.flush();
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

	private PrintWriter _printWriter = null;

	private FileOutputStream _outputStream = null;

	private final Format fileNameDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

	private final Format dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void dispose() {
		if (_printWriter != null) {
			_printWriter.close();
			try {
				_outputStream.close();
			} catch (IOException e) {

			}
			_printWriter = null;
			_outputStream = null;
		}
	}

	private void _initialize() {
		// A file is created only while no stream is held; if creating it fails the error is
		// swallowed, so the next append tries again.
		if (_outputStream == null) {
			String filePath = PathUtil.combine(Platform.getCurrent().getEnvironment().getCurrentAppLogDirectory(),
					fileNameDateFormat.format(new Date()) + ".log");
			try {
				_outputStream = new FileOutputStream(FileUtil.createFile(filePath));
			} catch (Exception e) {

			}
		}
		if ((_outputStream != null) && (_printWriter == null)) {
			_printWriter = new PrintWriter(_outputStream);
		}
	}
}
