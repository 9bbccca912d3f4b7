/*
 * Holds the outcome of one service call: a success flag, a hint message, a status code kept as
 * text, a value that is usually JSON, and the entity ID and table name. The typed getters parse
 * the value into objects, lists or arrays through JsonUtil. getResultHint prefers a message
 * derived from the status over the stored hint.
 */
package nari.mip.util.rpc;

import java.io.Serializable;
import java.util.List;

import nari.mip.core.HttpStatusCodeInterpreter;
import nari.mip.core.util.JsonUtil;
import nari.mip.core.util.StringUtil;

public class SyncResponse {
	public static final String	STATUS_NOT_FOUND	= "404";
	public static final String	STATUS_SUCCESS		= "200";
	public static final String	STATUS_ERROR		= "500";
	public static final String	STATUS_DISCARD		= "505";

	private boolean				isSuccessful;
	private String				resultHint;
	private Object				value;
	private Serializable		entityID;
	private String				tableName;
	private String				status;

	public SyncResponse() {

	}

	/**
	 * Marks the response successful and keeps the text as its value.
	 */
	public SyncResponse(String value) {
		this.isSuccessful = true;
		this.value = value;
	}

	public SyncResponse(boolean isSuccessful, String tableName, String entityID) {
		this.isSuccessful = isSuccessful;
		this.tableName = tableName;
		this.entityID = entityID;
	}

	public SyncResponse(boolean isSuccessful, String resultHint,
			String tableName, String entityID) {
		this.isSuccessful = isSuccessful;
		this.resultHint = resultHint;
		this.tableName = tableName;
		this.entityID = entityID;
	}

	public static SyncResponse newInstance() {
		return new SyncResponse();
	}

	/**
	 * Status stays null here, so getResultHint returns the given hint.
	 */
	public static SyncResponse newErrorInstance(String resultHint) {
		SyncResponse result = new SyncResponse(false, resultHint, null, null);
		return result;
	}

	public boolean isSuccessful() {
		return isSuccessful;
	}

	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}

	public Serializable getEntityID() {
		return entityID;
	}

	public void setEntityID(Serializable entityID) {
		this.entityID = entityID;
	}

	/**
	 * When a status is set, the stored hint is ignored and the message for that code is returned
	 * instead, for example "404" gives the message for 404. A status that is not numeric makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public String getResultHint() {
		if (!StringUtil.isNullOrEmpty(status))
			return HttpStatusCodeInterpreter.getMessage(Integer
					.valueOf(status));
		return resultHint;
	}

	public void setResultHint(String resultHint) {
		this.resultHint = resultHint;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public String toJSONString() {
		return JsonUtil.toJSONString(this);
	}

	public <T> T getValue(Class<T> p_class) {
		if (p_class == null)
			return null;
		return vaule2Object(p_class);
	}

	public <T> List<T> getValueForList(Class<T> p_class) {
		if (p_class == null)
			return null;
		// The success flag is not checked here. The value goes through String.valueOf, so a null
		// value is parsed as the text "null".
		return JsonUtil.parseArray(String.valueOf(value), p_class);
	}

	/**
	 * 将成功执行的 value 转换成指定的同步实体类的数组。
	 * 
	 * @param p_class
	 *            指定的同步实体类的类。
	 * @return 转换后的同步实体类的数组。
	 */
	public <T> T[] getValueForArray(Class<T> p_class) {
		if (p_class == null)
			return null;
		// The zero-length array built by Array.newInstance lets toArray create an array of
		// p_class's runtime type.
		return JsonUtil.parseArray(String.valueOf(value), p_class)
				.toArray((T[]) java.lang.reflect.Array.newInstance(p_class, 0));
	}

	public <T> T vaule2Object(Class<T> p_class) {
		// A failed response gives null whatever value it holds, so getValue(Class) also returns
		// null on failure.
		if (!this.isSuccessful)
			return null;
		if (value != null) {
			return JsonUtil.parseObject(String.valueOf(value), p_class);
		}
		return null;
	}

}
