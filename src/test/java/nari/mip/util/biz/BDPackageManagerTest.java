/*
 * Checks the business package manager against local package rows and folders and against packages
 * published on the server. It covers listing, filtering, state changes, details, releasing and
 * deleting, and the refusal of a call made with an empty token.
 */
package nari.mip.util.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.database.sqlite.SQLiteDatabase;

import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.biz.tasks.DeleteBDPackageInfoTask;
import nari.mip.util.biz.tasks.LoadBDPackagesTask;
import nari.mip.util.biz.tasks.QueryBDPackagesDetailsTask;
import nari.mip.util.biz.tasks.QueryBDPackagesTask;
import nari.mip.util.orm.DataAccessManager;

import org.junit.Before;
import org.junit.Test;

public class BDPackageManagerTest extends PlatformTestCase {
	private BDPackageManager manager;

	@Before
	public void initialize() {
		// The default database is initialized before the manager is obtained.
		DataAccessManager.init();
		manager = BDPackageManager.getCurrent();
	}

	/**
	 * A published package as the server has it: META-INF/META.MF, the package's data.db3 (T_TICKET with a key, one
	 * row) and an Attachments folder.
	 */
	public static byte[] packageZip(String p_packageID, String p_appUrl, String p_regulationID, boolean p_reusable) throws Exception {
		// Type S is used by default, for the user's own package.
		return packageZip(p_packageID, p_appUrl, p_regulationID, p_reusable, "S");
	}

	/** A package zip of that type (S for the user's, G for a global one). */
	public static byte[] packageZip(String p_packageID, String p_appUrl, String p_regulationID, boolean p_reusable, String p_type) throws Exception {
		// A GUID file name in the cache directory keeps each built database apart.
		File db = new File(Platform.getCurrent().getAppContext().getCacheDir(), GuidUtil.newGuid() + ".db3");
		SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db, null);
		// The package database has one table with a primary key and one row.
		database.execSQL("CREATE TABLE T_TICKET (OBJ_ID VARCHAR(42) PRIMARY KEY, TITLE VARCHAR(64), PHOTO VARCHAR(64))");
		database.execSQL("INSERT INTO T_TICKET VALUES ('t0', '巡视', NULL)");
		database.close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("META-INF/META.MF"));
		// META.MF holds key=value lines: name, type, reusable flag, template id, package id and
		// handler URL.
		zip.write(("createTime=2026-11-30 08:00:00\npackageName=巡视包\npackageType=" + p_type + "\nisReusable=" + p_reusable
				+ "\ntemplateID=" + p_regulationID + "\npackageID=" + p_packageID + "\nhandler=" + p_appUrl + "\n").getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("data.db3"));
		FileInputStream input = new FileInputStream(db);
		// The database file is copied into the zip one byte at a time.
		for (int b; (b = input.read()) != -1;)
			zip.write(b);
		input.close();
		zip.putNextEntry(new ZipEntry("Attachments/readme.txt"));
		zip.write("附件".getBytes("UTF-8"));
		zip.close();
		return bytes.toByteArray();
	}

	/** A local package row and folder. */
	private void local(String p_id, String p_user, String p_appUrl, BDPackageState p_state) {
		// The day of CREATE_TIME is 10 + id length % 15, so ids of different lengths get different
		// days.
		DataAccessManager.getDefault().executeNonQuery("INSERT INTO MS_BDPACKAGE (PKG_ID, PKG_NAME, REG_ID, USER_NAME, APP_URL, CREATE_TIME, STATE, ISREUSABLE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				p_id, "包" + p_id, "R1", p_user, p_appUrl, "2026-11-" + (10 + p_id.length() % 15) + " 08:00:00", p_state.value(), "F");
		// The "_GLOBAL" user's packages are kept under the global directory, chosen by the second
		// argument. Each package gets an upload/data.xml and an empty data.db3.
		FileUtil.writeAllText(PathUtil.combine(manager.getBDPackageDirectory(p_id, "_GLOBAL".equals(p_user)), "upload", "data.xml"), "<Entries/>");
		FileUtil.writeAllText(PathUtil.combine(manager.getBDPackageDirectory(p_id, "_GLOBAL".equals(p_user)), "data.db3"), "");
	}

	private static String ids(BDPackage[] p_packages) {
		// The ids are sorted, so these assertions do not depend on the order the manager returns.
		String[] ids = new String[p_packages.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = p_packages[i].getPackageID();
		Arrays.sort(ids);
		return Arrays.toString(ids);
	}

	@Test
	public void theLocalPackagesOfTheUserAndOfGlobalAreListedChangedAndRemoved() throws Exception {
		// A fresh app URL for each run keeps these packages apart from other tests' rows, because
		// the files directory lasts for the whole run.
		String app = "app://j13." + GuidUtil.nextSequence();
		local("a" + app.hashCode(), "tester", app, BDPackageState.DOWNLOADED);
		// The "bb" id is one character longer than the "a" id, so its CREATE_TIME is one day
		// later.
		local("bb" + app.hashCode(), "_GLOBAL", app, BDPackageState.UPLOADED);
		local("ccc" + app.hashCode(), "someone", app, BDPackageState.DOWNLOADED);
		String a = "a" + app.hashCode(), b = "bb" + app.hashCode(), c = "ccc" + app.hashCode();

		// Only the signed-in user's packages and global ones are listed, not another user's.
		assertEquals("[" + a + ", " + b + "]", ids(manager.loadBDPackages(app)));
		// The newer package, bb, comes first.
		assertEquals(b, manager.loadBDPackages(app)[0].getPackageID());
		assertEquals("包" + a, manager.loadBDPackage(a).getPackageName());
		// Another user's package cannot be loaded by id.
		assertNull(manager.loadBDPackage(c));
		// Loading by ids also leaves out the other user's package.
		assertEquals("[" + a + ", " + b + "]", ids(manager.loadBDPackagesByPackageIDs(new String[] { a, b, c })));
		// Of the two listed packages, only the DOWNLOADED one counts as not yet uploaded.
		assertEquals("[" + a + "]", ids(manager.loadUnUploadedBDPackages(app)));
		assertTrue(manager.updateBDPackageState(a, BDPackageState.UPLOADED));
		assertEquals(BDPackageState.UPLOADED, manager.loadBDPackage(a).getState());
		LoadBDPackagesTask load = new LoadBDPackagesTask(app);
		runToCompletion(load);
		assertEquals("[" + a + ", " + b + "]", ids(load.getPackages()));

		// The package database is opened first, so release has an open instance to close before
		// the files are deleted.
		DataAccessManager.getInstance(a);
		manager.releaseBDPackages(a);
		runToCompletion(new DeleteBDPackageInfoTask(manager.loadBDPackage(a)));
		assertNull(manager.loadBDPackage(a));
		// Deleting the package info removes the row and data.db3 but keeps the upload folder.
		assertFalse(new File(manager.getBDPackageDirectory(a), "data.db3").exists());
		assertTrue(new File(manager.getBDPackageUploadDirectory(a), "data.xml").exists());
		manager.deleteBDPackages(b);
		// deleteBDPackages removes the global package's whole folder.
		assertFalse(new File(manager.getBDPackageDirectory(b, true)).exists());
		assertEquals("[]", ids(manager.loadBDPackages(app)));
	}

	@Test
	public void thePublishedPackagesAreListedLessTheLocalOnesWithTheirDetailsAndRemoved() throws Exception {
		String p1 = GuidUtil.newGuid(), p2 = GuidUtil.newGuid(), p3 = GuidUtil.newGuid();
		String app = "app://j14." + GuidUtil.nextSequence();
		// Three packages are published. p2 is under a different app URL, and p3 also exists
		// locally.
		server.publish("tester", packageZip(p1, app, "R1", false));
		server.publish("tester", packageZip(p2, app + ".b", "R2", true));
		server.publish("tester", packageZip(p3, app, "R2", false));
		local(p3, "tester", app, BDPackageState.DOWNLOADED);

		BDPackage[] found = manager.queryBDPackages(new String[] { app }, null);
		// Only p1 is returned, because p3 is already local. It is reported as UNDOWNLOADED with
		// its template id as regulation id.
		assertEquals("[" + p1 + "]", ids(found));
		assertEquals(BDPackageState.UNDOWNLOADED, found[0].getState());
		assertEquals("R1", found[0].getRegulationID());
		// Filtering on R2 over both URLs gives p2, since p3 is local.
		assertEquals("[" + p2 + "]", ids(manager.queryBDPackages(new String[] { app, app + ".b" }, new String[] { "R2" })));
		// A query by package id needs no app or regulation filter.
		assertEquals("[" + p2 + "]", ids(manager.queryBDPackages(null, null, p2)));
		QueryBDPackagesTask query = manager.createQueryBDPackagesTask(new String[] { app }, null);
		runToCompletion(query);
		assertEquals("[" + p1 + "]", ids(query.getPackages()));

		BDPackage[] details = manager.queryBDPackagesDetails(p1, p2);
		assertEquals(2, details.length);
		assertTrue(manager.queryBDPackagesDetails(p2)[0].isReusable());
		QueryBDPackagesDetailsTask detailsTask = manager.createQueryBDPackagesDetailsTask(p1);
		runToCompletion(detailsTask);
		assertEquals("[" + p1 + "]", ids(detailsTask.getPackages()));

		// The server's reply is a JSON array, and its first object reports whether the deletion
		// succeeded.
		assertTrue(manager.deletePackageFromServer(p2).getJSONObject(0).getBoolean("successful"));
		assertFalse(server.published("tester").containsKey(p2));

		// Signing in again with an empty token makes the next query fail with a message that
		// mentions the empty token.
		Platform.getCurrent().getMembership().login("tester", "", "SYS1");
		try {
			manager.queryBDPackages(new String[] { app }, null);
			fail();
		} catch (BusinessRuntimeException e) {
			assertTrue(e.getMessage().contains("令牌为空"));
		}
	}
}
