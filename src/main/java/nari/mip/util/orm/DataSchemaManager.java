package nari.mip.util.orm;

import java.util.ArrayList;
import java.util.HashMap;

import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;

/**
 * 某个业务数据包的结构管理类
 */
class DataSchemaManager {

	public DataSchemaManager(DataAccessManager p_manager) {
		_manager = p_manager;
	}

	private DataAccessManager _manager = null;
	private HashMap<String, HashMap<String, String>> _columns = new HashMap<String, HashMap<String, String>>();
	private HashMap<String, String[]> _primaryKeys = new HashMap<String, String[]>();
	private String[] _tableNames = null;

	public HashMap<String, String> getColumns(String p_tableName) {
		if (StringUtil.isNullOrEmpty(p_tableName))
			return new HashMap<String, String>(0);

		// Upper-cased for the cache key, so "users" and "USERS" share one entry; a null or empty
		// name returns a new empty map that is not cached.
		p_tableName = p_tableName.toUpperCase();
		if (!_columns.containsKey(p_tableName)) {
			DataTable dt = _manager
					.executeQuery("PRAGMA TABLE_INFO(".concat(p_tableName)
							.concat(");"));
			HashMap<String, String> fields = new HashMap<String, String>(dt
					.getRows().size());
			for (DataRow row : dt.getRows()) {
				// Keys are column names as SQLite reports them, and values are the declared type
				// text.
				fields.put(row.getValue("NAME").toString(), row.getValue("TYPE")
						.toString());
			}
			_columns.put(p_tableName, fields);
		}

		return _columns.get(p_tableName);
	}

	public String[] getPrimaryKeys(String p_tableName) {
		if (StringUtil.isNullOrEmpty(p_tableName))
			return new String[0];

		p_tableName = p_tableName.toUpperCase();
		if (!_primaryKeys.containsKey(p_tableName)) {
			DataTable dt = _manager
					.executeQuery("PRAGMA TABLE_INFO(".concat(p_tableName)
							.concat(");"));
			ArrayList<String> result = new ArrayList<String>();
			for (DataRow row : dt.getRows()) {
				// PK is 0 for non-key columns and the 1-based position in the key otherwise;
				// results follow column order, not key order.
				if (Integer.parseInt(row.getValue("PK").toString()) > 0) {
					result.add(row.getValue("NAME").toString());
				}
			}
			_primaryKeys.put(p_tableName, result.toArray(new String[0]));
		}

		return _primaryKeys.get(p_tableName);
	}

	public String[] getTableNames() {
		if (_tableNames == null) {
			// Leaves out Android's android_metadata table, compared in lower case.
			DataTable dt = _manager.executeQuery(
					"SELECT TBL_NAME FROM SQLITE_MASTER WHERE TYPE=? AND LOWER(TBL_NAME)<>?", 
					"table", "android_metadata");
			ArrayList<String> result = new ArrayList<String>(dt.getRows().size());
			for (DataRow row : dt.getRows()) {
				result.add(row.getValue(0).toString());
			}
			_tableNames = result.toArray(new String[0]);
		}

		return _tableNames;
	}
	
	public void Clear(){
		_tableNames = null;
		_primaryKeys.clear();
		_columns.clear();
	}
}
