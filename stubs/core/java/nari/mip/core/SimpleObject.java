// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: a serializable JSON object with a setter.
package nari.mip.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SimpleObject extends JSONObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public SimpleObject() {
		super();
	}

	public SimpleObject(String p_jsonString) throws JSONException {
		super(p_jsonString);
	}

	public SimpleObject(JSONTokener p_from) throws JSONException {
		super(p_from);
	}

	public void set(String p_key, Object p_value) {
		try {
			put(p_key, p_value == null ? JSONObject.NULL : p_value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
