/*
 * Checks that the server host, port and SSL flag are kept in the app's shared preferences, that
 * the base service URI is built from them, and that an empty host or a null port is refused.
 */
package nari.mip.util.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import nari.mip.util.PlatformTestCase;
import nari.mip.util.app.configuration.AppConfigurationManager;
import nari.mip.util.exception.BaseException;
import nari.mip.util.rpc.MobileService;

import org.junit.Test;

public class AppConfigurationManagerTest extends PlatformTestCase {
	@Test
	public void theAddressIsKeptInTheSettingsAndTheServerCallsFollowIt() {
		AppConfigurationManager.setAppBaseService("10.0.0.7", "8443");
		AppConfigurationManager.setAppBaseServiceSSL(true);
		// With SSL on, the URI uses https with the given host and port, and ends in /MIPService/.
		assertEquals("https://10.0.0.7:8443/MIPService/", MobileService.getBaseServiceUri().toString());
		// The preferences file is named after the app name given at initialization plus
		// ".defaults".
		assertEquals("10.0.0.7", context.getSharedPreferences("mip.test.defaults", 0).getString(AppConfigurationManager.getAppBaseServiceIPKey(), null));
		// The port key is likewise the app name plus ".baseServicePort".
		assertEquals("mip.test.baseServicePort", AppConfigurationManager.getAppBaseServicePortKey());

		AppConfigurationManager.setAppBaseServiceSSL(false);
		AppConfigurationManager.setAppBaseServicePort("8080");
		// The URI follows the changed port and SSL flag, so it is rebuilt from the settings on
		// each call.
		assertEquals("http://10.0.0.7:8080/MIPService/", MobileService.getBaseServiceUri().toString());
	}

	@Test
	public void anEmptyHostOrPortIsRefused() {
		try {
			AppConfigurationManager.setAppBaseService("", "8080");
			fail();
		} catch (BaseException e) {
		}
		try {
			// A null port is refused, just as an empty host is.
			AppConfigurationManager.setAppBaseServicePort(null);
			fail();
		} catch (BaseException e) {
		}
	}
}
