// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: hands out each app's default settings.
package nari.mip.core.configuration.base;

import android.content.Context;

import nari.mip.core.Platform;

public final class DefaultSettingsManager {
	private static final DefaultSettingsManager _current = new DefaultSettingsManager();

	public static DefaultSettingsManager getCurrent() {
		return _current;
	}

	public WritableDefaultSettings getDefaultAppSettings(String p_appID) {
		return new WritableDefaultSettings(Platform.getCurrent().getAppContext()
				.getSharedPreferences(p_appID + ".defaults", Context.MODE_PRIVATE));
	}
}
