/*
 * Keeps one shared SQLite connection per resolved database file path in a static map, hands it out
 * through getInstance, and wraps it with SQL execution, transaction calls and schema lookups
 * cached in a DataSchemaManager. init must run before getDefault: it creates the default database
 * file and its package tables, and getDefault throws until then. Non-query statements containing
 * ALTER or DROP clear the schema cache so later lookups re-read it. The static remoteExecuteQuery
 * path instead posts AES-encrypted SQL with the login token to a remote service and turns the JSON
 * reply into a DataTable.
 */
package nari.mip.util.orm;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteTransactionListener;
import android.util.Log;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nari.mip.core.IDisposable;
import nari.mip.core.IPlatformEnvironment;
import nari.mip.core.Platform;
import nari.mip.core.exception.MobileRuntimeException;
import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestResult;
import nari.mip.core.util.EncryptionUtil;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.core.util.ZipUtil;
import nari.mip.util.orm.model.DataAccessException;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.orm.model.DataTableConverter;
import nari.mip.util.rpc.MobileService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class DataAccessManager implements IDisposable
{
	/**
	 * Private, so instances come only from getInstance, which caches each one by file path; the
	 * schema manager built here runs its queries through this instance.
	 */
	private DataAccessManager(SQLiteDatabase p_database)
	{
		_database = p_database;
		_dataSchemaManager = new DataSchemaManager(this);
	}

	/**
	 * Set to null by dispose, after which this instance can no longer reach a database.
	 */
	private SQLiteDatabase _database = null;
	private DataSchemaManager _dataSchemaManager = null;

	/**
	 * Keyed by the resolved file path, not the raw data source id, so an id and its full path
	 * reach the same instance; getInstance reads and writes it under the class lock.
	 */
	private static HashMap<String, DataAccessManager> _dataAccessManagers = new HashMap<String, DataAccessManager>();

	public static DataAccessManager getDefault()
	{
		// Throws until init has run once in this process.
		if (!_isInitialized)
		{
			throw new MobileRuntimeException("业务数据库尚未初始化！");
		}
		return DataAccessManager.getInstance(getDefaultDatabasePath());
	}

	private static boolean _isInitialized = false;
	
	public static void init()
	{
		// Later calls return at once, so repeated init calls do nothing.
		if(_isInitialized)
			return;
		_isInitialized = true;
		
		String dbPath = getDefaultDatabasePath();
		// The file is created first because getInstance opens with OPEN_READWRITE only, and
		// Android does not create a missing file under that flag.
		FileUtil.createFile(dbPath);
		// Each statement is CREATE TABLE IF NOT EXISTS, so running it against an existing database
		// leaves tables that already exist untouched.
		for (int i = 0; i < bdPackageSql.length; i++)
		{
			String sql = bdPackageSql[i];
			DataAccessManager.getInstance(dbPath).executeNonQuery(sql);
		}
	}

	/**
	 * Resolves p_dataSource to a file path, then returns the cached manager for it or opens the
	 * database and caches a new one. A value without a file separator is a package id: for "demo"
	 * it tries <current user DATA dir>/demo/data.db3, then <users dir>/demo/data.db3, and throws
	 * if neither exists. A value with a separator is used as a path as it stands.
	 */
	public static synchronized DataAccessManager getInstance(String p_dataSource)
	{
		if (StringUtil.isNullOrEmpty(p_dataSource))
			throw new NullPointerException("指定的数据源不能为 null 或空字符串。");

		String path = p_dataSource;
		if (!p_dataSource.contains(File.separator))
		{
			// 先在系统数据目录（如果有已登录用户，为当前用户目录）中查找标识为p_dataSource的业务数据包
			path = PathUtil.combine(
					Platform.getCurrent().getEnvironment()
							.getCurrentUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA), p_dataSource, "data.db3");
			if (!FileUtil.exists(path))
			{
				// 在系统用户目录中查找标识为p_dataSource的业务数据包
				path = PathUtil.combine(Platform.getCurrent().getEnvironment().getUsersDirectory(),
						p_dataSource, "data.db3");
				if (!FileUtil.exists(path))
					throw new DataAccessException("未查找到标识为“" + p_dataSource + "”的业务数据包。");
			}
		}

		if (!DataAccessManager._dataAccessManagers.containsKey(path))
		{
			// Only the default database is created on demand; any other missing path is an error.
			if (!FileUtil.exists(path))
			{
				if (StringUtil.isEqual(path, getDefaultDatabasePath(), true))
				{
					// 如果是默认的业务数据库，未找到则创建
					FileUtil.createFile(path);
				}
				else
					throw new DataAccessException("指定的数据源“" + p_dataSource + "”不存在。");
			}
			try
			{
				// Each path is opened once; later calls reuse the cached connection.
				SQLiteDatabase database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);

				DataAccessManager._dataAccessManagers.put(path, new DataAccessManager(database));
			}
			catch (SQLiteException ex)
			{
				throw new DataAccessException(ex);
			}
		}

		return DataAccessManager._dataAccessManagers.get(path);
	}

	/**
	 * Places both names into the SQL text as given, unquoted, and returns each distinct value's
	 * toString in row order, or an empty array when there are no rows.
	 */
	public String[] getColumnValues(String p_tableName, String p_columnName)
	{
		if (StringUtil.isNullOrEmpty(p_columnName))
			throw new NullPointerException("指定的业务数据的列名不能为 null 或空字符串。");

		String command = "SELECT DISTINCT " + p_columnName + " FROM " + p_tableName;
		DataTable dt = null;
		try
		{
			dt = this.executeQuery(command);
		}
		catch (Exception e)
		{
			throw new DataAccessException("从表“" + p_tableName + "”中加载列名为“" + p_columnName
                    + "”的业务数据时，引发错误异常: " + e.getMessage(), e);
		}

		ArrayList<String> result = new ArrayList<String>();
		if (dt != null && dt.getRows().size() != 0)
		{
			for (DataRow row : dt.getRows())
			{
				result.add(row.getValue(0).toString());
			}
		}

		return result.toArray(new String[0]);
	}

	/**
	 * 执行不含SELECT语句的查询语句
	 * 
	 * @param p_command
	 *            指定的查询语句
	 * @param p_params
	 *            指定的参数值，顺序必须与 p_command 指定的参数标记或名称一致
	 */
	public void executeNonQuery(String p_command, Object... p_params)
	{
		// A null or empty command is ignored without error.
		if (StringUtil.isNullOrEmpty(p_command))
			return;

		// Leading whitespace and case are ignored here, so " select ..." is refused as well;
		// queries must go through executeQuery.
		if (p_command.trim().toUpperCase().startsWith("SELECT"))
			throw new DataAccessException("无法执行包含 SELECT 命令的 SQL 语句。");

		try
		{
			_database.execSQL(p_command, p_params);
		}
		catch (IllegalStateException e)
		{
			// Android raises IllegalStateException on a closed connection, reported here as a
			// database that is not open.
			throw new DataAccessException("无法执行指定的 SQL 语句，数据库未打开。");
		}
		catch (Exception e)
		{
			throw new DataAccessException("无法执行指定的 SQL 语句，请参考: " + e.getMessage(), e);
		}

		// Reached only after execSQL succeeds; ALTER or DROP anywhere in the text, even inside a
		// name or literal, empties every cached table name, column map and key list.
		p_command = p_command.toUpperCase();
		if (p_command.contains("ALTER") || p_command.contains("DROP"))
		{
			_dataSchemaManager.Clear();
		}
	}

	/**
	 * 执行包含 SELECT 语句的查询语句，获取其查询结果表
	 * 
	 * @param p_command
	 *            指定的查询语句
	 * @return 查询结果表
	 */
	public DataTable executeQuery(String p_command, String... p_params)
	{
		try
		{
			// The cursor is closed in finally even when filling fails, and every failure leaves as
			// a DataAccessException.
			DataTable dt = new DataTable();
			Cursor cursor = _database.rawQuery(p_command, p_params);
			try
			{
				DataTableConverter.fill(cursor, dt);
			}
			finally
			{
				cursor.close();
			}

			return dt;
		}
		catch (IllegalStateException e)
		{
			throw new DataAccessException("数据库未打开。");
		}
		catch (Exception e)
		{
			throw new DataAccessException(e);
		}
	}

	@Deprecated
	public static DataTable remoteExecuteQuery(String p_sql, int p_maxRows)
	{
		// Fixes the system id to "pms".
		return remoteExecuteQuery("pms", p_sql, p_maxRows);
	}

	public static DataTable remoteExecuteQuery(String p_sysID, String p_sql, int p_maxRows)
	{
		// Uses RPC_TIME_OUT and MobileService.CACHR_TIME as timeout and cache time.
		return remoteExecuteQuery(p_sysID, p_sql, p_maxRows, RPC_TIME_OUT, MobileService.CACHR_TIME);
	}

	public static DataTable remoteExecuteQuery(String p_sysID, String p_sql, int p_maxRows, int p_timeout,
			long p_cacheTime)
	{
		// A token from a logged-in session is required; without one the call fails before any
		// request.
		String token = Platform.getCurrent().getMembership().getToken();
		if (StringUtil.isNullOrEmpty(token))
			throw new DataAccessException("令牌为空，请登录后再试。");

		IRestClient client = null;
		try
		{
			client = MobileService.createBaseClient();
			client.addHeader("Token", token);
			client.setTimeout(p_timeout);
			
			// The cache header goes out only for values of 1000 or more: 500 sends none, 60000
			// sends X-Cache: 60000.
			if(p_cacheTime >= 1000)
			{
				client.addHeader("X-Cache", String.valueOf(p_cacheTime));
			}
		}
		catch (URISyntaxException e)
		{
			throw new DataAccessException("无法请求服务，请检查“移动应用服务”的地址是否正确。");
		}

		// Against a version 2.0 server the SQL is encrypted with the key from getKey and sent with
		// the platform version and an MD5 integrity digest; otherwise the token itself is the AES
		// key.
		boolean isV2 = (MobileService.getServerVersion() == MobileService.VERSION_2_0);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String key = isV2 ? getKey(token) : token;
		String esql = EncryptionUtil.aesEncrypt(p_sql, key);
		params.add(new BasicNameValuePair("sql", esql));
		params.add(new BasicNameValuePair("sysID", p_sysID));
		if (isV2)
		{
			// 使用aes加密
			params.add(new BasicNameValuePair("encrypt", "false"));
			// 增加版本
			params.add(new BasicNameValuePair("version", Platform.getCurrent().getVersion()));
			// md5摘要
			params.add(new BasicNameValuePair("integrity", getIntegrity(esql, token)));
		}
		params.add(new BasicNameValuePair("maxRows", String.valueOf(p_maxRows)));
		// A failed HTTP result becomes a DataAccessException with MobileService's error message.
		RestResult r = client.post("rest/0/table/query", params);

		if (r.isSuccessful())
		{
			JSONObject jsonObject = null;
			try
			{
				// Version 2.0 replies are compressed text and are decompressed before JSON
				// parsing; any parse failure is logged and rethrown.
				jsonObject = isV2 ? new JSONObject(ZipUtil.decompress(r.getText())) : new JSONObject(r.getText());
			}
			catch (Exception e)
			{
				// debug
				Log.d("nari.mip.util", "服务端返回的查询结果格式不正确，请参考：" + e.getMessage(), e);
				throw new DataAccessException("服务端返回的查询结果格式不正确。");
			}

			// The reply must carry isSuccessful true; rows are read from its resultValue object.
			if (jsonObject != null && jsonObject.optBoolean("isSuccessful"))
			{
				DataTable dt = new DataTable();
				DataTableConverter.fill(jsonObject.optJSONObject("resultValue"), dt);
				return dt;
			}
			else
			{
				// debug
				Log.d("nari.mip.util", "服务端未能成功完成查询，请检查查询条件是否正确，请参考："
                        + (jsonObject == null ? r.getText() : jsonObject.toString()));
				throw new DataAccessException("服务端未能成功完成查询，请检查查询条件是否正确。");
			}
		}
		else
		{
			throw new DataAccessException(MobileService.getErrorMessage(r));
		}
	}

	/**
	 * Both constants pass through piDecrypt before use.
	 */
	private static final String KEY_INTEGRITY_EXTRA_TEXT = "kJOqsAYpRgO6qsjsRRNBAA==PIEncrypt";
	private static final String KEY_SQL_EXTRA_TEXT = "2H1T5whE5Ius4unsFyMQ2VEYiSEcJZs/33+iaZHSpv548yQUt+C7fv/cjM3Rsa18JqdxeHA1zMc=PIEncrypt";
	/**
	 * Timeout handed to client.setTimeout by the three-argument overload.
	 */
	private static final int RPC_TIME_OUT = 8000;

	/**
	 * MD5 of the decrypted constant followed by the encrypted SQL and then the token, so the
	 * digest covers both.
	 */
	private static final String getIntegrity(String p_sql, String p_token)
	{
		return EncryptionUtil
				.md5EncryptToString(EncryptionUtil.piDecrypt(KEY_INTEGRITY_EXTRA_TEXT).concat(p_sql).concat(p_token));
	}

	/**
	 * The key comes from decrypting KEY_SQL_EXTRA_TEXT alone.
	 */
	private static final String getKey(String p_token)
	{
		return EncryptionUtil.piDecrypt(KEY_SQL_EXTRA_TEXT);
	}

	/**
	 * Returns the cached map itself, so changing it changes what later calls see.
	 */
	public HashMap<String, String> getColumns(String p_tableName)
	{
		return _dataSchemaManager.getColumns(p_tableName);
	}

	public String[] getPrimaryKeys(String p_tableName)
	{
		return _dataSchemaManager.getPrimaryKeys(p_tableName);
	}

	public String[] getTableNames()
	{
		return _dataSchemaManager.getTableNames();
	}

	public void beginTransaction()
	{
		// Android rules apply: each begin pairs with endTransaction, and setTransactionSuccessful
		// must come before it for the work to commit.
		_database.beginTransaction();
	}

	public void beginTransaction(SQLiteTransactionListener p_listener)
	{
		_database.beginTransactionWithListener(p_listener);
	}

	public void setTransactionSuccessful()
	{
		try
		{
			// Android throws IllegalStateException here, for example when no transaction is open;
			// it is rethrown as DataAccessException.
			_database.setTransactionSuccessful();
		}
		catch (IllegalStateException e)
		{
			throw new DataAccessException(e);
		}
	}

	public void endTransaction()
	{
		_database.endTransaction();
	}

	public boolean inTransaction()
	{
		return _database.inTransaction();
	}

	public boolean isReadOnly()
	{
		return _database.isReadOnly();
	}

	public boolean isOpened()
	{
		return _database.isOpen();
	}

	@Override
	public void dispose()
	{
		// While a transaction is open the database stays open and cached, and dispose does
		// nothing.
		if (_database != null && !_database.inTransaction())
		{
			DataAccessManager._dataAccessManagers.remove(_database.getPath());
			_database.close();
			_database = null;
		}
	}

	/**
	 * 移动应用系统使用的默认业务数据库
	 */
	private static String _defaultDatabasePath = null;


	/**
	 * Computed once from the default user's DATA directory, not the current user's, and kept for
	 * the life of the process.
	 */
	private static String getDefaultDatabasePath()
	{
		if (DataAccessManager._defaultDatabasePath == null)
		{
			DataAccessManager._defaultDatabasePath = PathUtil.combine(
					Platform.getCurrent().getEnvironment()
							.getDefaultUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA), "bd_package.db3");
		}

		return DataAccessManager._defaultDatabasePath;
	}
	
	// 新安装，要增加业务数据包表
	private static final String[] bdPackageSql = {
		"CREATE TABLE IF NOT EXISTS [MS_BDPACKAGE] ([PKG_ID] VARCHAR(42), [PKG_NAME] VARCHAR(42), [REG_ID] VARCHAR(42), [USER_NAME] VARCHAR(42), [APP_URL] VARCHAR(64), [CREATE_TIME] TIMESTAMP, [DOWNLOAD_TIME] TIMESTAMP, [STATE] INTEGER, [ISREUSABLE] VARCHAR(1), PRIMARY KEY(PKG_ID, USER_NAME))",
		"CREATE TABLE IF NOT EXISTS [MS_UPLOAD_BDPACKAGE] ([PKG_ID] VARCHAR(42), [PKG_NAME] VARCHAR(42), [REG_ID] VARCHAR(42), [USER_NAME] VARCHAR(42), [APP_URL] VARCHAR(64), [CREATE_TIME] TIMESTAMP, [UPLOAD_TIME] TIMESTAMP, [STATE] INTEGER, [ISREUSABLE] VARCHAR(1), PRIMARY KEY(PKG_ID, USER_NAME))",
		"CREATE TABLE IF NOT EXISTS [MS_DOWNLOAD_INFO] ([THREAD_ID] VARCHAR, [URL] VARCHAR, [START_POSITION] INTEGER, [END_POSITION] INTEGER, [COMPLETED_SIZE] INTEGER, [CONTENT_LENGTH] INTEGER, [FILE_PATH] VARCHAR, [STATE] INTEGER, PRIMARY KEY(THREAD_ID))"
	};

}
