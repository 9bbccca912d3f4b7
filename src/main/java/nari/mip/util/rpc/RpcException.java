/*
 * Exception type for failed remote calls; each of its three constructors passes its arguments
 * straight to BaseException: caller context, a cause, or a message.
 */
package nari.mip.util.rpc;

import nari.mip.util.exception.BaseException;

/**
 * @ClassName: RpcException
 * @Description: 远程调用异常类
 */
public final class RpcException extends BaseException {

	private static final long serialVersionUID = 5124905591367831159L;

	public RpcException(String p_className, String p_methodName, Object[] p_parameters) {
		super(p_className, p_methodName, p_parameters);
	}
	
	public RpcException(Throwable p_throwable) {
		super(p_throwable);
	}
	
	public RpcException(String p_message){
		super(p_message);
	}
}
