package nari.mip.util.biz;

import nari.mip.core.exception.MobileRuntimeException;

/**
 * 在执行业务数据操作时发生的异常。
 */
public class BusinessRuntimeException extends MobileRuntimeException {
    
    /**
     * This value is fixed so that serialized instances stay readable. Changing it breaks
     * deserializing ones written earlier.
     */
    private static final long serialVersionUID = -2495480327633599837L;

    /**
     * 构造函数。
     */
    public BusinessRuntimeException() {}

    /**
     * 构造函数。
     * @param message 描述该异常的消息。
     */
    public BusinessRuntimeException(final String message) {
        super(message);
    }

    /**
     * 构造函数。
     * @param cause 该异常的内部错误。
     */
    public BusinessRuntimeException(final Throwable cause) {
        super(cause);
    }

    /**
     * 构造函数。
     * @param message 描述该异常的消息。
     * @param cause 该异常的内部错误。
     */
    public BusinessRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
}
