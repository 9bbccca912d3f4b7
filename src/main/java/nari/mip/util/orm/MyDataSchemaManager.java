package nari.mip.util.orm;

import java.util.ArrayList;
import java.util.HashMap;

import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;

/**
 * 数据库的拓扑信息相关辅助方法工具类。该类用于统一管理并维护与数据库拓扑相关的信息，为用户提访问各种所需拓扑信息的功能。
 */
class MyDataSchemaManager
{
	/**
     * 实例化方法，供内部使用的默认的实例化方法。
     * @param p_manager 用于查询拓扑信息的数据访问管理器。
	 */
	public MyDataSchemaManager(MyDataAccessManager p_manager)
	{
		_manager = p_manager;
	}

	/// 用于管理有关数据库拓扑信息的数据访问管理器对象。
	private MyDataAccessManager _manager = null;
	/// 缓存表格所对应的列表的拓扑信息。
	private HashMap<String, HashMap<String, String>> _columns = new HashMap<String, HashMap<String, String>>();
	/// 缓存表格对应的主键的拓扑信息。
	private HashMap<String, String[]> _primaryKeys = new HashMap<String, String[]>();
	/// 缓存当前数据源包含的表格名称的拓扑信息。
	private String[] _tableNames = null;

	/**
     * 根据提供的表名，获取该表包含的列以及其数据库类型。
     * @param p_tableName 指定需要获取列信息的表名。
     * @return 返回获取的列的列名为Key，列的数据库类型为Value的HashMap实例。
	 */
	public HashMap<String, String> getColumns(String p_tableName)
	{
		// A blank name gets a new empty map that is not cached.
		if (StringUtil.isNullOrEmpty(p_tableName))
			return new HashMap<String, String>(0);
		// Keys are uppercased, so "user" and "USER" share one cache entry.
		p_tableName = p_tableName.toUpperCase();

		// 给相应表名称的缓存信息。
		if (!_columns.containsKey(p_tableName))
		{
			// 从数据库查询相应的拓扑信息。
			DataTable dt = _manager
					.executeQuery(String.format("PRAGMA TABLE_INFO(%1$s);",
							p_tableName));

			// 将查询到的拓扑信息填充到变量中缓存起来。
			HashMap<String, String> fields = new HashMap<String, String>(
					dt.getRows().size());
			for (DataRow dr : dt.getRows())
			{
				// For a table declared (id INTEGER, name TEXT) this yields {id=INTEGER,
				// name=TEXT}, using the declared type text.
				fields.put(dr.getValue("NAME").toString(), dr.getValue("TYPE")
						.toString());
			}
			// Later calls return this same map object, so changes a caller makes to it stay in the
			// cache until Clear.
			_columns.put(p_tableName, fields);
		}

		// 返回缓存的拓扑信息。
		return _columns.get(p_tableName);
	}

	/**
     * 根据提供的表名，获取该表的主键的列名。
     * @param p_tableName 指定需要获取列信息的表名。
     * @return 返回获取的列的列名字符串组。
	 */
	public String[] getPrimaryKeys(String p_tableName)
	{
		if (StringUtil.isNullOrEmpty(p_tableName))
			return new String[0];
		p_tableName = p_tableName.toUpperCase();

		// 给相应表名称的缓存信息。
		if (!_primaryKeys.containsKey(p_tableName))
		{
			// 从数据库查询相应的拓扑信息。
			DataTable dt = _manager
					.executeQuery(String.format("PRAGMA TABLE_INFO(%1$s);",
							p_tableName));

			// 将查询到的拓扑信息填充到变量中缓存起来。
			ArrayList<String> result = new ArrayList<String>();
			// Rows come in column declaration order, so PRIMARY KEY(b, a) on a table declared (a,
			// b) gives {a, b}.
			for (DataRow dr : dt.getRows())
			{
				// PK 列为主键中的序号（从 1 开始），非主键列为 0。
				if (Integer.parseInt(dr.getValue("PK").toString()) > 0)
				{
					result.add(dr.getValue("NAME").toString());
				}
			}
			// A table with no declared primary key caches an empty array.
			_primaryKeys.put(p_tableName, result.toArray(new String[0]));
		}

		// 返回缓存的拓扑信息。
		return _primaryKeys.get(p_tableName);
	}

	/**
     * 从当前数据源中加载包含的表对象的名称列表。
     * @return 包含的表对象的名称列表。
	 */
	public String[] getTableNames()
	{
		// Null means not loaded yet; an empty array from a database without tables stays cached.
		if (_tableNames == null)
		{
			// 从数据库查询相应的拓扑信息。
			DataTable dt = _manager
					.executeQuery(
							"SELECT TBL_NAME FROM SQLITE_MASTER WHERE TYPE=? AND LOWER(TBL_NAME)<>?",
							"table", "android_metadata");

			// 将查询到的拓扑信息填充到变量中缓存起来。
			ArrayList<String> result = new ArrayList<String>(dt.getRows()
					.size());
			for (DataRow dr : dt.getRows())
			{
				result.add(dr.getValue(0).toString());
			}
			_tableNames = result.toArray(new String[0]);
		}
		return _tableNames;
	}

	/**
     * 清空当前所有缓存的拓扑信息。
	 */
	public void Clear()
	{
		// Each cache is rebuilt lazily on its next request.
		_tableNames = null;
		_primaryKeys.clear();
		_columns.clear();
	}
}
