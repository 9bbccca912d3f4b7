/*
 * Keeps query criteria as name and value pairs in insertion order.
 */
package nari.mip.util.sync;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 查询条件：按加入顺序保存的“名称 → 值”对。
 */
public class CriteriaAttribute {
	/**
	 * Setting a name again replaces its value but keeps its first position, as LinkedHashMap does.
	 */
	private final Map<String, Object> attribute = new LinkedHashMap<String, Object>();

	public void setAttribute(String p_name, Object p_value) {
		attribute.put(p_name, p_value);
	}

	public Object getAttribute(String p_name) {
		return attribute.get(p_name);
	}

	public Map<String, Object> getAttribute() {
		// The live map is returned, so a caller's changes go straight into the criteria.
		return attribute;
	}

	public String[] getNames() {
		return attribute.keySet().toArray(new String[0]);
	}

	public boolean isEmpty() {
		return attribute.isEmpty();
	}

	public void clear() {
		attribute.clear();
	}
}
