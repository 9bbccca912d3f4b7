/*
 * Records one change entry per entity and target type in the T_MIP_BDLOG SQLite table, merges
 * later changes into it and tracks the entry's sync status for upload. The constructor creates the
 * table and a unique index on (ENTITY_ID, TARGET_TYPE) when they are missing. writeEntry tries a
 * plain insert; when any step of that throws, such as a clash with the unique index, the change is
 * merged into the existing entry through _CombineEntry and _UpdateEntry. For upload, entries with
 * status "I" are read per user, lockChangeLog moves one from "I" to "L", and unlockChangeLog or
 * initChangeLogStatus puts entries back to "I".
 */
package nari.mip.util.orm.db;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nari.mip.core.Platform;
import nari.mip.core.exception.MobileRuntimeException;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.DataAccessorFactory;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.orm.model.DataLogVO;
import nari.mip.util.orm.model.DataOperationType;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.sync.PlatformService;
import nari.mip.util.sync.ServiceInfo;

/**
 * 设置或读取数据改动日志
 */
public class DataLogManager {

    /**
     * Accessor used for every statement; its logging is switched off in the constructor.
     */
    private IDataAccessor _dataAccessor = null;

    private DataLogManager(IDataAccessor p_dataAccessor) {
        this._dataAccessor = p_dataAccessor;
        this._dataAccessor.loggingEnable(false);

        // The table and its unique index are created together only when sqlite_master has no
        // T_MIP_BDLOG table, so an existing table without the index is left as it is.
        String sql = "SELECT * FROM sqlite_master WHERE type='table' AND name='T_MIP_BDLOG'";
        DataTable dataTable = this._dataAccessor.executeQuery(sql);
        if (dataTable.getRows().isEmpty()) {
            // The unique index makes a second insert for the same entity and target type fail,
            // which is what sends writeEntry into its merge path.
            _dataAccessor.creatDataTable(DataLog.class);
            _dataAccessor
                    .executeNonQuery("CREATE UNIQUE INDEX IX_T_MIP_BDLOG_UNIQUE_TARGET on T_MIP_BDLOG(ENTITY_ID, TARGET_TYPE)");
        }
    }

    /**
     * 获取数据日志管理器实例。
     */
    public static DataLogManager getInstance(String p_dataSource) {
        // Builds an accessor for the data source and hands it to the other overload, so each call
        // yields a new manager.
        return DataLogManager.getInstance(DataAccessorFactory.create(p_dataSource, false));
    }

    /**
     * 获取数据日志管理器实例。
     */
    public static DataLogManager getInstance(IDataAccessor p_dataAccessor) {
        if (p_dataAccessor == null)
            throw new NullPointerException("参数“p_dataAccessor”不能为 null。");

        // Nothing is cached: each call builds a new manager and checks the table again.
        return new DataLogManager(p_dataAccessor);
    }

    /**
     * 写入修改日志信息。
     */
    public DataLog writeEntry(String data, String p_targetID, Class<? extends BusinessEntity> p_targetClass,
            DataOperationType p_operationType, String p_targetPath) {
        // Table name comes from @DatabaseTable and service and plugin from @ServiceInfo;
        // getAnnotation returns null when a class lacks either, which makes this line throw
        // NullPointerException.
        return writeEntry(data, p_targetID, p_targetClass.getAnnotation(DatabaseTable.class).tableName(),
                p_targetClass.getAnnotation(ServiceInfo.class).service(),
                p_targetClass.getAnnotation(ServiceInfo.class).plugin(), p_targetClass.getName(), p_operationType,
                p_targetPath);
    }

    /**
     * 写入修改日志信息。
     */
    public DataLog writeEntry(String data, String p_targetID, String p_tableName, String p_service, String p_plugin,
            String p_targetClass, DataOperationType p_operationType, String p_targetPath) {
        String logID = GuidUtil.nextSequence();

        try {
            DataLog dataLog = new DataLog();
            dataLog.setId(logID);
            dataLog.setTableName(p_tableName);
            dataLog.setEntityID(p_targetID);
            // The action is stored as the character of the operation type's value; the DELETE
            // merge compares it with 'I'.
            dataLog.setAction((char) p_operationType.value());
            dataLog.setModifyUserName(Platform.getCurrent().getMembership().getCurrentUser().getUserName());
            dataLog.setOptTime(new Date());
            dataLog.setService(p_service);
            dataLog.setPlugin(p_plugin);
            dataLog.setTargetClass(p_targetClass);
            dataLog.setTargetPath(p_targetPath);
            dataLog.setValue(data);
            // If the insert throws, control goes to the merge below and the new log ID is not
            // used.
            _dataAccessor.insert(dataLog);

            return dataLog;
        } catch (Exception e) {
            // The table name is passed as the target type, so the merge finds the existing entry
            // by entity ID and table name; it returns the stored entry, or null when a delete
            // cancels a pending insert.
            return _CombineEntry(data, p_targetID, p_tableName, p_operationType);
        }
    }

    /**
     * 删除指定标识的片段信息。
     */
    public void deleteEntry(String p_logId) {
        // Deletes by primary key ID, not by entity.
        _dataAccessor.deleteById(DataLog.class, p_logId);
    }

    public boolean deleteEntry(Serializable p_targetID, String p_targetType) {
        try {
            DeleteBuilder<DataLog, ?> deleteBuilder = _dataAccessor.deleteBuilder(DataLog.class);
            deleteBuilder.where().eq("ENTITY_ID", p_targetID).and().eq("TARGET_TYPE", p_targetType);
            // Returns true only when exactly one row was removed; zero rows or a SQL error give
            // false.
            if (deleteBuilder.delete() == 1)
                return true;
            else
                return false;
        } catch (SQLException e) {
            ErrorHandler.getInstance().handle(e);
            return false;
        }
    }

    /**
     * 查询指定标识的修改日志。
     */
    public DataLog queryChangeLog(Serializable p_targetID, String p_targetType) {

        try {
            QueryBuilder<DataLog, ?> queryBuilder = _dataAccessor.queryBuilder(DataLog.class);
            queryBuilder.where().eq("ENTITY_ID", p_targetID).and().eq("TARGET_TYPE", p_targetType);
            // queryForFirst gives null when nothing matches.
            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            ErrorHandler.getInstance().handle(e);
            return null;
        }
    }

    /**
     * 删除所有片段信息。
     */
    public void deleteAllEntries() {
        // Removes every row but keeps the table and its index.
        _dataAccessor.executeNonQuery("DELETE FROM T_MIP_BDLOG");
    }

    /**
     * 合并指定条件的数据日志。
     */
    private DataLog _CombineEntry(String data, String p_targetID, String p_targetType, DataOperationType p_operationType) {
        DataLog dataLog = null;
        // Example: an entity written as INSERT, then UPDATE, then DELETE before upload: the update
        // keeps the 'I' type and only refreshes the value, and the delete then removes the entry,
        // leaving nothing to upload. Operation types without a case return null.
        switch (p_operationType) {
        case INSERT:
            dataLog = _UpdateEntry(data, p_targetID, p_targetType, DataOperationType.UPDATE);
            break;
        case UPDATE:
            dataLog = _UpdateEntry(data, p_targetID, p_targetType, p_operationType);
            break;
        case DELETE:
            DataLog pending = queryChangeLog(p_targetID, p_targetType);
            // A delete of an entity whose pending entry is still an insert drops the entry
            // entirely instead of recording a delete.
            if (pending != null && pending.getAction() == 'I')
                deleteEntry(p_targetID, p_targetType);
            else
                dataLog = _UpdateEntry(data, p_targetID, p_targetType, p_operationType);
            break;
        }

        return dataLog;
    }

    /**
     * 更新指定条件的数据日志。
     */
    private DataLog _UpdateEntry(String p_data, String p_targetID, String p_targetType, DataOperationType p_operationType) {
        try {
            UpdateBuilder<DataLog, ?> updateBuilder = _dataAccessor.updateBuilder(DataLog.class);
            // First attempt touches only an entry still marked 'I', refreshing user, time and
            // value without changing its type, so it stays an insert.
            updateBuilder.where().eq("ENTITY_ID", p_targetID).and().eq("TARGET_TYPE", p_targetType).and().eq("OPT_TYPE", 'I');
            updateBuilder.updateColumnValue("OPERATOR", Platform.getCurrent().getMembership().getCurrentUser().getUserName());
            updateBuilder.updateColumnValue("LAST_OPT_TIME", new Date());
            updateBuilder.updateColumnValue("ENTITY_VALUE", p_data);
            // When the first update did not change exactly one row, the second one matches on
            // entity and target type alone and also overwrites the type, so an update entry
            // becomes a delete on DELETE.
            if (updateBuilder.update() != 1) {
                updateBuilder = _dataAccessor.updateBuilder(DataLog.class);
                updateBuilder.where().eq("ENTITY_ID", p_targetID).and().eq("TARGET_TYPE", p_targetType);
                updateBuilder.updateColumnValue("OPERATOR", Platform.getCurrent().getMembership().getCurrentUser().getUserName());
                updateBuilder.updateColumnValue("LAST_OPT_TIME", new Date());
                updateBuilder.updateColumnValue("OPT_TYPE", (char) p_operationType.value());
                updateBuilder.updateColumnValue("ENTITY_VALUE", p_data);
                updateBuilder.update();
            }

            // The entry is read back so the caller gets its stored state after the update.
            return queryChangeLog(p_targetID, p_targetType);
        } catch (SQLException e) {
            ErrorHandler.getInstance().handle(e);
            return null;
        }
    }

    public List<DataLog> readChangeLogByLimit(String p_userName) {
        // Default limit is 1000 entries.
        return readChangeLogByLimit(p_userName, 1000L);
    }

    /**
     * 读取指定数目的修改日志。
     */
    public List<DataLog> readChangeLogByLimit(String p_userName, long p_limit) {
        // A null or empty user name gives an empty list without a query.
        if (StringUtil.isNullOrEmpty(p_userName))
            return new ArrayList<DataLog>(0);

        try {
            QueryBuilder<DataLog, ?> queryBuilder = _dataAccessor.queryBuilder(DataLog.class);
            // Only entries with status "I" whose LAST_OPT_TIME is not in the future are read, so
            // entries pushed forward by unlockChangeLog are skipped until that time passes.
            queryBuilder.where().eq("OPERATOR", p_userName).and().eq("SYNC_STATUS", "I").and()
                    .le("LAST_OPT_TIME", new Date());
            queryBuilder.limit(p_limit);
            // Oldest first, so the limit keeps the earliest changes.
            queryBuilder.orderBy("LAST_OPT_TIME", true);

            return queryBuilder.query();
        } catch (SQLException e) {
            // SQL errors are rethrown here, while the single-entry methods report them and return
            // null or false.
            throw new MobileRuntimeException(e);
        }
    }

    /**
     * 获取上传数据。
     */
    public List<DataLogVO> getUploadChangeLog(String p_userName, Object... p_tableName) {
        if (p_userName == null || p_userName.length() == 0)
            return new ArrayList<DataLogVO>(0);

        try {
            QueryBuilder<DataLog, ?> queryBuilder = _dataAccessor.queryBuilder(DataLog.class);
            Where<DataLog, ?> where = queryBuilder.where();
            where.eq("OPERATOR", p_userName).and().eq("SYNC_STATUS", "I");
            // With no table names every target type matches; there is no time filter here, unlike
            // readChangeLogByLimit.
            boolean isSpecified = p_tableName != null && p_tableName.length > 0;
            if (isSpecified) {
                where.and().in("TARGET_TYPE", p_tableName);
            }

            queryBuilder.orderBy("LAST_OPT_TIME", true);

            List<DataLog> logs = queryBuilder.query();
            List<DataLogVO> result = new ArrayList<DataLogVO>(logs.size());
            for (DataLog log : logs)
                result.add(log.toDataLogVO());

            return result;
        } catch (Exception e) {
            // Any failure, including in the conversion to DataLogVO, is rethrown wrapped.
            throw new MobileRuntimeException(e);
        }
    }

    /**
     * 更新指定的日志状态。
     */
    public DataLog setChangeLogStatus(DataLog p_dataLog, String p_status) {
        if (p_dataLog == null)
            return null;

        try {
            // Status and time are set on the passed object, but only SYNC_STATUS is written to the
            // database.
            p_dataLog.setSyncStatus(p_status);
            p_dataLog.setOptTime(new Date());

            UpdateBuilder<DataLog, ?> updateBuilder = _dataAccessor.updateBuilder(DataLog.class);
            // Matches by ID whatever the entry's current status.
            updateBuilder.where().eq("ID", p_dataLog.getId());
            updateBuilder.updateColumnValue("SYNC_STATUS", p_dataLog.getSyncStatus());
            updateBuilder.update();

            return p_dataLog;
        } catch (SQLException e) {
            throw new MobileRuntimeException(e);
        }
    }

    /**
     * 初始化日志改动状态。
     */
    public int initChangeLogStatus() {
        try {
            UpdateBuilder<DataLog, ?> updateBuilder = _dataAccessor.updateBuilder(DataLog.class);
            // Resets every row whose status is not "I"; by SQL rules rows with a NULL status do
            // not match NOT IN and keep it.
            updateBuilder.where().notIn("SYNC_STATUS", "I");
            updateBuilder.updateColumnValue("SYNC_STATUS", "I");

            // Returns the number of rows changed, or 0 after a SQL error.
            return updateBuilder.update();
        } catch (SQLException e) {
            ErrorHandler.getInstance().handle(e);

            return 0;
        }
    }

    /**
     * 锁定指定的修改日志。
     */
    public boolean lockChangeLog(DataLog p_dataLog) {
        if (p_dataLog == null)
            return false;

        try {
            // The passed object is set to "L" before the update, whether or not the update
            // succeeds.
            p_dataLog.setSyncStatus("L");
            p_dataLog.setOptTime(new Date());

            UpdateBuilder<DataLog, ?> updateBuilder = _dataAccessor.updateBuilder(DataLog.class);
            // The condition on status "I" makes the lock succeed only once: a second caller finds
            // status "L", changes no row and gets false.
            updateBuilder.where().eq("ID", p_dataLog.getId()).and().eq("SYNC_STATUS", "I");

            updateBuilder.updateColumnValue("SYNC_STATUS", "L");
            if (updateBuilder.update() == 1)
                return true;

            return false;
        } catch (SQLException e) {
            throw new MobileRuntimeException(e);
        }
    }

    /**
     * 解锁修改日志。
     */
    public void unlockChangeLog(List<DataLogVO> p_dataLogVo) {
        if (p_dataLogVo == null || p_dataLogVo.size() == 0)
            return;

        try {
            for (DataLogVO dataLogVO : p_dataLogVo) {
                UpdateBuilder<DataLog, ?> updateBuilder = _dataAccessor.updateBuilder(DataLog.class);
                // Entries are matched by entity ID and table name, not by log ID.
                updateBuilder.where().eq("ENTITY_ID", dataLogVO.getEntityID()).and().eq("TARGET_TYPE", dataLogVO.getTableName());
                // Now plus 5 × 60 × 1000 = 300000 ms, that is five minutes later.
                Date nextOptTime = new Date((new Date()).getTime() + 5 * 60 * 1000);
                updateBuilder.updateColumnValue("LAST_OPT_TIME", nextOptTime);
                updateBuilder.updateColumnValue("SYNC_STATUS", "I");
                updateBuilder.update();
            }
        } catch (SQLException e) {
            // A SQL error ends the loop; entries handled before it stay unlocked.
            ErrorHandler.getInstance().handle(e);
        }
    }

    // 测试用代码
    @Deprecated
    public void drop() {
        // Outside debug mode this does nothing.
        if (PlatformService.getInstance().isDebugModel()) {
            _dataAccessor.executeNonQuery("drop table T_MIP_BDLOG");
        }
    }

    // 测试用代码
    @Deprecated
    public void create() {
        // Creates the table and unique index only in debug mode; with the table present the index
        // statement would run again.
        if (PlatformService.getInstance().isDebugModel()) {
            _dataAccessor.creatDataTable(DataLog.class);
            _dataAccessor
                    .executeNonQuery("CREATE UNIQUE INDEX IX_T_MIP_BDLOG_UNIQUE_TARGET on T_MIP_BDLOG(ENTITY_ID, TARGET_TYPE)");
        }
    }

    /**
     * 处理错误的日志，删除创建日期已超过 120 天的指定日志。
     */
    public void handelErrorChangeLog(String p_logID) {
        try {
            // SQLite date arithmetic: a row created 121 days ago is deleted, one created 100 days
            // ago is kept, and another ID is never touched.
            String sql = "delete from T_MIP_BDLOG where ID=? and date(CREATE_TIME,'+120 day')<date('now')";
            _dataAccessor.executeNonQuery(sql, p_logID);
        } catch (Exception e) {
            // Errors are reported, not thrown.
            ErrorHandler.getInstance().handle(e);
        }
    }
}
