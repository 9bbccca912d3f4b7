package nari.mip.util.app;

import nari.mip.core.exception.MobileRuntimeException;

/**
 * ApplicationManager 类执行出现异常时会抛出此异常。
 * 
 *
 */
public class ApplicationRuntimeException extends MobileRuntimeException
{
	/**
	 * 序列化版本 id。
	 */
	private static final long serialVersionUID = -2495480327633599837L;

	/**
	 * 
	 * 
	 * 说明：
	 * 		构造函数，创建一个 ApplicationRuntimeException 实例。
	 *
	 */
	public ApplicationRuntimeException()
	{
		super();
	}
	
	/**
	 * 
	 * 
	 * 说明：
	 * 		构造函数，创建一个 ApplicationRuntimeException 实例。
	 *
	 * @param p_message 表示异常的扼要说明的消息。
	 */
	public ApplicationRuntimeException(String p_message)
	{
		// AppUrl, ApplicationManager and UserMenuManager all use this message-only form.
		super(p_message);
	}
	
	/**
	 * 
	 * 
	 * 说明：
	 * 		构造函数，创建一个 ApplicationRuntimeException 实例。
	 *
	 * @param p_throwable 内部异常。
	 */
	public ApplicationRuntimeException(Throwable p_throwable)
	{
		// Use the cause-taking forms when an underlying exception should be kept.
		super(p_throwable);
	}
	
	/**
	 * 
	 * 
	 * 说明：
	 * 		构造函数，创建一个 ApplicationRuntimeException 实例。
	 *
	 * @param p_message 表示异常的扼要说明的消息。
	 * @param p_throwable 内部异常。
	 */
	public ApplicationRuntimeException(String p_message, Throwable p_throwable)
	{
		super(p_message, p_throwable);
	}
}
