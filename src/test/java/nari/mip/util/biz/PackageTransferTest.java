/*
 * Exercises the business-data package lifecycle against the test server from PlatformTestCase. It
 * covers publishing a zip, downloading it through BDPackageManager's task lists, resuming from
 * MS_DOWNLOAD_INFO records, cancelling a transfer, uploading local changes and recording a local
 * upload. The run helper drives any TaskList through a TaskManager and blocks in await until a
 * completed or failed event lands in the shared ended list, so a null result means success and any
 * string is the failure text. initialize must run first so the default database exists and manager
 * is current; ended is shared by run and cancelAtFirstProgress and is cleared before each use.
 */
package nari.mip.util.biz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import nari.mip.core.event.EventArgs;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.util.Equipment;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.biz.tasks.UpdateLocalUploadBDPackageTask;
import nari.mip.util.net.DownloadState;
import nari.mip.util.net.tasks.DownloadTask;
import nari.mip.util.net.tasks.DownloadWithoutTokenTask;
import nari.mip.util.net.tasks.DownloadWithoutTokenTaskCollection;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.DataAccessorFactory;
import nari.mip.util.orm.db.IDataAccessor;
import nari.mip.util.rpc.MobileService;
import nari.mip.util.sync.MobileEntity;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.ProgressChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskList;
import nari.mip.util.task.TaskManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PackageTransferTest extends PlatformTestCase {
	private BDPackageManager manager;
	/**
	 * Outcome markers written by task listeners; run reads only the first entry,
	 * cancelAtFirstProgress adds "cancelled" and "completed".
	 */
	private final List<String> ended = new ArrayList<String>();

	@Before
	public void initialize() {
		// init comes before getCurrent so the default database, whose MS_ tables these tests query
		// and fill, is ready for the manager.
		DataAccessManager.init();
		manager = BDPackageManager.getCurrent();
	}

	/** Runs a task list to its end; returns the failure message, or null when it completed. */
	private String run(TaskList p_tasks) throws Exception {
		// Cleared so an outcome left by an earlier run is not taken as this run's result.
		ended.clear();
		TaskManager taskManager = new TaskManager(p_tasks);
		taskManager.addCompletedListener(new Task.OnCompletedListener() {
			public void onCompleted(Object sender, EventArgs e) {
				ended.add("completed");
			}
		});
		taskManager.addFailedListener(new Task.OnFailedListener() {
			public void onFailed(Object sender, FailedEventArgs e) {
				ended.add(e.getMessage());
			}
		});
		taskManager.execute();
		// Polls until either listener has fired; the listeners add to ended, so the wait ends on
		// the first event of either kind.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !ended.isEmpty();
			}
		});
		// The first recorded outcome decides: the "completed" marker becomes null, anything else
		// is returned as the failure message.
		return "completed".equals(ended.get(0)) ? null : ended.get(0);
	}

	/**
	 * Publishes a fresh package as user "tester" and downloads it, asserting the chain succeeds;
	 * p_reusable picks the package type, which the upload test later sees as "reusable".
	 */
	private String download(boolean p_reusable) throws Exception {
		String id = GuidUtil.newGuid();
		server.publish("tester", BDPackageManagerTest.packageZip(id, "app://j15", "R1", p_reusable));
		assertNull(run(manager.createDownloadBDPackageTaskList(id)));
		return id;
	}

	@Test
	public void aPublishedPackageIsDownloadedInRangesUnzippedAndRecorded() throws Exception {
		String id = download(false);
		// A finished chain leaves the package recorded in the DOWNLOADED state.
		assertEquals(BDPackageState.DOWNLOADED, manager.loadBDPackage(id).getState());
		assertEquals("附件", FileUtil.readAllText(PathUtil.combine(manager.getBDPackageAttachmentDirectory(id), "readme.txt")));
		// The zip is gone once its attachments and database have been unpacked.
		assertFalse(new File(manager.getBDPackageZipPath(id)).exists());
		// The package's own data is reached through a DataAccessManager keyed by the package ID.
		assertEquals("巡视", DataAccessManager.getInstance(id).executeQuery("SELECT TITLE FROM T_TICKET").getRows().get(0).getValue(0));
		int progress = 0;
		// Scans every broadcast for this package's URL and keeps the highest progress value, which
		// must reach 100 by the end of the download.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (intent.getAction().equals("android.intent.action.DownloadTaskBroadcast") && intent.getStringExtra("url").contains(id))
				progress = Math.max(progress, intent.getIntExtra("progress", 0));
		assertEquals(100, progress);

		String global = GuidUtil.newGuid();
		// The extra "G" argument publishes a global package; it is downloaded twice in a row with
		// the second flag set, and both runs must succeed.
		server.publish("tester", BDPackageManagerTest.packageZip(global, "app://j15", "R1", false, "G"));
		assertNull(run(manager.createDownloadBDPackageTaskList(global, true)));
		assertNull(run(manager.createDownloadBDPackageTaskList(global, true)));
		// A global package is recorded under the user name "_GLOBAL" rather than the signed-in
		// user.
		assertEquals("_GLOBAL", DataAccessManager.getDefault().executeQuery("SELECT USER_NAME FROM MS_BDPACKAGE WHERE PKG_ID=?", global).getRows().get(0).getValue(0));
	}

	@Test
	public void aPackageTheServerDoesNotHaveFailsTheChain() throws Exception {
		// An ID the server does not know ends the chain with the server's missing-resource
		// message, and no package record is left behind.
		assertEquals("下载文件失败, 资源文件不存在", run(manager.createDownloadBDPackageTaskList("no-such-package")));
		assertNull(manager.loadBDPackage("no-such-package"));

		String id = GuidUtil.newGuid();
		// The extra META text makes the package fail its format check; the failure must carry the
		// format message and again no record is saved.
		server.publish("tester", BDPackageManagerTest.packageZip(id, "app://j15", "R1", false, "S\ncreateTime=2026年11月30日"));
		String failure = run(manager.createDownloadBDPackageTaskList(id));
		assertTrue(failure, failure != null && failure.contains("业务数据包格式不正确"));
		assertNull(manager.loadBDPackage(id));
	}

	@Test
	public void aBrokenOffDownloadResumesFromItsRecord() throws Exception {
		String id = GuidUtil.newGuid();
		// Builds a half-finished two-part download by hand: with a zip of, say, 1000 bytes, half
		// is 500, the file holds bytes 0–99 and 500–549, and the two records claim ranges 0–499
		// and 500–999 with 100 and 50 bytes done.
		byte[] zip = BDPackageManagerTest.packageZip(id, "app://j15", "R1", true);
		server.publish("tester", zip);
		String url = MobileService.getBaseServiceUri().resolve("rest/0/package/" + id).toString();
		String zipPath = manager.getBDPackageZipPath(id);
		int half = zip.length / 2;
		// Writes only the bytes the records say are done; the gaps are left for the resumed parts
		// to fill.
		RandomAccessFile partial = new RandomAccessFile(FileUtil.createFile(zipPath), "rw");
		partial.write(zip, 0, 100);
		partial.seek(half);
		partial.write(zip, half, 50);
		partial.close();
		DataAccessManager dam = DataAccessManager.getDefault();
		// Each record carries a task ID, the URL, the range's first and last byte, the bytes
		// already written, the total length and the target path.
		dam.executeNonQuery("INSERT INTO MS_DOWNLOAD_INFO VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "t1", url, 0, half - 1, 100, zip.length, zipPath, 2);
		dam.executeNonQuery("INSERT INTO MS_DOWNLOAD_INFO VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "t2", url, half, zip.length - 1, 50, zip.length, zipPath, 2);

		assertNull(run(manager.createDownloadBDPackageTaskList(id)));
		// Only the missing bytes are fetched: for the 1000-byte example, 400 + 450 = 850, which is
		// zip.length - 150.
		assertEquals(zip.length - 150, server.bytesServed(id));
		assertArrayEquals(zip, Files.readAllBytes(new File(zipPath).toPath()));
		// The range records for the URL are removed once the download has completed.
		assertEquals(0, DataAccessManager.getDefault().executeQuery("SELECT * FROM MS_DOWNLOAD_INFO WHERE URL=?", url).getRows().size());

		// records of an earlier, longer version of the file: the server ends the second range early
		DataAccessManager.getDefault().executeNonQuery("INSERT INTO MS_DOWNLOAD_INFO VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "t3", url, 0, half - 1, 100, zip.length + 100, zipPath, 2);
		DataAccessManager.getDefault().executeNonQuery("INSERT INTO MS_DOWNLOAD_INFO VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "t4", url, half, zip.length + 99, 50, zip.length + 100, zipPath, 2);
		// The server stops the second range before the recorded end of zip.length + 99, and the
		// chain fails with the disconnected-connection message.
		assertEquals("下载文件失败, 服务器连接已断开", run(manager.createDownloadBDPackageTaskList(id)));

		// a record of one part of two: the download starts again and completes
		DataAccessManager.getDefault().executeNonQuery("DELETE FROM MS_DOWNLOAD_INFO WHERE URL=?", url);
		DataAccessManager.getDefault().executeNonQuery("INSERT INTO MS_DOWNLOAD_INFO VALUES (?, ?, ?, ?, ?, ?, ?, ?)", "t5", url, half, zip.length - 1, 50, zip.length, zipPath, 2);
		// A snapshot of the bytes served so far, so the next check measures only this run.
		int served = server.bytesServed(id);
		assertNull(run(manager.createDownloadBDPackageTaskList(id)));
		// The lone record is not resumed: the whole zip is served again from the start.
		assertEquals(served + zip.length, server.bytesServed(id));
		assertEquals(0, DataAccessManager.getDefault().executeQuery("SELECT * FROM MS_DOWNLOAD_INFO WHERE URL=?", url).getRows().size());
	}

	@Test
	public void aCancelledDownloadStopsAndIsNotMarkedDownloaded() throws Exception {
		// Builds a stored (level 0, uncompressed) zip with 8 << 20 = 8,388,608 zero bytes, so the
		// transfer is large enough to report progress before it can finish.
		String id = GuidUtil.newGuid();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream output = new ZipOutputStream(bytes);
		output.setLevel(0);
		output.putNextEntry(new ZipEntry("META-INF/META.MF"));
		output.write(("packageID=" + id + "\n").getBytes("UTF-8"));
		output.putNextEntry(new ZipEntry("data.bin"));
		output.write(new byte[8 << 20]);
		output.close();
		server.publish("tester", bytes.toByteArray());
		String url = MobileService.getBaseServiceUri().resolve("rest/0/package/" + id).toString();
		// Base path without an extension; the two tasks write to path.zip and path.bin.
		String path = PathUtil.combine(context.getFilesDir().getPath(), "downloads", id);

		ended.clear();
		// The token download is started now; the token-less task is only given its listeners here
		// and is executed after the first cancel has been seen.
		DownloadTask download = new DownloadTask(url, path + ".zip");
		cancelAtFirstProgress(download);
		download.execute();
		final DownloadWithoutTokenTask withoutToken = new DownloadWithoutTokenTask(url, path + ".bin");
		cancelAtFirstProgress(withoutToken);
		// Waits until a progress listener has cancelled the first task.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ended.contains("cancelled");
			}
		});
		// AsyncTasks run one after another: once the second task has ended, the first one's part has too
		withoutToken.execute();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return withoutToken.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		// Runs the callbacks still queued on the main looper, so a late completed event would show
		// up before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ended.contains("completed"));
		// The cancelled download left a file shorter than the full zip.
		assertTrue(new File(path + ".zip").length() < bytes.size());
		// A cancelled token-less task reports FAILED as its state.
		assertEquals(DownloadState.FAILED, withoutToken.getState());
	}

	/** Has the task cancelled at its first progress; its completion is recorded in ended. */
	private void cancelAtFirstProgress(final Task p_task) {
		// Progress may be reported more than once, so "cancelled" can be added repeatedly; callers
		// only test whether it is contained.
		p_task.addProgressChangedListener(new Task.OnProgressChangedListener() {
			public void onProgressChanged(Object sender, ProgressChangedEventArgs e) {
				p_task.cancel();
				ended.add("cancelled");
			}
		});
		p_task.addCompletedListener(new Task.OnCompletedListener() {
			public void onCompleted(Object sender, EventArgs e) {
				ended.add("completed");
			}
		});
	}

	@Test
	public void theChangesOfADownloadedPackageAreUploaded() throws Exception {
		startContainer();
		// A reusable package, so the upload below carries the type "reusable".
		String id = download(true);
		BusinessDataManager tickets = BusinessDataManager.getInstance(id, "T_TICKET");
		// A new ticket is added, with an attachment file written into the package and logged
		// against it.
		BusinessData ticket = tickets.createBusinessData();
		ticket.setValue("TITLE", "消缺");
		tickets.saveBusinessData(ticket);
		FileUtil.writeAllText(PathUtil.combine(manager.getBDPackageAttachmentDirectory(id), "a.jpg"), "jpg");
		tickets.newAttachmentDataLog(ticket.getID(), "PHOTO", "a.jpg");
		// Row t0 from the published package is edited and then deleted, so the upload must carry
		// it as a delete entry.
		BusinessData existing = tickets.loadBusinessData("t0");
		existing.setValue("TITLE", "复查");
		tickets.saveBusinessData(existing);
		tickets.deleteBusinessData("t0");
		// An ORM entity saved in a separate package; the uploaded data.json is expected to include
		// it.
		IDataAccessor accessor = DataAccessorFactory.create(newPackage("j16"), false);
		accessor.creatDataTable(Equipment.class);
		MobileEntity.newInstance(new Equipment("u1", "主变", 220), accessor).saveWithoutSync();

		// Uploads received before this run; the new one is read at that index.
		int before = server.uploads().size();
		assertNull(run(manager.createUploadBDPackageTaskList(id)));
		assertEquals(BDPackageState.UPLOADED, manager.loadBDPackage(id).getState());
		Map<String, Object> upload = server.uploads().get(before);
		assertEquals(id, upload.get("packageID"));
		assertEquals("reusable", upload.get("packageType"));
		Map<String, String> files = new HashMap<String, String>();
		// Reads every zip entry into a name-to-text map; readAll reads only the current entry.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream((byte[]) upload.get("packageFile")));
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			files.put(entry.getName(), new String(readAll(zip), "UTF-8"));
		assertTrue(files.get("data.xml"), files.get("data.xml").contains("<TITLE>消缺</TITLE>"));
		assertTrue(files.get("data.xml").contains("<FileName>a.jpg</FileName>"));
		// The deleted row travels as a "D" entry with only its key and the modifying user.
		assertTrue(files.get("data.xml").contains("<Entry action=\"D\" tableName=\"T_TICKET\" modifyUserName=\"tester\"><OBJ_ID>t0</OBJ_ID></Entry>"));
		assertTrue(files.get("data.json").contains("\"entityID\":\"u1\""));
		assertEquals("jpg", files.get("Attachments/a.jpg"));
	}

	@Test
	public void aLocalUploadStopsAtTheZipAndIsRecordedAsHandled() throws Exception {
		startContainer();
		String id = download(false);
		// One local change so the package has something to upload.
		BusinessDataManager.getInstance(id, "T_TICKET").newBusinessData();
		int before = server.uploads().size();
		// A local upload writes data.zip into the upload directory and sends nothing to the
		// server.
		assertNull(run(manager.createLocalUploadBDPackageTaskList(id)));
		assertTrue(new File(manager.getBDPackageUploadDirectory(id), "data.zip").exists());
		assertEquals(before, server.uploads().size());

		// Recording the local upload is a separate task list; it moves the package to HANDLED and
		// adds exactly one MS_UPLOAD_BDPACKAGE row.
		TaskList record = new TaskList(new UpdateLocalUploadBDPackageTask(manager.loadBDPackage(id), id));
		assertNull(run(record));
		assertEquals(BDPackageState.HANDLED, manager.loadBDPackage(id).getState());
		assertEquals(1, DataAccessManager.getDefault().executeQuery("SELECT * FROM MS_UPLOAD_BDPACKAGE WHERE PKG_ID=?", id).getRows().size());
	}

	@Test
	public void aFileIsDownloadedWithoutSendingTheToken() throws Exception {
		String id = GuidUtil.newGuid();
		byte[] zip = BDPackageManagerTest.packageZip(id, "app://j17", "R1", false);
		server.publish("tester", zip);
		String url = MobileService.getBaseServiceUri().resolve("rest/0/package/" + id).toString();
		String path = PathUtil.combine(context.getFilesDir().getPath(), "downloads", id + ".zip");
		DownloadWithoutTokenTask task = new DownloadWithoutTokenTask(url, path);
		DownloadWithoutTokenTaskCollection tasks = new DownloadWithoutTokenTaskCollection();
		tasks.add(task);
		// The collection finds a task by its URL.
		assertSame(task, tasks.get(url));

		assertNull(run(new TaskList(task)));
		assertArrayEquals(zip, Files.readAllBytes(new File(path).toPath()));
		// The request for this file carried neither a token header nor a user-name header.
		assertFalse(server.lastHeaders("rest/0/package/" + id).contains("token"));
		assertFalse(server.lastHeaders("rest/0/package/" + id).contains("username"));
	}

	private static byte[] readAll(ZipInputStream p_input) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Reads byte by byte until the stream returns -1 at the end of the current zip entry.
		for (int b; (b = p_input.read()) != -1;)
			bytes.write(b);
		return bytes.toByteArray();
	}
}
