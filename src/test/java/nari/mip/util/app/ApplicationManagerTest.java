package nari.mip.util.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import nari.mip.util.PlatformTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ApplicationManagerTest extends PlatformTestCase {
	@Test
	public void anAppUrlNamesThePackageAndItsEntryActivity() {
		AppUrl url = AppUrl.parse("app://com.nari.inspect");
		assertEquals("com.nari.inspect", url.getPackageName());
		assertEquals("com.nari.inspect.EntryActivity", url.getEntryActivityFullName());
		// The scheme is matched case-insensitively. Backslashes and runs of slashes become single
		// dots, trailing separators are dropped, and toString gives the entry activity's full
		// name.
		assertEquals("com.nari.inspect.task.list.EntryActivity", AppUrl.parse("APP://com.nari.inspect\\task//list\\/").toString());
		try {
			// A scheme other than app is refused with ApplicationRuntimeException, but an empty
			// string is refused with IllegalArgumentException.
			AppUrl.parse("http://com.nari.inspect");
			fail();
		} catch (ApplicationRuntimeException e) {
		}
		try {
			AppUrl.parse("");
			fail();
		} catch (IllegalArgumentException e) {
		}
	}

	@Test
	public void theEntryActivityOfAnInstalledAppIsStartedWithTheArgs() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.nari.inspect";
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = info.packageName;
		activity.name = "com.nari.inspect.task.EntryActivity";
		info.activities = new ActivityInfo[] { activity };
		// Robolectric's package manager is told that a package with the task entry activity is
		// installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

		// An app counts as present only when its package has the entry activity for the URL's
		// path.
		assertTrue(ApplicationManager.getCurrent().exists(AppUrl.parse("app://com.nari.inspect/task")));
		// The trailing slash does not change the activity chosen, and the arguments are passed on
		// as given.
		ApplicationManager.getCurrent().execute("app://com.nari.inspect/task/", "t1", "巡视");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.nari.inspect.task.EntryActivity", started.getComponent().getClassName());
		// The arguments travel as a string-array extra named "args".
		assertArrayEquals(new String[] { "t1", "巡视" }, started.getStringArrayExtra("args"));
		// The intent must carry FLAG_ACTIVITY_NEW_TASK, as Android requires when an activity is
		// started from outside an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		assertFalse(ApplicationManager.getCurrent().exists(AppUrl.parse("app://com.nari.missing")));
		try {
			// The package is installed, but it has no entry activity for "other". The error names
			// the class that was looked for.
			ApplicationManager.getCurrent().execute("app://com.nari.inspect/other");
			fail();
		} catch (ApplicationRuntimeException e) {
			assertTrue(e.getMessage().contains("com.nari.inspect.other.EntryActivity"));
		}
	}
}
