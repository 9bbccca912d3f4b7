package nari.mip.util;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import nari.mip.core.Platform;
import nari.mip.server.MipServer;
import nari.mip.util.app.configuration.AppConfigurationManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's side of every test: the platform initialized on the app's files directory, a user signed in.
 * The files directory is one for the whole run, as an installed app has one, since the library keeps its paths.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlatformTestCase {
	private static File filesDir;

	/** The MIP server stand-in, one for the run. */
	protected static MipServer server;

	protected Context context;

	@Before
	public void initializePlatform() throws Exception {
		// The directory is made once for the run, because the library keeps the paths from the
		// first initialize.
		if (filesDir == null)
			filesDir = Files.createTempDirectory("mip-files").toFile();
		// getApplicationContext returns this wrapper, so code asking for the application context
		// also gets the overridden files directory.
		context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			public File getFilesDir() {
				return filesDir;
			}

			public Context getApplicationContext() {
				return this;
			}
		};
		// The app name prefixes the settings names, as in mip.test.defaults and
		// mip.test.baseServicePort.
		Platform.initialize(context, "mip.test");
		// Every test starts signed in as tester on system SYS1. Tests that need another user log
		// in again.
		Platform.getCurrent().getMembership().login("tester", "token-1", "SYS1");
		// The server is started once and kept for the run. Each test points the base service at
		// its port again.
		if (server == null)
			server = new MipServer();
		AppConfigurationManager.setAppBaseService("127.0.0.1", String.valueOf(server.getPort()));
	}

	/** A package folder of the signed-in user with an empty bd_package.db3 (its ORM data), as a downloaded package has it. */
	protected static String newPackage(String p_prefix) {
		return newPackage(p_prefix, "bd_package.db3");
	}

	/** A package folder of the signed-in user with an empty database file of that name. */
	protected static String newPackage(String p_prefix, String p_databaseFile) {
		String packageID = p_prefix + "-" + nari.mip.core.util.GuidUtil.newGuid();
		nari.mip.core.util.FileUtil.createFile(nari.mip.core.util.PathUtil.combine(Platform.getCurrent().getEnvironment()
				.getCurrentUserSpecialDirectory(nari.mip.core.IPlatformEnvironment.UserDirectoryType.DATA), packageID, p_databaseFile));
		return packageID;
	}

	/**
	 * Starts the platform's container (bus, sync handler, sync service, scheduler) as an app's activity does, and
	 * lets the scheduler's first sync, 500 ms after the start, pass.
	 */
	protected static void startContainer() throws InterruptedException {
		nari.mip.util.sync.PlatformService.getInstance().startContainer(org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get());
		// 800 ms covers the first sync at 500 ms, with 300 ms to spare.
		Thread.sleep(800);
	}

	/** Runs a task until its completed event has reached the main thread. */
	protected static void runToCompletion(nari.mip.util.task.Task p_task) throws Exception {
		// An array, so the anonymous listener can set the flag.
		final boolean[] done = new boolean[1];
		p_task.addCompletedListener(new nari.mip.util.task.Task.OnCompletedListener() {
			public void onCompleted(Object sender, nari.mip.core.event.EventArgs e) {
				done[0] = true;
			}
		});
		p_task.execute();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
	}

	/** Runs the main looper until the condition holds (background tasks post their events there). */
	protected static void await(Callable<Boolean> p_condition) throws Exception {
		// Gives up after 30 s. Idling the main looper delivers the events that tasks post there.
		long end = System.currentTimeMillis() + 30000;
		while (!p_condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
