/*
 * Checks that ValidateRESTServiceTask judges the server's base URI valid and a port with no
 * listener invalid.
 */
package nari.mip.util.rpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;

import nari.mip.util.PlatformTestCase;

import org.junit.Test;

public class ValidateRESTServiceTaskTest extends PlatformTestCase {
	/**
	 * Runs the task to completion with the base class helper before reading isValid.
	 */
	private boolean validate(URI p_url) throws Exception {
		ValidateRESTServiceTask task = new ValidateRESTServiceTask(p_url);
		runToCompletion(task);
		return task.isValid();
	}

	@Test
	public void aLiveServerIsValidAndAClosedPortIsNot() throws Exception {
		assertTrue(validate(MobileService.getBaseServiceUri()));
		// Binding port 0 takes a free port, and closing the socket leaves a port with nothing
		// listening on it.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertFalse(validate(new URI("http://127.0.0.1:" + closedPort + "/MIPService/")));
	}
}
