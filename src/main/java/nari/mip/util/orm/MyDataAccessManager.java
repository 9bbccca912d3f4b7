/*
 * Wraps one read-write SQLite connection to a default data file and offers statement execution,
 * query loading into DataTable objects, transaction control and schema lookups. getSingleton opens
 * the connection lazily, creating the file first if it is absent. dispose closes the connection
 * and clears the shared instance, so the next getSingleton call opens a fresh one. Schema
 * questions are passed to a MyDataSchemaManager, which queries back through executeQuery on this
 * same connection and keeps its own cache. executeNonQuery resets that cache after statements
 * containing ALTER or DROP.
 */
package nari.mip.util.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import nari.mip.core.IDisposable;
import nari.mip.core.IPlatformEnvironment;
import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.DataAccessException;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.orm.model.DataTableConverter;

public final class MyDataAccessManager implements IDisposable
{
	/**
	 * 私有的、供内部使用的实例化方法。
	 * @param p_database 已打开的数据库链接对象。
	 */
	private MyDataAccessManager(SQLiteDatabase p_database)
	{
		_database = p_database;
		_dataSchemaManager = new MyDataSchemaManager(this);
	}

	/// 数据访问相关功能管理器所使用的已打开的底层数据库链接对象。
	private SQLiteDatabase _database = null;
	/// 用于管理有关数据库拓扑信息的管理器对象。
	private MyDataSchemaManager _dataSchemaManager = null;

	/**
	 * Volatile so that the unlocked first check in getSingleton sees a fully constructed instance
	 * published by another thread.
	 */
	private static volatile MyDataAccessManager singleton;

	public static MyDataAccessManager getSingleton()
	{
		if (singleton == null)
		{
			synchronized (MyDataAccessManager.class)
			{
				// Second check under the lock: two threads that both passed the first check would
				// otherwise each open the database.
				if (singleton == null)
				{
					singleton = getInstance(_getDefaultDatabasePath());
				}
			}
		}
		return singleton;
	}

	/**
     * 根据实际情况，创建一个用于指定数据库的新实例。
     * @param p_dataSource 指定包含数据库的文件的完整路径及文件名！
     * @return 数据库访问管理器实例。
	 */
	private static MyDataAccessManager getInstance(String p_dataSource)
	{
		// 确保创建数据库链接所需的参数有效。
		if (StringUtil.isNullOrEmpty(p_dataSource))
			throw new NullPointerException("指定的数据源不能为 null 或空字符串。");

		// 确保文件存在。
		String path = p_dataSource;
		// OPEN_READWRITE without the create flag fails on a missing file, so an empty file is made
		// first and SQLite then treats it as a new, empty database.
		if (!FileUtil.exists(path))
			FileUtil.createFile(path);

		Log.v("MipMsg", path);

		// 创建新的已打开的数据库链接。
		try
		{
			SQLiteDatabase database = SQLiteDatabase.openDatabase(
					path,
					null,
					SQLiteDatabase.OPEN_READWRITE);
			return new MyDataAccessManager(database);
		}
		catch (SQLiteException ex)
		{
			// Open failures, such as a corrupt or unreadable file, surface as DataAccessException
			// rather than SQLiteException.
			throw new DataAccessException(ex);
		}
	}

	/**
	 * 加载特定查询过滤条件下，指定的业务属性的所有可能取值的列表。
	 * @param p_tableName 指定要查询的表名。
	 * @param p_columnName 指定要查询业务值的列名。
	 * @return 返回符合条件的业务值的数组。
	 */
	public String[] getColumnValues(String p_tableName, String p_columnName)
	{
		// 确保参数有值。
		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new NullPointerException(
					"指定的业务数据的列名不能为 null 或空字符串。");

		// 构造 SQL 语句。
		String sql = String.format("SELECT DISTINCT %1$s FROM %2$s",
				p_columnName, p_tableName);

		// 从数据库中查询相应的业务数据列表。
		DataTable dt = null;
		// Any failure, including the DataAccessException thrown by executeQuery, is wrapped again
		// with the table and column names added to the message.
		try
		{
			dt = this.executeQuery(sql);
		}
		catch (Exception ex)
		{
			throw new DataAccessException(String.format(
					"从表“%1$s”中加载列名为“%2$s”的业务数据时，引发错误异常: %3$s",
					p_tableName, p_columnName, ex.getMessage()), ex);
		}

		// 重组查询结果以用于返回。
		ArrayList<String> list = new ArrayList<String>();
		if (dt != null && dt.getRows().size() != 0)
		{
			for (DataRow dr : dt.getRows())
			{
				// Only column 0, the single DISTINCT column, is read; for example rows 'A' and 'B'
				// give {"A", "B"}, and an empty result gives an empty array.
				list.add(dr.getValue(0).toString());
			}
		}
		return list.toArray(new String[0]);
	}

	/**
     * 根据具体情况，执行注入式更新数据库。
     * @param p_command SQL语句。
     * @param p_params 应用于SQL语句的参数。
     * @throws DataAccessException 管理器尚未打开数据链接时，不能执行SQL语句。<br/>
     * 执行SQL语句有错误产生时。
	 */
	public void executeNonQuery(String p_command, Object... p_params)
	{
		// 空指令不执行。
		if (StringUtil.isNullOrEmpty(p_command))
			return;
		// 禁止执行查询语句。
		if (p_command.trim().toUpperCase().startsWith("SELECT"))
			throw new DataAccessException("无法执行包含 SELECT 命令的 SQL 语句。");

		// 执行命令。
		try
		{
			// Arguments are bound to ? placeholders in order; SQLiteDatabase throws
			// IllegalStateException when the connection is closed, which the next catch reports as
			// an unopened database.
			_database.execSQL(p_command, p_params);
		}
		catch (IllegalStateException ex)
		{
			throw new DataAccessException("无法执行指定的 SQL 语句，数据库未打开。");
		} 
		catch (Exception ex)
		{
			throw new DataAccessException(String.format("无法执行指定的 SQL 语句，请参考: %1$s",
					ex.getMessage()), ex);
		}

		// 重置相应的拓扑信息缓存。
		p_command = p_command.toUpperCase();
		// This matches the substring anywhere in the uppercased text, so an INSERT whose value
		// contains 'drop' also clears the caches; the only cost is that they are queried again.
		if (p_command.contains("ALTER") || p_command.contains("DROP"))
			_dataSchemaManager.Clear();
	}

	/**
     * 根据具体情况，装载指定的查询结果。
	 * @param p_command SQL语句。
     * @param p_params 应用于SQL语句的参数。
	 * @return 返回查询结果集表格对象。
	 */
	public DataTable executeQuery(String p_command, String... p_params)
	{
		try
		{
			DataTable result = new DataTable();
			// Parameters are bound as strings to the ? placeholders.
			Cursor cursor = _database.rawQuery(p_command, p_params);
			try
			{
				DataTableConverter.fill(cursor, result);
			}
			finally
			{
				// Closing in finally releases the cursor even when fill throws.
				cursor.close();
			}
			return result;
		} 
		catch (IllegalStateException ex)
		{
			throw new DataAccessException("数据库未打开。");
		}
		catch (Exception ex)
		{
			throw new DataAccessException(ex);
		}
	}

	/**
     * 根据具体情况，获取指定表包含的列以及其数据类型。
	 * @param p_tableName 指定需要查询的表名。
	 * @return 返回以列名为Key、数据类型为Value的HashMap实例。
	 */
	public HashMap<String, String> getColumns(String p_tableName)
	{
		return _dataSchemaManager.getColumns(p_tableName);
	}

	/**
     * 根据具体情况，获取指定表的主键的列名。
	 * @param p_tableName 指定需要查询的表名。
	 * @return 返回主键列名的字符串数组。
	 */
	public String[] getPrimaryKeys(String p_tableName)
	{
		return _dataSchemaManager.getPrimaryKeys(p_tableName);
	}

	/**
     * 根据具体情况，获取指定数据源包含的表名称。
	 * @return 返回表名称的字符串数组。
	 */
	public String[] getTableNames()
	{
		return _dataSchemaManager.getTableNames();
	}

	/**
     * 基于当前实例，开始事务。
	 */
	public void beginTransaction()
	{
		// As with SQLiteDatabase, each begin must be paired with endTransaction, and changes are
		// committed only if setTransactionSuccessful was called before the end.
		_database.beginTransaction();
	}

	/**
     * 基于当前实例，开始事务。
     * @param p_listener 指定提供管理事务的接口实例。
	 */
	public void beginTransaction(SQLiteTransactionListener p_listener)
	{
		// The listener is notified when the transaction begins, commits or rolls back.
		_database.beginTransactionWithListener(p_listener);
	}

	/**
     * 确认成功完成当前事务。
     * @throws DataAccessException 未开始事务时，不能确认完成事务。
	 */
	public void setTransactionSuccessful()
	{
		try
		{
			_database.setTransactionSuccessful();
		}
		catch (IllegalStateException ex)
		{
			// Thrown when no transaction is active or success was already marked.
			throw new DataAccessException(ex);
		}
	}

	/**
     * 结束当前事务。
	 */
	public void endTransaction()
	{
		_database.endTransaction();
	}

	/**
     * 获取值，该值指示当前实例的数据库链接是否开始事务。
     * @return 如果开始了事务则返回 true。
	 */
	public boolean inTransaction()
	{
		return _database.inTransaction();
	}

	/**
     * 获取值，该值指示当前实例的数据库链接是否以只读方式打开的。
     * @return 如果以只读方式打开数据库链接则返回 true。
	 */
	public boolean isReadOnly()
	{
		return _database.isReadOnly();
	}

	/**
     * 获取值，该值指示当前实例的数据库链接是否已打开的。
     * @return 如果已打开数据库链接则返回 true。
	 */
	public boolean isOpened()
	{
		return _database.isOpen();
	}

	/*
	 * (non-Javadoc)
	 * @see nari.mip.core.IDisposable#dispose()
	 */
	@Override
	public void dispose()
	{
		// Uses the same class lock as the creation step in getSingleton.
		synchronized (MyDataAccessManager.class)
		{
			if (singleton != null)
			{
				try
				{
					// Close errors are only printed, so the references below are still cleared.
					_database.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				_database = null;
				_dataSchemaManager = null;
				// With the shared field null, the next getSingleton call opens a new connection to
				// the same path.
				singleton = null;
			}
		}
	}

	/**
	 * Computed once; it is only reached from inside the getSingleton lock.
	 */
	private static String _defaultDatabasePath = null;
	private static String _getDefaultDatabasePath()
	{
		// The database file is data.db3 in the platform's DATA user directory.
		if (_defaultDatabasePath == null)
			_defaultDatabasePath = PathUtil.combine(
					Platform.getCurrent().getEnvironment().getDefaultUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA),
					"data.db3");
		return _defaultDatabasePath;
	}
}
