package nari.mip.util.rpc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.Callable;

import nari.mip.core.event.EventArgs;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.task.Task;

import org.junit.Test;

public class ValidateRESTServiceTaskTest extends PlatformTestCase {
	private boolean validate(URI p_url) throws Exception {
		final ValidateRESTServiceTask task = new ValidateRESTServiceTask(p_url);
		final boolean[] done = new boolean[1];
		task.addCompletedListener(new Task.OnCompletedListener() {
			public void onCompleted(Object sender, EventArgs e) {
				done[0] = true;
			}
		});
		task.execute();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return task.isValid();
	}

	@Test
	public void aLiveServerIsValidAndAClosedPortIsNot() throws Exception {
		assertTrue(validate(MobileService.getBaseServiceUri()));
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertFalse(validate(new URI("http://127.0.0.1:" + closedPort + "/MIPService/")));
	}
}
