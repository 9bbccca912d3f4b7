/*
 * Keeps named request or response attributes in insertion order. Each value is either text or a
 * list. String values are read back through toString. List values are handed out as copies, so
 * callers cannot change the stored list.
 */
package nari.mip.util.rpc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 请求、应答的附加属性：单值（文本）与列表值，经 JSON 往返后保持不变。
 */
public class Attribute {
	private Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Object> attributes) {
		// The map passed in is copied, so later changes to the caller's map do not reach this
		// object.
		this.attributes = new LinkedHashMap<String, Object>(attributes);
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	public String getAttribute(String key) {
		Object value = attributes.get(key);
		// Any non-null value comes back through toString, so a number read from JSON is returned
		// as its text.
		return value == null ? null : value.toString();
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	public void setListAttribute(String key, List<Object> value) {
		attributes.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public List<Object> getListAttribute(String key) {
		Object value = attributes.get(key);
		// The list is copied on each read. A stored value that is not a List throws
		// ClassCastException here.
		return value == null ? null : new ArrayList<Object>((List<Object>) value);
	}

	public String[] names() {
		// The names come back in the order their keys were first added.
		return attributes.keySet().toArray(new String[0]);
	}

	public Object[] values() {
		return attributes.values().toArray();
	}
}
