/*
 * Carries one call to a remote service: the service and plugin names, an action, and a value that
 * is usually JSON text. The class-based constructors read the service and plugin names from the
 * ServiceInfo annotation on the entity class. The entity-based constructor also stores the entity
 * itself, converted to JSON, as the value. Every constructor that takes an action routes it
 * through setAction, so a bootup action is always turned into getAll with the bootup flag set.
 */
package nari.mip.util.rpc;

import java.io.Serializable;

import nari.mip.core.util.JsonUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.sync.ServiceInfo;

/**
 * 同步服务下载请求。
 */
public class SyncRequest {
	public static final String	ACTION_SAVE			= "save";
	public static final String	ACTION_DELETE		= "delete";
	public static final String	ACTION_QUERY		= "query";
	public static final String	ACTION_GET			= "get";
	public static final String	ACTION_GET_ALL		= "getAll";
	public static final String	ACTION_BOOTUP		= "bootup";

	private String				service;
	private String				plugin;
	private String				action;
	private Object				value;
	private String				modifyUserName;
	private Serializable		entityID;
	private String				logID;
	private String				tableName;
	private boolean				bootup;

	public SyncRequest() {

	}

	/**
	 * A null class leaves service and plugin null. A non-null class must carry ServiceInfo, or
	 * getAnnotation returns null and the chained call throws NullPointerException.
	 */
	public SyncRequest(Class<? extends BusinessEntity> p_class) {
		if (p_class != null) {
			this.service = p_class.getAnnotation(ServiceInfo.class).service();
			this.plugin = p_class.getAnnotation(ServiceInfo.class).plugin();

		}
	}

	public SyncRequest(Class<? extends BusinessEntity> p_class,
			String p_action, Object p_value) {
		this(p_class);
		setAction(p_action);

		// A String value is stored as it is, and any other value is first converted to JSON text
		// by JsonUtil.
		if (p_value instanceof String)
			this.value = String.valueOf(p_value);
		else
			this.value = JsonUtil.toJSONString(p_value);
	}

	public SyncRequest(Class<? extends BusinessEntity> p_class, String p_action) {
		this(p_class);
		setAction(p_action);
	}

	/**
	 * A null entity leaves service, plugin and value unset but still sets the action.
	 */
	public SyncRequest(BusinessEntity p_entity, String p_action) {
		if (p_entity != null) {
			this.service = p_entity.getClass()
					.getAnnotation(ServiceInfo.class).service();
			this.plugin = p_entity.getClass().getAnnotation(ServiceInfo.class)
					.plugin();
			value = JsonUtil.toJSONString(p_entity);
		}
		setAction(p_action);
	}

	public static SyncRequest newInstance() {

		return new SyncRequest();
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public Serializable getEntityID() {
		return entityID;
	}

	public void setEntityID(Serializable entityID) {
		this.entityID = entityID;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getModifyUserName() {
		return modifyUserName;
	}

	public void setModifyUserName(String modifyUserName) {
		this.modifyUserName = modifyUserName;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Bootup is matched ignoring case and is never kept as the action. For example,
	 * setAction("BOOTUP") leaves action as "getAll" and isBootup() as true. Any other action
	 * leaves the bootup flag as it was.
	 */
	public void setAction(String action) {
		if (ACTION_BOOTUP.equalsIgnoreCase(action)) {
			bootup = true;
			this.action = ACTION_GET_ALL;
		} else
			this.action = action;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public boolean isBootup() {
		return bootup;
	}

	public void setBootup(boolean bootup) {
		this.bootup = bootup;
	}

	public String getLogID() {
		return logID;
	}

	public void setLogID(String logID) {
		this.logID = logID;
	}

	/**
	 * A null or empty value gives null. A String is parsed directly, and any other object is first
	 * converted to JSON and then parsed into p_class.
	 */
	public <T> T vaule2Object(Class<T> p_class) {
		if (!StringUtil.isNullOrEmpty(value)) {
			if (value instanceof String)
				return JsonUtil.parseObject((String) value, p_class);
			else
				return JsonUtil.parseObject(JsonUtil.toJSONString(value),
						p_class);
		}
		return null;
	}

}
