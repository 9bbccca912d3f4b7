/*
 * Plain data carrier for a DataLog without ORM mapping. formDatalog copies the same fields that
 * DataLog.toDataLogVO copies.
 */
package nari.mip.util.orm.model;

import java.util.Date;

public class DataLogVO
{
	private String 					logID = null;
	private String 					entityID = null;
	private String 					tableName = null;
	private char 					action = '\0';
	private String 					modifyUserName = null;
	private String 					value = null;
	private String 					service = null;
	private String 					plugin = null;
	private Date 					optTime = null;
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public char getAction() {
		return action;
	}
	public void setAction(char action) {
		this.action = action;
	}
	public String getModifyUserName() {
		return modifyUserName;
	}
	public void setModifyUserName(String modifyUserName) {
		this.modifyUserName = modifyUserName;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getService() {
		return service;
	}
	public void setService(String service) {
		this.service = service;
	}
	public String getPlugin() {
		return plugin;
	}
	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}
	public String getEntityID() {
		return entityID;
	}
	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}
	public Date getOptTime() {
		return optTime;
	}
	public void setOptTime(Date optTime) {
		this.optTime = optTime;
	}
	public String getLogID() {
		return logID;
	}
	public void setLogID(String logID) {
		this.logID = logID;
	}	
	
	/**
	 * Performs the same mapping as DataLog.toDataLogVO, with the log id going into logID. A null
	 * argument throws a NullPointerException.
	 */
	public static DataLogVO formDatalog(DataLog p_dataLog)
	{
		DataLogVO dataLogVO = new DataLogVO();
		
		dataLogVO.setLogID(p_dataLog.getId());
		dataLogVO.setEntityID(p_dataLog.getEntityID());
		dataLogVO.setAction(p_dataLog.getAction());
		dataLogVO.setModifyUserName(p_dataLog.getModifyUserName());
		dataLogVO.setTableName(p_dataLog.getTableName());
		dataLogVO.setValue(p_dataLog.getValue());
		dataLogVO.setService(p_dataLog.getService());
		dataLogVO.setPlugin(p_dataLog.getPlugin());
		dataLogVO.setOptTime(p_dataLog.getOptTime());	

		return dataLogVO;
	}
}
