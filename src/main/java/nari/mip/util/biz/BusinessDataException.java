package nari.mip.util.biz;

import nari.mip.core.exception.MobileRuntimeException;

/**
 *  业务数据异常
 */
public class BusinessDataException extends MobileRuntimeException {
	
	/**
	 * 版本序列号
	 */
	private static final long serialVersionUID = -3091185150601967164L;
	/**
	 * 默认构造方法
	 */
	public BusinessDataException() {
		super();
	}
	/**
	 * 初始化异常对象的新的实例
	 * @param p_message 异常的详细描述
	 */
	public BusinessDataException(String p_message) {
		super(p_message);
	}
	/**
	 * 初始化异常对象的新的实例
	 * @param p_throwable 导致当前异常的异常对象
	 */
	public BusinessDataException(Throwable p_throwable) {
		super(p_throwable);
	}
	/**
	 * 初始化异常对象的新的实例
	 * @param p_message 异常的详细描述
	 * @param p_throwable 导致当前异常的异常对象
	 */
	public BusinessDataException(String p_message, Throwable p_throwable) {
		// Use this form when rethrowing a lower-level failure, so the message adds context and the
		// original cause stays attached.
		super(p_message, p_throwable);
	}
}
