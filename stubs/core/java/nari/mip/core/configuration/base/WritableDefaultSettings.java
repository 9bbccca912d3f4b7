// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: an app's settings, kept in SharedPreferences.
package nari.mip.core.configuration.base;

import android.content.SharedPreferences;

public class WritableDefaultSettings {
	private final SharedPreferences _preferences;
	private SharedPreferences.Editor _editor;

	WritableDefaultSettings(SharedPreferences p_preferences) {
		_preferences = p_preferences;
	}

	public String getValue(String p_key) {
		return _preferences.getString(p_key, null);
	}

	public void setValue(String p_key, String p_value) {
		if (_editor == null)
			_editor = _preferences.edit();
		_editor.putString(p_key, p_value);
	}

	public void acceptChanges() {
		if (_editor != null)
			_editor.commit();
		_editor = null;
	}
}
