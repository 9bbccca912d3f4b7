package nari.mip.util.orm;

import android.content.Context;

import nari.mip.core.Platform;
import nari.mip.util.orm.db.DataAccessor;
import nari.mip.util.orm.db.IDataAccessor;

/**
 * 数据访问器创建类
 */
public class DataAccessorFactory {

	/**
	 * 创建指定上下文的以指定业务数据源为数据源的数据访问器
	 * @param p_context Android上下文
	 * @param p_dataSource 业务数据源
	 * @param p_isLog 是否记录
	 * @return 数据访问器
	 */
	public static IDataAccessor create(Context p_context, String p_dataSource, boolean p_isLog) {
		// Each call builds a new DataAccessor; nothing is cached here.
		return new DataAccessor(p_context, p_dataSource, p_isLog);
	}

	/**
	 * 创建移动应用系统默认上下文的以指定业务数据源为数据源的数据访问器
	 * @param p_dataSource 业务数据源
	 * @param p_isLog 是否记录
	 * @return 数据访问器
	 */
	public static IDataAccessor create(String p_dataSource, boolean p_isLog) {
		// Uses the platform's application context instead of one supplied by the caller.
		return new DataAccessor(Platform.getCurrent().getAppContext(), p_dataSource, p_isLog);
	}
	
	/**
	 * 创建默认的数据访问器
	 * @return 数据访问器
	 */
	public static IDataAccessor create() {
		return new DataAccessor();
	}

}
