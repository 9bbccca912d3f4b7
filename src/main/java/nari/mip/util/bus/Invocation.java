/*
 * Carries one call's named parameters and a serializable target. Values live in a lazily created
 * map. Null values are stored as empty strings, and blank strings read back as null.
 */
package nari.mip.util.bus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Invocation {
	private Serializable target;
	private Map<String, Object> input;


	public Invocation(Serializable target) {
		this.target = target;
	}

	/**
	 * Because null is stored as "", getValue(name) later returns null for it, just as for an
	 * absent key.
	 */
	public void setValue(String name, Object value) {
		if (name == null) {
			throw new IllegalArgumentException("Name 不能为空!");
		}
		if (value == null)
			value = "";
		getInput().put(name, value);
	}

	public String getValue(String name) {
		// A value that is not a String throws ClassCastException here.
		String value = (String) getInput().get(name);
		if (value != null && value.trim().length() == 0)
			value = null;
		return value;
	}


	public <T> T getValue(String name, Class<T> type) {
		return (T) getInput().get(name);
	}

	public Serializable getTarget() {
		return target;
	}

	public Map<String, Object> getShared() {
			// Puts target into the live input map under "target", so later getValue calls also see
			// it; the map returned is that same map.
			Map<String, Object> shared = getInput(); 
			input.put("target", target);
		return shared;
	}


	private Map<String, Object> getInput() {
		if (input == null) {
			input = new HashMap<String, Object>();
		}
		return input;
	}
}
