/*
 * Logs, in the SQLite table MWT_MS_BDLOG, which business records or files were changed, how, by
 * which user and when, with at most one entry per target ID and type. Each new instance creates
 * the table and its unique index if they are missing. writeEntry then tries a plain insert, and
 * when the unique index rejects it, merges the new operation into the existing entry based on the
 * old and new operation types. Entries can be removed by entry ID, by target, or all at once,
 * always through the instance's DataAccessManager.
 */
package nari.mip.util.biz;

import android.database.sqlite.SQLiteConstraintException;

import java.util.Date;

import nari.mip.core.Platform;
import nari.mip.core.util.GuidUtil;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataTable;

/**
 * 业务数据操作日志管理
 */
public class BusinessDataLogManager {
	// 数据服务对象
	private DataAccessManager _dataAccessManager = null;
	/**
	 * The table and index are created only when sqlite_master has no such table, so constructing
	 * many instances does not fail or rebuild anything.
	 */
	private BusinessDataLogManager(DataAccessManager p_dataAccessManager) {
		this._dataAccessManager = p_dataAccessManager;
		
		//创建业务数据日志表
		DataTable dataTable = this._dataAccessManager.executeQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='MWT_MS_BDLOG'");
		if(dataTable.getRows().isEmpty()){
			String command = "CREATE TABLE MWT_MS_BDLOG("
					+ "ENTRY_ID CHAR(42) UNIQUE, "
					+ "TARGET_ID CHAR(128),"
					+ "TARGET_PATH VARCHAR(512),"
					+ "TARGET_TYPE VARCHAR(42),"
					+ "OPT_TYPE SHORT,"
					+ "OPERATOR CHAR(42),"
					+ "LAST_OPT_TIME DATE"
					+ ")";
			this._dataAccessManager.executeNonQuery(command);
			// This unique index on (TARGET_ID, TARGET_TYPE) makes a second insert for the same
			// target raise a constraint error, which writeEntry catches to switch to merging.
			command = "CREATE UNIQUE INDEX IX_MWT_MS_BDLOG_UNIQUE_TARGET on MWT_MS_BDLOG(TARGET_ID, TARGET_TYPE)";
			this._dataAccessManager.executeNonQuery(command);
		}
	}
	/**
	 * 获取当前对象的新实例
	 * @param p_dataSource 数据服务的标识
	 * @return 对象的新实例
	 */
	public static BusinessDataLogManager getInstance(String p_dataSource) {
		return BusinessDataLogManager.getInstance(DataAccessManager.getInstance(p_dataSource));
	}
	/**
	 * 获取当前对象的新实例
	 * @param p_dataAccessManager 数据服务对象
	 * @return 对象的新实例
	 */
	public static BusinessDataLogManager getInstance(DataAccessManager p_dataAccessManager) {
		if(p_dataAccessManager == null) {
			throw new NullPointerException("参数“p_dataAccessManager”不能为 null。");
		}
		// Each call builds a new object and reruns the table check in the constructor; no instance
		// is shared.
		return new BusinessDataLogManager(p_dataAccessManager);
	}

	/**
	 * 写入一个新的日志项，目标已有日志项时合并到已有项
	 * @param p_targetID 目标ID
	 * @param p_targetType 目标类型
	 * @param p_operationType 业务数据操作类型
	 */
	public void writeEntry(String p_targetID, String p_targetType, BusinessDataOperationType p_operationType) {
		String command = "INSERT INTO MWT_MS_BDLOG (ENTRY_ID, TARGET_ID, TARGET_TYPE, OPT_TYPE, OPERATOR, LAST_OPT_TIME) VALUES (?, ?, ?, ?, ?, ?)";
		try {
			// ENTRY_ID takes a fresh sequence value, and OPERATOR is the current user's name.
			this._dataAccessManager.executeNonQuery(command,
					GuidUtil.nextSequence(),
					p_targetID,
					p_targetType,
					p_operationType.value(),
					Platform.getCurrent().getMembership().getCurrentUser().getUserName(),
					new Date());
		} catch(Exception ex) {
			// Only a constraint violation wrapped as the cause leads to merging; any other failure
			// is rethrown. Example: writing UPDATE for a target already logged as INSERT hits the
			// unique index, so only the operator and time are refreshed and OPT_TYPE stays INSERT.
			if (!(ex.getCause() instanceof SQLiteConstraintException)) throw ex;
			this._CombineEntry(p_targetID, p_targetType, p_operationType);
		}
	}
	/**
	 * 删除日志项
	 * @param p_entryID 日志项的唯一标识
	 */
	public void deleteEntry(String p_entryID) {
		String command = "DELETE FROM MWT_MS_BDLOG WHERE ENTRY_ID=?";
		this._dataAccessManager.executeNonQuery(command, p_entryID);
	}
	/**
	 * 删除日志项
	 * @param p_targetID 目标ID
	 * @param p_targetType 目标类型
	 */
	public void deleteEntry(String p_targetID, String p_targetType) {
		String command = "DELETE FROM MWT_MS_BDLOG WHERE TARGET_ID=? AND TARGET_TYPE=?";
		this._dataAccessManager.executeNonQuery(command, p_targetID, p_targetType);
	}
	/**
	 * 删除全部日志项
	 */
	public void deleteAllEntries() {
		this._dataAccessManager.executeNonQuery("DELETE FROM MWT_MS_BDLOG");
	}
	//合并数据
	private void _CombineEntry(String p_targetID, String p_targetType, BusinessDataOperationType p_operationType) {
		// On conflict, any other operation type, INSERT included, leaves the existing entry
		// unchanged.
		switch (p_operationType) {
		case UPDATE:
			this._UpdateEntry(p_targetID, p_targetType, p_operationType);
			break;
		case DELETE:
			this._DeleteEntry(p_targetID, p_targetType, p_operationType);
			break;
		case INSERT_FILE:
			this._InsertFileEntry(p_targetID, p_targetType, p_operationType);
			break;
		case DELETE_FILE:
			this._DeleteFileEntry(p_targetID, p_targetType, p_operationType);
			break;
		default:
			break;
		}
	}
	//删除记录
	private void _DeleteEntry(String p_targetID, String p_targetType, BusinessDataOperationType p_operationType){
		// If the existing entry is still an INSERT, it is removed and the following UPDATE matches
		// no row, so an insert followed by a delete leaves no entry. Otherwise the entry becomes
		// the delete operation.
		String command = "DELETE FROM MWT_MS_BDLOG WHERE TARGET_ID=? AND TARGET_TYPE=? AND OPT_TYPE=?";
		this._dataAccessManager.executeNonQuery(command,p_targetID,p_targetType,BusinessDataOperationType.INSERT.value());
		command = "UPDATE MWT_MS_BDLOG SET OPT_TYPE=?, OPERATOR=?, LAST_OPT_TIME=? WHERE TARGET_ID=? AND TARGET_TYPE=?";
		this._dataAccessManager.executeNonQuery(command,
				p_operationType.value(),
				Platform.getCurrent().getMembership().getCurrentUser().getUserName(),
				new Date(),p_targetID,p_targetType);
	}
	// 更新记录
	private void _UpdateEntry(String p_targetID, String p_targetType, BusinessDataOperationType p_operationType){
		// OPT_TYPE is not touched, so an earlier INSERT or DELETE type is kept and only the
		// operator and time change.
		String command = "UPDATE MWT_MS_BDLOG SET OPERATOR=?, LAST_OPT_TIME=? WHERE TARGET_ID=? AND TARGET_TYPE=?";
		this._dataAccessManager.executeNonQuery(command, 
				Platform.getCurrent().getMembership().getCurrentUser().getUserName(),
				new Date(),p_targetID,p_targetType);
	}
	//插入文件记录
	private void _InsertFileEntry(String p_targetID, String p_targetType, BusinessDataOperationType p_operationType){
		 BusinessDataOperationType oldOptType = this._GetBDOperateType(p_targetID, p_targetType);
		 // Only an old DELETE_FILE is changed, to UPDATE_FILE, so deleting a file and then
		 // inserting it again is logged as an update. Any other old type is left as it is.
		 switch (oldOptType) {
			case DELETE_FILE:
				
				String command = "UPDATE MWT_MS_BDLOG SET OPT_TYPE=?, OPERATOR=?, LAST_OPT_TIME=? WHERE TARGET_ID=? AND TARGET_TYPE=?";
				this._dataAccessManager.executeNonQuery(command, 
						BusinessDataOperationType.UPDATE_FILE.value(),
						Platform.getCurrent().getMembership().getCurrentUser().getUserName(),
						new Date(),p_targetID,p_targetType);
				break;
			
			default:
				break;
			}
	}
	//删除文件记录
	private void _DeleteFileEntry(String p_targetID, String p_targetType, BusinessDataOperationType p_operationType){
		 BusinessDataOperationType oldOptType = this._GetBDOperateType(p_targetID, p_targetType);
		 switch (oldOptType) {
			// INSERT_FILE followed by DELETE_FILE cancels out, and the entry is removed.
			case INSERT_FILE:
				this.deleteEntry(p_targetID, p_targetType);
				break;
			// UPDATE_FILE followed by DELETE_FILE is stored as DELETE_FILE.
			case UPDATE_FILE:
				String command = "UPDATE MWT_MS_BDLOG SET OPT_TYPE=?, OPERATOR=?, LAST_OPT_TIME=? WHERE TARGET_ID=? AND TARGET_TYPE=?";
				this._dataAccessManager.executeNonQuery(command, 
						BusinessDataOperationType.DELETE_FILE.value(),
						Platform.getCurrent().getMembership().getCurrentUser().getUserName(),
						new Date(),p_targetID,p_targetType);
				break;
			default:
				break;
			}
	}
	//获取记录的任务类型
	private BusinessDataOperationType _GetBDOperateType(String p_targetID, String p_targetType){
		// The unique index allows at most one matching row. Its OPT_TYPE is read as text, parsed
		// to an int and mapped back to the enum, and NONE is returned when there is no row.
		DataTable dt = this._dataAccessManager.executeQuery("SELECT * FROM MWT_MS_BDLOG WHERE TARGET_ID=? AND TARGET_TYPE=?"
				, p_targetID,p_targetType);
		if(dt.getRows().size() != 0){
			 return BusinessDataOperationType.valueOf(Integer.parseInt(dt.getRows().get(0).getValue("OPT_TYPE").toString()));
		}
		return BusinessDataOperationType.NONE;
	}
}
