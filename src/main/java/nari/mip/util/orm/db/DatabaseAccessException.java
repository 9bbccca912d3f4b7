/*
 * Unchecked exception for database access failures; each constructor passes its message and cause
 * to the matching MobileRuntimeException constructor, and DatabaseOpenHelperManager throws it when
 * a named data package is missing or SQLite cannot open a helper.
 */
package nari.mip.util.orm.db;

import nari.mip.core.exception.MobileRuntimeException;

/**
 * 异常类型，数据库访问错误。
 */
public class DatabaseAccessException extends MobileRuntimeException {
    private static final long serialVersionUID = -3379778630904623840L;

    /**
     * 创建 DatabaseAccessException 类型的实例。
     */
    public DatabaseAccessException() {

    }

    /**
     * 创建 DatabaseAccessException 类型的实例。
     */
    public DatabaseAccessException(String p_message) {
        super(p_message);
    }

    /**
     * 创建 DatabaseAccessException 类型的实例。
     */
    public DatabaseAccessException(Throwable p_throwable) {
        super(p_throwable);
    }

    /**
     * 创建 DatabaseAccessException 类型的实例。
     */
    public DatabaseAccessException(String p_message, Throwable p_throwable) {
        super(p_message, p_throwable);
    }
}
