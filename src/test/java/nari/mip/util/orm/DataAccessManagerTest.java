/*
 * Checks DataAccessManager, the SQL layer over per-package SQLite files: the bookkeeping tables
 * that init creates, queries returned as a DataTable, schema lookups, transactions, refused
 * statements, how a package ID or a full path is resolved, and the MyDataAccessManager singleton.
 * Package databases are made with newPackage from PlatformTestCase and opened by their package ID.
 */
package nari.mip.util.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.orm.model.DataAccessException;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.orm.model.DbNull;

import org.junit.Test;

public class DataAccessManagerTest extends PlatformTestCase {
	/** A package database (data.db3) of the signed-in user, as a downloaded package has it. */
	private static DataAccessManager packageDatabase(String p_prefix) {
		return DataAccessManager.getInstance(newPackage(p_prefix, "data.db3"));
	}

	@Test
	public void sqlRunsOnAPackageDatabaseAndRowsComeBackAsADataTable() {
		DataAccessManager.init();
		// init gives the default database the package, upload and download-record tables the
		// transfer tests rely on.
		assertTrue(Arrays.asList(DataAccessManager.getDefault().getTableNames()).containsAll(
				Arrays.asList("MS_BDPACKAGE", "MS_UPLOAD_BDPACKAGE", "MS_DOWNLOAD_INFO")));

		DataAccessManager dam = packageDatabase("j5-rows");
		dam.executeNonQuery("CREATE TABLE T_DEVICE (ID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(32), VOLTAGE INTEGER)");
		dam.executeNonQuery("INSERT INTO T_DEVICE VALUES (?, ?, ?)", "d1", "主变", 220);
		// Only ID is set, so NAME comes back as DbNull.VALUE rather than Java null.
		dam.executeNonQuery("INSERT INTO T_DEVICE (ID) VALUES (?)", "d2");
		dam.executeNonQuery("CREATE TABLE T_PHOTO (ID VARCHAR(32), IMAGE BLOB)");
		dam.executeNonQuery("INSERT INTO T_PHOTO VALUES (?, ?)", "p1", new byte[] { 1, 2 });
		// A BLOB column is returned as a byte array.
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) dam.executeQuery("SELECT IMAGE FROM T_PHOTO").getRows().get(0).getValue(0));

		DataTable table = dam.executeQuery("SELECT * FROM T_DEVICE WHERE ID LIKE ? ORDER BY ID", "d%");
		assertEquals(3, table.getColumns().size());
		assertEquals(2, table.getRows().size());
		assertEquals("主变", table.getRows().get(0).getValue("NAME"));
		// Compared through toString so the check holds whichever numeric type the row stores.
		assertEquals("220", table.getRows().get(0).getValue("VOLTAGE").toString());
		assertSame(DbNull.VALUE, table.getRows().get(1).getValue("NAME"));
		// getColumnValues returns the column as strings, in row order here.
		assertArrayEquals(new String[] { "d1", "d2" }, dam.getColumnValues("T_DEVICE", "ID"));
		dam.dispose();
	}

	@Test
	public void theSchemaAnswersFollowAlterAndDrop() {
		DataAccessManager dam = packageDatabase("j5-schema");
		dam.executeNonQuery("CREATE TABLE T_A (ID VARCHAR(32) PRIMARY KEY, NAME VARCHAR(32))");
		assertEquals(2, dam.getColumns("T_A").size());
		// The table name is matched regardless of case: "t_a" finds T_A.
		assertArrayEquals(new String[] { "ID" }, dam.getPrimaryKeys("t_a"));
		assertTrue(Arrays.asList(dam.getTableNames()).contains("T_A"));

		dam.executeNonQuery("ALTER TABLE T_A ADD COLUMN REMARK TEXT");
		// getColumns maps each column name to its declared type and follows the ALTER.
		assertEquals("TEXT", dam.getColumns("T_A").get("REMARK"));
		dam.executeNonQuery("DROP TABLE T_A");
		assertFalse(Arrays.asList(dam.getTableNames()).contains("T_A"));
		dam.executeNonQuery("CREATE TABLE T_SPAN (LINE_ID VARCHAR(32), SPAN_NO INTEGER, PRIMARY KEY(LINE_ID, SPAN_NO))");
		// A composite key comes back in declaration order.
		assertArrayEquals(new String[] { "LINE_ID", "SPAN_NO" }, dam.getPrimaryKeys("T_SPAN"));
		dam.dispose();
	}

	@Test
	public void aTransactionNotMarkedSuccessfulLeavesNothing() {
		String packageID = newPackage("j5-tx", "data.db3");
		DataAccessManager dam = DataAccessManager.getInstance(packageID);
		dam.executeNonQuery("CREATE TABLE T_B (ID INTEGER)");
		// This transaction ends without setTransactionSuccessful, so its insert of 1 is rolled
		// back.
		dam.beginTransaction();
		dam.executeNonQuery("INSERT INTO T_B VALUES (1)");
		assertTrue(dam.inTransaction());
		dam.endTransaction();
		dam.beginTransaction();
		dam.executeNonQuery("INSERT INTO T_B VALUES (2)");
		dam.setTransactionSuccessful();
		dam.endTransaction();
		// Only the committed row 2 remains.
		assertArrayEquals(new String[] { "2" }, dam.getColumnValues("T_B", "ID"));

		dam.dispose();
		// After dispose, a new instance reopens the file and still sees the committed row.
		assertArrayEquals(new String[] { "2" }, DataAccessManager.getInstance(packageID).getColumnValues("T_B", "ID"));
	}

	@Test
	public void selectsThroughNonQueryAndUnknownSourcesAreRefused() {
		DataAccessManager dam = packageDatabase("j5-refuse");
		try {
			// Even with a leading space and lower case, a SELECT is refused by executeNonQuery and
			// the message names SELECT.
			dam.executeNonQuery(" select 1");
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getMessage().contains("SELECT"));
		}
		try {
			dam.executeNonQuery("INSERT INTO NO_TABLE VALUES (1)");
			fail();
		} catch (DataAccessException e) {
			// A statement against a missing table fails with that table's name in the message.
			assertTrue(e.getMessage().contains("NO_TABLE"));
		}
		try {
			// An unknown package ID fails when the instance is requested, not on first use.
			DataAccessManager.getInstance("no-such-package");
			fail();
		} catch (DataAccessException e) {
			assertTrue(e.getMessage().contains("no-such-package"));
		}
	}

	@Test
	public void aGlobalPackageIsFoundInTheUsersFolderAndAFullPathOpensAsIs() {
		// A data.db3 inside a package-named folder under the users directory is found by the
		// package ID alone.
		FileUtil.createFile(PathUtil.combine(Platform.getCurrent().getEnvironment().getUsersDirectory(), "j5-global", "data.db3"));
		DataAccessManager.getInstance("j5-global").executeNonQuery("CREATE TABLE T_G (ID INTEGER)");
		String path = PathUtil.combine(context.getFilesDir().getPath(), "j5-full.db3");
		FileUtil.createFile(path);
		// A full file path is opened as the database itself.
		DataAccessManager.getInstance(path).executeNonQuery("CREATE TABLE T_F (ID INTEGER)");
		assertTrue(Arrays.asList(DataAccessManager.getInstance(path).getTableNames()).contains("T_F"));
	}

	@Test
	public void myDataAccessManagerWorksOnItsDataFile() {
		MyDataAccessManager dam = MyDataAccessManager.getSingleton();
		// IF NOT EXISTS and the DELETE let the test start from an empty table even if the data
		// file already holds T_MY.
		dam.executeNonQuery("CREATE TABLE IF NOT EXISTS T_MY (ID VARCHAR(8) PRIMARY KEY, V INTEGER)");
		dam.executeNonQuery("DELETE FROM T_MY");
		dam.executeNonQuery("INSERT INTO T_MY VALUES (?, ?)", "a", 1);
		assertEquals(1, dam.executeQuery("SELECT * FROM T_MY").getRows().size());
		assertArrayEquals(new String[] { "ID" }, dam.getPrimaryKeys("T_MY"));
		assertTrue(Arrays.asList(dam.getTableNames()).contains("T_MY"));
		try {
			dam.executeNonQuery("SELECT * FROM T_MY");
			fail();
		} catch (DataAccessException e) {
		}
		dam.dispose();
		// After dispose, getSingleton again returns a working instance that still sees the
		// inserted row.
		assertEquals(1, MyDataAccessManager.getSingleton().executeQuery("SELECT * FROM T_MY").getRows().size());
	}
}
