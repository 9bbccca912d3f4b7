// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the status and text of a REST answer.
package nari.mip.core.rpc;

import nari.mip.core.HttpStatusCodeInterpreter;

import org.json.JSONArray;
import org.json.JSONException;

public class RestResult {
	private final int _statusCode;
	private final String _text;
	private final String _message;

	public RestResult(int p_statusCode, String p_text, String p_message) {
		_statusCode = p_statusCode;
		_text = p_text;
		_message = p_message != null ? p_message : HttpStatusCodeInterpreter.getMessage(p_statusCode);
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public boolean isSuccessful() {
		return _statusCode >= 200 && _statusCode < 300;
	}

	public String getText() {
		return _text;
	}

	public JSONArray getJSONArray() throws JSONException {
		return new JSONArray(_text);
	}

	public String getMessage() {
		return _message;
	}

	@Override
	public String toString() {
		return _statusCode + " " + (_text != null ? _text : _message);
	}
}
