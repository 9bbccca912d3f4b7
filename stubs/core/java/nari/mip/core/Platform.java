// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the platform a host app initializes.
// Sign-in is not rebuilt: the host signs a user in with getMembership().login(userName, token, systemID).
package nari.mip.core;

import java.io.File;
import java.net.URI;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteDatabase;

import nari.mip.core.configuration.base.DefaultSettingsManager;
import nari.mip.core.configuration.base.WritableDefaultSettings;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;

public final class Platform {
	private static Platform _current = null;

	private final Context _context;
	private final String _appID;
	private final String _root;
	private final Membership _membership = new Membership();
	private final Device _device = new Device();
	private final IPlatformEnvironment _environment = new Environment();

	private Platform(Context p_context, String p_appID) {
		_context = p_context.getApplicationContext() != null ? p_context.getApplicationContext() : p_context;
		_appID = p_appID;
		_root = PathUtil.combine(_context.getFilesDir().getPath(), "mip");
	}

	public static Platform initialize(Context p_context, String p_appID) {
		_current = new Platform(p_context, p_appID);
		return _current;
	}

	public static Platform getCurrent() {
		return _current;
	}

	public IPlatformEnvironment getEnvironment() {
		return _environment;
	}

	public Membership getMembership() {
		return _membership;
	}

	public Device getDevice() {
		return _device;
	}

	public Context getAppContext() {
		return _context;
	}

	public Context getPlatformContext() {
		return _context;
	}

	public String getVersion() {
		return "2.0";
	}

	private class Environment implements IPlatformEnvironment {
		public String getCurrentAppID() {
			return _appID;
		}

		public String getCurrentUserSpecialDirectory(UserDirectoryType p_type) {
			String userName = _membership.getCurrentUser().getUserName();
			return userName == null ? getDefaultUserSpecialDirectory(p_type)
					: PathUtil.combine(getUsersDirectory(), userName, p_type.name().toLowerCase());
		}

		public String getDefaultUserSpecialDirectory(UserDirectoryType p_type) {
			return PathUtil.combine(_root, p_type.name().toLowerCase());
		}

		public String getUsersDirectory() {
			return PathUtil.combine(_root, "users");
		}

		public String getCurrentAppLogDirectory() {
			return PathUtil.combine(_root, "logs", _appID);
		}

		public boolean isDebug() {
			return (_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		}
	}

	public static class User {
		private final String _userName;

		User(String p_userName) {
			_userName = p_userName;
		}

		public String getUserName() {
			return _userName;
		}
	}

	public class Membership {
		private User _user = new User(null);
		private String _token = null;
		private String _systemID = null;

		/** Signs the user in, and records the user's system in MS_USER of the default business database. */
		public void login(String p_userName, String p_token, String p_systemID) {
			_user = new User(p_userName);
			_token = p_token;
			_systemID = p_systemID;
			File file = new File(PathUtil.combine(_environment.getDefaultUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA), "bd_package.db3"));
			file.getParentFile().mkdirs();
			SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
			try {
				database.execSQL("CREATE TABLE IF NOT EXISTS MS_USER (USER_NAME VARCHAR(42) PRIMARY KEY, SYS_ID VARCHAR(42))");
				database.execSQL("INSERT OR REPLACE INTO MS_USER (USER_NAME, SYS_ID) VALUES (?, ?)", new Object[] { p_userName, p_systemID });
			} finally {
				database.close();
			}
		}

		public User getCurrentUser() {
			return _user;
		}

		public String getToken() {
			return _token;
		}

		public String getSystemID() {
			return _systemID;
		}
	}

	public class Device {
		private final ServiceStatus _serviceStatus = new ServiceStatus();

		public String getDeviceID() {
			android.content.SharedPreferences preferences = _context.getSharedPreferences("mip.device", Context.MODE_PRIVATE);
			String id = preferences.getString("deviceID", null);
			if (id == null) {
				id = GuidUtil.newGuid();
				preferences.edit().putString("deviceID", id).commit();
			}
			return id;
		}

		public ServiceStatus getServiceStatus() {
			return _serviceStatus;
		}
	}

	/** The base service, read from the app's default settings that AppConfigurationManager writes. */
	public class ServiceStatus {
		public URI getBaseServiceUrl() {
			WritableDefaultSettings settings = DefaultSettingsManager.getCurrent().getDefaultAppSettings(_appID);
			String ip = settings.getValue(_appID + ".baseServiceIP");
			if (StringUtil.isNullOrEmpty(ip))
				return null;
			String port = settings.getValue(_appID + ".baseServicePort");
			boolean ssl = Boolean.parseBoolean(settings.getValue(_appID + ".baseServiceSSL"));
			return URI.create((ssl ? "https://" : "http://") + ip + (StringUtil.isNullOrEmpty(port) ? "" : ":" + port) + "/MIPService/");
		}

		public boolean isBaseServiceValid() {
			return getBaseServiceUrl() != null;
		}
	}
}
