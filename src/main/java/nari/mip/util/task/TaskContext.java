/*
 * Key-value bag handed to tasks, backed by a ConcurrentHashMap. Keys are upper-cased on both get
 * and set, so "id" and "ID" name the same entry. A null or empty key reads as null and is never
 * stored, and set returns the previous value.
 */
package nari.mip.util.task;

import java.util.concurrent.ConcurrentHashMap;

import nari.mip.core.util.StringUtil;

public class TaskContext {

	private ConcurrentHashMap<String, Object> _map = new ConcurrentHashMap<String, Object>();

	public Object get(String p_key) {
		if(StringUtil.isNullOrEmpty(p_key)) {
			return null;
		}
		else {
			return this._map.get(p_key.toUpperCase()); 
		}
	}

	public Object set(String p_key, Object p_value) {
		if(StringUtil.isNullOrEmpty(p_key)) {
			return null;
		}
		else {
			return this._map.put(p_key.toUpperCase(), p_value); 
		}
	}

}
