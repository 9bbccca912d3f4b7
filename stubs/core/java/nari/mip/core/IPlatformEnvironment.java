// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the app's folders and mode.
package nari.mip.core;

public interface IPlatformEnvironment {
	enum UserDirectoryType {
		DATA, APPS
	}

	String getCurrentAppID();

	/** The folder of the signed-in user (of the default user while none is signed in). */
	String getCurrentUserSpecialDirectory(UserDirectoryType p_type);

	String getDefaultUserSpecialDirectory(UserDirectoryType p_type);

	String getUsersDirectory();

	String getCurrentAppLogDirectory();

	boolean isDebug();
}
