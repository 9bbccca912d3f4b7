/*
 * ORMLite entity for rows of T_MIP_BDLOG, each recording one operation on another entity: which
 * entity, in which table, with what action, by whom and when, along with its service, plugin,
 * value and sync state. It overrides the base getters for table name, service and plugin to return
 * its stored fields instead of annotation values, so a sync request built from a DataLog uses
 * those stored values. Two logs are equal when their id and table name match, and hashCode uses
 * the same pair. toDataLogVO copies the fields into a plain object without ORM annotations.
 */
package nari.mip.util.orm.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Date;

import nari.mip.core.util.StringUtil;

@DatabaseTable(tableName = "T_MIP_BDLOG")
public class DataLog extends BusinessEntity
{
	public final static String STATUS_SYNC	= "U";	//已同步
	public final static String STATUS_LOCK	= "L";	//已锁定
	public final static String STATUS_INIT	= "I";	//待同步
	
	private static final long serialVersionUID = -8246721927058826757L;
	
	/**
	 * The primary key, and also what entityId() returns for a DataLog. useGetSet makes ORMLite go
	 * through the getters and setters.
	 */
	@DatabaseField(columnName = "ID", id = true, canBeNull = false, dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					id = null;
	
	@DatabaseField(columnName = "ENTITY_ID", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					entityID = null;
	
	/**
	 * Holds the name of the target entity's table in column TARGET_TYPE, not the name of this log
	 * table.
	 */
	@DatabaseField(columnName = "TARGET_TYPE", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					tableName = null;
	
	/**
	 * Stored as a single character; '\0' means no action has been set.
	 */
	@DatabaseField(columnName = "OPT_TYPE", dataType = com.j256.ormlite.field.DataType.CHAR, useGetSet = true)
	private char 					action = '\0';
	
	@DatabaseField(columnName = "OPERATOR", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					modifyUserName = null;
	
	/**
	 * Both timestamps default to the moment the object is built, until a setter or a database load
	 * replaces them.
	 */
	@DatabaseField(columnName = "LAST_OPT_TIME", dataType = com.j256.ormlite.field.DataType.DATE, useGetSet = true)
	private Date 					optTime = new Date();
	
	@DatabaseField(columnName = "CREATE_TIME", dataType = com.j256.ormlite.field.DataType.DATE, useGetSet = true)
	private Date 					createTime = new Date();

	@DatabaseField(columnName = "TARGET_CLASS", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					targetClass = null;
	
	@DatabaseField(columnName = "TARGET_PATH", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					targetPath = null;
	
	@DatabaseField(columnName = "SERVICE_ID", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					service = null;
	
	@DatabaseField(columnName = "PLUGIN_ID", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					plugin = null;
	
	@DatabaseField(columnName = "ENTITY_VALUE", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					value = null;
	
	/**
	 * New logs start in STATUS_INIT.
	 */
	@DatabaseField(columnName = "SYNC_STATUS", dataType = com.j256.ormlite.field.DataType.STRING, useGetSet = true)
	private String 					syncStatus = STATUS_INIT;
	
	public String getId() {
		return id;
	}

	public void setId(String p_id) {
		this.id = p_id;
	}
	
	public String getEntityID() {
		return entityID;
	}

	public void setEntityID(String p_entityID) {
		this.entityID = p_entityID;
	}
	
	/**
	 * Returns the stored target table name. The static BusinessEntity.getTableName(DataLog.class)
	 * still returns T_MIP_BDLOG.
	 */
	@Override
	public String getTableName() {
		return tableName;
	}

	public void setTableName(String p_tableName) {
		this.tableName = p_tableName;
	}
	
	public char getAction() {
		return action;
	}

	public void setAction(char p_action) {
		this.action = p_action;
	}
	
	public String getModifyUserName() {
		return modifyUserName;
	}

	public void setModifyUserName(String p_modifyUserName) {
		this.modifyUserName = p_modifyUserName;
	}

	public Date getOptTime() {
		return optTime;
	}

	public void setOptTime(Date p_optTime) {
		this.optTime = p_optTime;
	}
	
	public String getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(String p_targetClass) {
		this.targetClass = p_targetClass;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(String p_targetPath) {
		this.targetPath = p_targetPath;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String p_value) {
		this.value = p_value;
	}

	/**
	 * Returns the stored field, where the base class reads the ServiceInfo annotation; getPlugin
	 * does the same.
	 */
	@Override
	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	@Override
	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public String getSyncStatus() {
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus) {
		this.syncStatus = syncStatus;
	}
	/**
	 * Copies every field except createTime, targetClass, targetPath and syncStatus, and puts the
	 * id into logID.
	 */
	public DataLogVO toDataLogVO()
	{
		DataLogVO result = new DataLogVO();
		result.setLogID(this.id);
		result.setAction(this.action);
		result.setEntityID(this.entityID);
		result.setModifyUserName(this.modifyUserName);
		result.setOptTime(this.optTime);
		result.setPlugin(this.plugin);
		result.setService(this.service);
		result.setTableName(this.tableName);
		result.setValue(this.value);
		return result;
	}
	
	/**
	 * Compares only the id and the target table name; all other fields are ignored.
	 */
	@Override
	public boolean equals(Object p_Object) 
	{
		if (p_Object == null)
		{
			return false;
		}
		
        if (!(p_Object instanceof DataLog)) 
        {
            return false;
        } 
        else
        {
        	DataLog info = (DataLog) p_Object;
        	if (StringUtil.isEqual(getId(), info.getId()) && StringUtil.isEqual(getTableName(), info.getTableName()))
        	{
        		 return true;
        	}
        	else
        	{
        		return false;
        	}
        }
    }  

	/**
	 * Built from the same two values that equals compares, so equal logs hash alike.
	 * Arrays.hashCode accepts null elements.
	 */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(new Object[] { getId(), getTableName() });
	}
}
