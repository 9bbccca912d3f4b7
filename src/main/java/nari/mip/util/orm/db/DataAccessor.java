/*
 * Wraps an ORMLite database helper for one SQLite data source, giving typed DAO builders, raw SQL
 * reads and writes, and entity create, update and delete calls. Entity writes look up the DAO by
 * the entity's runtime class. When a write reports affected rows and logging is on, _addLog packs
 * the entity, its id, the operation type and the data source name into a SyncInvocation and sends
 * it through the Bus. Raw SQL goes to the helper's readable or writable SQLiteDatabase, and query
 * results come back as a DataTable. Most failures are rethrown as DatabaseAccessException, except
 * paging (BusinessRuntimeException) and sync dispatch (SyncException).
 */
package nari.mip.util.orm.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import nari.mip.core.util.StringUtil;
import nari.mip.util.biz.BusinessRuntimeException;
import nari.mip.util.bus.Bus;
import nari.mip.util.bus.SyncInvocation;
import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataOperationType;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.orm.model.DataTableConverter;
import nari.mip.util.sync.SyncException;

/**
 * 数据库操作类(数据库删除表，添加表，查询，删除,更新,插入...)
 * 
 */
public class DataAccessor implements IDataAccessor
{

  /** 数据库管理 */
  private DatabaseOpenHelper _databaseOpenHelper = null;

  /** 获取设置是否可以同步 */
  private boolean _islog = false;
  
  /** 获取默认的数据库连接名 */ 
  private String _dataSource = null;

  /**
   * 构造函数
   */
  public DataAccessor()
  {
    // This constructor leaves _dataSource null, so getDataSource returns null and any
    // SyncInvocation carries a null data source name; logging stays off until loggingEnable(true).
    this._databaseOpenHelper = DatabaseOpenHelperManager.getDefaultHelper();
  }

  /**
   * 构造函数
   * 
   * @param p_context
   *          Context 上下文
   * @param p_dataSource
   *          数据库名
   * @param p_isLog
   *          是否同步 ,默认不同步
   */
  public DataAccessor(Context p_context, String p_dataSource, boolean p_isLog)
  {
    // The helper is obtained from the manager using the context and the data source name, and that
    // name is kept for sync messages.
    this._databaseOpenHelper = DatabaseOpenHelperManager.getHelper(p_context, p_dataSource);
    _dataSource = p_dataSource;
    // Only a true flag is copied; false leaves the field at its default false, so the result is
    // the same either way.
    if (p_isLog)
    {
      this._islog = p_isLog;
    }
  }
  
  @Override
  public String getDataSource()
  {
    return _dataSource;
  }

  @Override
  public void loggingEnable(boolean p_isLog)
  {
    this._islog = p_isLog;
  }

  /**
   * 获取 DAO
   * 
   * @param <T>
   *          DAO 类型。
   * @param p_class
   *          DAO 类型对应的类型。
   * @return 指定类型的 DAO 实例。
   */
  @SuppressWarnings("unchecked")
  private <T> Dao<T, ?> _getDao(Class<T> p_class)
  {
    // The DAO's id type is not known here, hence the wildcard and the unchecked cast.
    Dao<T, ?> dao = null;

    try
    {
      dao = (Dao<T, ?>) this._databaseOpenHelper.getDao(p_class);
    }
    catch (SQLException ex)
    {
      // The checked SQLException is turned into an unchecked DatabaseAccessException, so the
      // builder methods below declare no SQLException.
      throw new DatabaseAccessException("无法获取 DAO，请参考: " + ex.getMessage(), ex);
    }

    return dao;
  }

  @Override
  public <T> QueryBuilder<T, ?> queryBuilder(Class<T> p_class)
  {
    // The three builder methods share _getDao, so a DAO lookup failure surfaces as
    // DatabaseAccessException rather than SQLException.
    return _getDao(p_class).queryBuilder();
  }

  @Override
  public <T> UpdateBuilder<T, ?> updateBuilder(Class<T> p_class)
  {
    return _getDao(p_class).updateBuilder();
  }

  @Override
  public <T> DeleteBuilder<T, ?> deleteBuilder(Class<T> p_class)
  {
    return _getDao(p_class).deleteBuilder();

  }

  @Override
  public void creatDataTable(Class<?> p_dataClass)
  {
    this._databaseOpenHelper.onCreate(p_dataClass);
  }

  @Override
  public String getDatabaseProductName()
  {
    return this._databaseOpenHelper.getConnectionSource().getDatabaseType().getDatabaseName();
  }

  @Override
  public int getMaxRows(Class<?> p_dataClass)
  {
    int count = 0;

    try
    {
      Dao<?, ?> dao = this._getDao(p_dataClass);
      // countOf returns a long, and the narrowing cast to int keeps only its low 32 bits, so only
      // counts up to Integer.MAX_VALUE come back intact.
      count = (int) dao.countOf();

    }
    catch (SQLException e)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + e.getMessage(), e);
    }
    return count;

  }

  @Override
  public DataTable executeQuery(String p_command, String... p_params)
  {
    try
    {
      DataTable dataTable = new DataTable();
      // Each string in p_params is bound in order to a ? placeholder in p_command.
      Cursor cursor = this._databaseOpenHelper.getReadableDatabase().rawQuery(p_command, p_params);
      try
      {
        DataTableConverter.fill(cursor, dataTable);
      }
      finally
      {
        // The cursor is closed in finally, so it is released even if filling the table throws.
        cursor.close();
      }
      return dataTable;
    }
    catch (IllegalStateException e)
    {
      // IllegalStateException is read as a closed database and is rethrown without the original
      // cause.
      throw new DatabaseAccessException("数据库未打开。");
    }
    catch (Exception e)
    {
      throw new DatabaseAccessException(e);
    }

  }

  @Override
  public void executeNonQuery(String p_sql, Object... p_params)
  {
    // Null or empty SQL is a silent no-op.
    if (StringUtil.isNullOrEmpty(p_sql))
    {
      return;
    }

    // Statements that start with SELECT, after trimming and in any letter case, must go through
    // executeQuery instead.
    if (p_sql.trim().toUpperCase().startsWith("SELECT"))
    {
      throw new DatabaseAccessException("无法执行包含 SELECT 命令的 SQL 语句。");
    }

    try
    {
      SQLiteDatabase sqliteDatabase = this._databaseOpenHelper.getWritableDatabase();
      sqliteDatabase.execSQL(p_sql, p_params);
    }
    catch (IllegalStateException e)
    {
      throw new DatabaseAccessException("无法执行指定的 SQL 语句，数据库未打开。");
    }
    catch (Exception ex)
    {
      throw new DatabaseAccessException("无法执行指定的 SQL 语句，请参考: " + ex.getMessage(), ex);
    }

    // Upper-casing happens only after the statement succeeded, so a failed statement never reaches
    // the clear step. The test is a plain substring match, so UPDATE t SET note='drop' also
    // contains DROP and triggers clear.
    p_sql = p_sql.toUpperCase();

    // 判断 SQL 语句是否修改了表结构，如果是，则清空
    if (p_sql.contains("ALTER") || p_sql.contains("DROP"))
    {
      this._databaseOpenHelper.clear();
    }
  }

  @Override
  public String[] getTableNames()
  {
    return this._databaseOpenHelper.getTableNames();
  }

  @Override
  public <T> List<T> queryForAll(Class<T> p_class)
  {
    List<T> listEntity = null;
    try
    {
      // The queryForAll overloads call the helper's getDao directly and wrap SQLException
      // themselves.
      Dao<T, ?> dao = this._databaseOpenHelper.getDao(p_class);

      listEntity = dao.queryForAll();
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }
    return listEntity;
  }

  @Override
  public <T> List<T> queryForAll(Class<T> p_class, long p_limitCount)
  {
    List<T> listEntity = null;
    try
    {
      Dao<T, ?> dao = this._databaseOpenHelper.getDao(p_class);

      // The limit caps the number of rows returned, with no ordering, so which rows come back is
      // up to SQLite.
      listEntity = dao.queryBuilder().limit(p_limitCount).query();
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }
    return listEntity;
  }

  @Override
  public <T> List<T> queryForAll(Class<T> p_class, String p_columnName, boolean p_isAsc)
  {
    List<T> listEntity = null;
    try
    {
      Dao<T, ?> dao = this._databaseOpenHelper.getDao(p_class);

      // Any exception is wrapped, not only SQLException, so errors raised while building the order
      // clause are reported the same way.
      listEntity = dao.queryBuilder().orderBy(p_columnName, p_isAsc).query();
    }
    catch (Exception ex)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }
    return listEntity;
  }

  @Override
  public <T> List<T> queryForPaging(Class<T> p_class, long p_pageStart, long p_pageSize)
  {
    List<T> listEntity = null;

    try
    {
      Dao<T, ?> dao = this._databaseOpenHelper.getDao(p_class);
      QueryBuilder<T, ?> queryBuilder = dao.queryBuilder();

      // Pages start at zero: page 2 with size 10 gives offset 20, which is rows 21 to 30. If
      // either value is negative, neither limit nor offset is set and every row is returned.
      if (p_pageStart >= 0 && p_pageSize >= 0)
      {
        queryBuilder.limit(p_pageSize).offset(p_pageStart * p_pageSize);
      }

      listEntity = queryBuilder.query();
    }
    catch (SQLException ex)
    {
      // This method alone throws BusinessRuntimeException, so callers catching only
      // DatabaseAccessException will not catch paging failures.
      throw new BusinessRuntimeException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }

    return listEntity;
  }

  @Override
  public <T> List<T> queryForEq(Class<T> p_class, String p_fieldName, Object p_value)
  {
    List<T> listEntity = null;

    try
    {
      Dao<T, ?> dao = this._databaseOpenHelper.getDao(p_class);

      listEntity = dao.queryForEq(p_fieldName, p_value);
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }

    return listEntity;
  }

  @Override
  public <T> List<T> queryForFieldValues(Class<T> p_class, Map<String, Object> p_fieldValues)
  {
    List<T> listEntity = null;

    try
    {
      Dao<T, ?> dao = this._databaseOpenHelper.getDao(p_class);

      // ORMLite joins all map entries as equality tests with AND, so a row must match every given
      // field.
      listEntity = dao.queryForFieldValues(p_fieldValues);
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }
    return listEntity;
  }

  @Override
  public <T, ID> T queryForId(Class<T> p_class, ID p_id)
  {
    T entity = null;

    try
    {
      Dao<T, ID> dao = this._databaseOpenHelper.getDao(p_class);

      // Returns null when no row has that id.
      entity = dao.queryForId(p_id);
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行查询操作，请参考: " + ex.getMessage(), ex);
    }

    return entity;
  }

  @Override
  public <V> int insert(BusinessEntity p_object)
  {
    int result = 0;

    try
    {
      // The DAO is chosen by the entity's runtime class, not by the declared BusinessEntity type.
      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_object
          .getClass());
      result = dao.create(p_object);

      if (result >= 1)
      {
        // The id is read after create, so an id generated by the insert is the one sent for sync.
        _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
            DataOperationType.INSERT);
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行插入操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }

  /** 如果主键存在就更新数据 */
  public static final int INSERT_OR_UPDATE = 2;

  /** 如果主键不存在就插入数据 */
  public static final int INSERT_IF_NOT_EXISTS = 1;

  @Override
  public <V> void insertWithOnConflict(BusinessEntity p_object, int p_type)
  {
    try
    {

      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_object
          .getClass());

      // Only INSERT_IF_NOT_EXISTS (1) and INSERT_OR_UPDATE (2) are handled. Any other p_type
      // matches no case, so nothing is written, nothing is logged and no exception is thrown.
      switch (p_type)
      {
        case INSERT_IF_NOT_EXISTS:

          // createIfNotExists returns the same instance only when it inserted it, and otherwise
          // returns the stored row. The identity test therefore logs INSERT only for a real
          // insert.
          if (dao.createIfNotExists(p_object) == p_object)
          {
            _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
                DataOperationType.INSERT);
          }
          break;

        case INSERT_OR_UPDATE:

          Dao.CreateOrUpdateStatus status = dao.createOrUpdate(p_object);

          // createOrUpdate reports created or updated, and the matching operation type is logged
          // for whichever happened.
          if (status.isCreated())
          {
            _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
                DataOperationType.INSERT);
          }
          else if (status.isUpdated())
          {
            _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
                DataOperationType.UPDATE);
          }

          break;
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行插入操作，请参考: " + ex.getMessage(), ex);
    }
  }

  @Override
  public <V> int update(BusinessEntity p_object)
  {
    int result = 0;
    try
    {
      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_object
          .getClass());
      // Updates the row matching the entity's id; the result is 0 when no such row exists, and
      // then nothing is logged.
      result = dao.update(p_object);

      if (result >= 1)
      {
        _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
            DataOperationType.UPDATE);
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行更新操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }

  @Override
  public <V> int updateID(BusinessEntity p_object, V p_id)
  {
    int result = 0;
    try
    {
      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_object
          .getClass());

      // If a row already holds the new id, nothing is changed and 0 is returned, so the key change
      // never collides with an existing record.
      BusinessEntity object = dao.queryForId(p_id);
      if (object != null)
      {
        return 0;
      }

      // The stored row identified by p_object's current id is given p_id as its new key.
      result = dao.updateId(p_object, p_id);

      if (result >= 1)
      {
        // 调用同步
        _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
            DataOperationType.UPDATE);
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行更新操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }

  @Override
  public <V> int delete(BusinessEntity p_object)
  {
    int result = 0;
    try
    {
      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_object
          .getClass());
      result = dao.delete(p_object);

      if (result >= 1)
      {
        // 调用同步
        _addLog(p_object, (Serializable) dao.extractId(p_object), p_object.getClass(),
            DataOperationType.DELETE);
      }

    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行删除操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }

  @Override
  public <V> int delete(List<BusinessEntity> p_object)
  {
    int result = 0;
    try
    {
      // An empty list returns 0 before any DAO lookup. The DAO comes from the first element's
      // class, so all elements are deleted as that type.
      if (p_object.isEmpty())
      {
        return result;
      }

      // DAO 按列表中实体的类型获取
      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_object
          .get(0).getClass());

      // 全部删除
      result = dao.delete(p_object);

      // The count is rows actually removed. When it is positive, every element is logged, even
      // ones with no stored row: 3 entities with 2 present gives result 2 but three DELETE logs.
      if (result <= 0)
      {
        return result;
      }

      if (this._islog)
      {
        for (BusinessEntity object : p_object)
        {
          // 调用同步
          _addLog(object, (Serializable) dao.extractId(object), object.getClass(),
              DataOperationType.DELETE);
        }
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行删除操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }

  @Override
  public <ID> int deleteById(Class<? extends BusinessEntity> p_class, ID p_id)
  {
    int result = 0;
    try
    {
      // Deleting by id needs no entity, so the class is passed to pick the DAO.
      Dao<BusinessEntity, ID> dao = (Dao<BusinessEntity, ID>) this._databaseOpenHelper.getDao(p_class);

      result = dao.deleteById(p_id);

      if (result >= 1)
      {
        // 调用同步
        _addLog(null, (Serializable) p_id, p_class, DataOperationType.DELETE);
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行删除操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }
  
  @Override
  public <ID> int deleteIds(Class<? extends BusinessEntity> p_class, List<ID> p_ids)
  {
    int result = 0;
    try
    {
      Dao<BusinessEntity, ID> dao = (Dao<BusinessEntity, ID>) this._databaseOpenHelper.getDao(p_class);
      result = dao.deleteIds(p_ids);

      // Checked before the loop to skip iterating ids; _addLog checks the flag again anyway.
      if (!this._islog)
      {
        return result;
      }

      if (result <= 0)
      {
        return result;
      }

      // Each requested id is logged once the batch removed at least one row, whether or not that
      // id existed.
      for (ID id : p_ids)
      {
        // 调用同步
        _addLog(null, (Serializable) id, p_class, DataOperationType.DELETE);
      }
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行删除操作，请参考: " + ex.getMessage(), ex);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private void _addLog(BusinessEntity p_data,
                       Serializable p_targetID,
                       @SuppressWarnings("rawtypes") Class p_targetClass,
                       DataOperationType p_operationType)
  {
    // With logging off this is a no-op, so the write methods can call it without checking the
    // flag.
    if (!this._islog)
    {
      return;
    }

    try
    {
      if (p_data == null)
      {
        // newInstance needs an accessible no-argument constructor; if that fails, the catch below
        // turns the failure into a SyncException.
        p_data = (BusinessEntity) p_targetClass.newInstance();
      }

      // 准备同步调用
      SyncInvocation syncInvocation = new SyncInvocation("nari.mip.util.bus.invocation.SyncInvocationHandler", 6,
          p_data, p_targetID, p_operationType, this._dataSource);
      // The invocation carries a handler class name, the number 6, the entity, its id, the
      // operation type and this accessor's data source name.
      Bus.getInstance().invokeService(syncInvocation);
    }
    catch (Exception e)
    {
      // The database write has already run when this exception is thrown, so the caller sees a
      // failure even though the row change is in place. The error is first passed to ErrorHandler.
      BaseException sys = new BaseException(
          this.getClass().getName(),
          "save://Create",
          new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
      ErrorHandler.getInstance().handle(sys);

      throw new SyncException(sys);
    }
  }

  @Override
  public boolean doesTableExist(String p_tableName)
  {
    // The table name is bound as a parameter; String.valueOf turns a null name into the text
    // "null".
    String sqlString = "SELECT * FROM sqlite_master WHERE type='table' AND name=?";
    DataTable dataTable = this.executeQuery(sqlString, String.valueOf(p_tableName));
    // Any matching row in sqlite_master means the table exists.
    if (dataTable.getRows().isEmpty())
    {
      return false;
    }
    return true;

  }

  @Override
  public <V> Object extractId(BusinessEntity p_entity)
  {
    try
    {
      Dao<BusinessEntity, V> dao = (Dao<BusinessEntity, V>) this._databaseOpenHelper.getDao(p_entity
          .getClass());
      // The key is read from the entity through the DAO for its runtime class; the database is not
      // queried.
      return dao.extractId(p_entity);
    }
    catch (SQLException ex)
    {
      throw new DatabaseAccessException("无法执行获取主键ID 操作，请参考: " + ex.getMessage(), ex);
    }

  }

  @Override
  public boolean isLoggingEnable()
  {
    return _islog;
  }

}
