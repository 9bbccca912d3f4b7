/*
 * Runs chains of zip tasks through TaskManager and records every event its listeners receive in
 * events. Events delivered on the main looper are tagged "@main". The ended condition waits until
 * the last recorded event is not a status text; status texts all share the same leading prefix.
 * The tests cover a compress-then-decompress chain, a failing first task that stops the chain, and
 * cancellation.
 */
package nari.mip.util.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import android.os.Looper;

import nari.mip.core.event.EventArgs;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.zip.tasks.CompressZipTask;
import nari.mip.util.zip.tasks.DecompressZipTask;

import org.junit.Test;

public class TaskManagerTest extends PlatformTestCase {
	/**
	 * Shared by all three listeners. JUnit builds a new instance per test, so it starts empty each
	 * time.
	 */
	private final List<String> events = new ArrayList<String>();

	private TaskManager listen(TaskManager p_manager) {
		p_manager.addStatusChangedListener(new Task.OnStatusChangedListener() {
			public void onStatusChanged(Object sender, StatusChangedEventArgs e) {
				// The status text, with "@main" added only when delivered on the main looper.
				events.add(e.getStatus() + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""));
			}
		});
		p_manager.addCompletedListener(new Task.OnCompletedListener() {
			public void onCompleted(Object sender, EventArgs e) {
				events.add("completed" + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""));
			}
		});
		p_manager.addFailedListener(new Task.OnFailedListener() {
			public void onFailed(Object sender, FailedEventArgs e) {
				// Failures carry no thread tag, only the message.
				events.add("failed: " + e.getMessage());
			}
		});
		return p_manager;
	}

	private Callable<Boolean> ended() {
		return new Callable<Boolean>() {
			public Boolean call() {
				// False while nothing is recorded; true once the last event is a completion or a
				// failure.
				return !events.isEmpty() && !events.get(events.size() - 1).startsWith("正在");
			}
		};
	}

	@Test
	public void theTasksRunInTurnAndTheirEventsReachTheMainThread() throws Exception {
		String root = context.getFilesDir().getPath();
		FileUtil.writeAllText(PathUtil.combine(root, "in", "note.txt"), "hello");
		HashMap<String, File[]> files = new HashMap<String, File[]>();
		// The key is the base folder: note.txt is stored relative to it, so it comes out at
		// out/note.txt.
		files.put(PathUtil.combine(root, "in"), new File[] { new File(root, "in/note.txt") });
		String zip = PathUtil.combine(root, "note.zip");

		CompressZipTask compress = new CompressZipTask(files, zip);
		// This task-level listener removes itself while being called. The events list records only
		// listeners on the manager.
		compress.addCompletedListener(new Task.OnCompletedListener() {
			public void onCompleted(Object sender, EventArgs e) {
				((Task) sender).removeCompletedListener(this);
			}
		});
		TaskManager manager = listen(new TaskManager(compress,
				new DecompressZipTask(zip, PathUtil.combine(root, "out"), true, false)));
		manager.execute();
		await(ended());

		// Exactly one status per task and one completion for the whole chain, all on the main
		// looper.
		assertEquals("[正在压缩文件…@main, 正在解压缩文件…@main, completed@main]", events.toString());
		assertEquals("hello", FileUtil.readAllText(PathUtil.combine(root, "out", "note.txt")));
		assertTrue(!new File(zip).exists());
	}

	@Test
	public void aFailingTaskRaisesTheFailedEventAndStopsTheChain() throws Exception {
		String root = context.getFilesDir().getPath();
		// Both tasks read an archive that does not exist.
		TaskManager manager = listen(new TaskManager(new DecompressZipTask(PathUtil.combine(root, "none.zip"), root),
				new DecompressZipTask(PathUtil.combine(root, "none.zip"), root)));
		manager.execute();
		await(ended());

		// The first task's status and its failure make two events; the second task never reports a
		// status.
		assertEquals(2, events.size());
		assertTrue(events.get(1), events.get(1).startsWith("failed: 解压缩文件失败"));
	}

	@Test
	public void aCancelledChainRaisesNoCompletedEventAndRunsNoFurther() throws Exception {
		String root = context.getFilesDir().getPath();
		FileUtil.writeAllText(PathUtil.combine(root, "cancel", "note.txt"), "hello");
		HashMap<String, File[]> files = new HashMap<String, File[]>();
		// The listed file is the folder cancel itself, relative to root.
		files.put(root, new File[] { new File(root, "cancel") });
		String zip = PathUtil.combine(root, "cancel.zip");
		TaskManager manager = listen(new TaskManager(new CompressZipTask(files, zip),
				new DecompressZipTask(zip, PathUtil.combine(root, "cancelled"))));
		manager.execute();
		manager.pause();
		manager.resume();
		// Cancel marks the current task cancelled immediately, after a pause and resume.
		manager.cancel();
		assertTrue(manager.getCurrentTask().isCancelled());
		// Pumps the main looper for about 200 ms so that any late events would arrive before
		// checking that none did.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertFalse(events.contains("completed@main"));
		// The decompress task never ran, so its target folder does not exist.
		assertFalse(new File(root, "cancelled").exists());
	}
}
