/*
 * Logs any throwable, with its message, through one shared instance of the handler.
 */
package nari.mip.util.exception;

import nari.mip.util.log.LogManager;

/**
 * 异常处理：将异常写入日志。
 */
public final class ErrorHandler {
	private static final ErrorHandler singleton = new ErrorHandler();

	private ErrorHandler() {
	}

	public static ErrorHandler getInstance() {
		return singleton;
	}

	public void handle(Throwable p_throwable) {
		LogManager.e(p_throwable.getMessage(), p_throwable);
	}
}
