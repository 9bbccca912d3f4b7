/*
 * Checks BusinessDataManager against a package table with a key. Row creation, loading, updates,
 * deletes, batches and attachments are each checked, along with the single merged change-log entry
 * kept per target in MWT_MS_BDLOG. It also checks that an unmarked transaction rolls back, and
 * that the key column and keyless tables are refused.
 */
package nari.mip.util.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import nari.mip.util.PlatformTestCase;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataTable;

import org.junit.Before;
import org.junit.Test;

public class BusinessDataManagerTest extends PlatformTestCase {
	private String packageID;
	private DataAccessManager dam;
	private BusinessDataManager manager;

	@Before
	public void createPackage() {
		// Each test gets a new package whose database file is data.db3.
		packageID = newPackage("j7", "data.db3");
		dam = DataAccessManager.getInstance(packageID);
		dam.executeNonQuery("CREATE TABLE T_TICKET (OBJ_ID VARCHAR(42) PRIMARY KEY, TITLE VARCHAR(64), STATE INTEGER)");
		dam.executeNonQuery("CREATE TABLE T_NOKEY (NAME VARCHAR(8))");
		// The table name is given in lower case, yet the log records it as T_TICKET.
		manager = BusinessDataManager.getInstance(packageID, "t_ticket");
	}

	/** The log entries, as "target type op" lines in entry order. */
	private String log() {
		StringBuilder builder = new StringBuilder();
		// The entries are read in ENTRY_ID order, one line per entry, as target id, target type
		// and operation code.
		DataTable table = dam.executeQuery("SELECT TARGET_ID, TARGET_TYPE, OPT_TYPE FROM MWT_MS_BDLOG ORDER BY ENTRY_ID");
		for (int i = 0; i < table.getRows().size(); i++)
			builder.append(table.getRows().get(i).getValue(0)).append(' ').append(table.getRows().get(i).getValue(1))
					.append(' ').append(table.getRows().get(i).getValue(2)).append('\n');
		return builder.toString();
	}

	@Test
	public void rowsChangeAndTheLogHoldsOneMergedEntryPerTarget() {
		BusinessData ticket = manager.createBusinessData();
		ticket.setValue("TITLE", "巡视");
		ticket.setValue("STATE", 1);
		manager.saveBusinessData(ticket);
		String id = ticket.getID();
		// A new row logs one entry with operation 1.
		assertEquals(id + " T_TICKET 1\n", log());

		BusinessData loaded = manager.loadBusinessData(id);
		assertEquals("巡视", loaded.getValue("TITLE"));
		// STATE is compared as text, so the assertion does not depend on the numeric type read
		// back.
		assertEquals("1", loaded.getValue("STATE").toString());

		String[] more = manager.batchNewBusinessData(2);
		manager.deleteBusinessData(more[0]);
		// Deleting a row that only has an insert entry removes that entry, so only the first row
		// and more[1] stay logged.
		assertEquals(id + " T_TICKET 1\n" + more[1] + " T_TICKET 1\n", log());
		assertEquals(2, manager.batchLoadBusinessData().size());
	}

	@Test
	public void anUpdateOfAnExistingRowIsLoggedOnceAndItsDeleteIsLogged() {
		dam.executeNonQuery("INSERT INTO T_TICKET VALUES ('old', '旧', 0)");
		BusinessData old = manager.loadBusinessData("old", "TITLE");
		// Naming one column loads it together with the key column, which gives two columns.
		assertEquals(2, old.getDataRow().getTable().getColumns().size());
		old.setValue("TITLE", "新");
		manager.saveBusinessData(old);
		old.setValue("TITLE", "更新");
		manager.saveBusinessData(old);
		// Two saves of an existing row leave a single entry with operation 2.
		assertEquals("old T_TICKET 2\n", log());
		assertEquals("更新", manager.loadBusinessData("old").getValue("TITLE"));
		// Columns that were not loaded keep their stored values after a save.
		assertEquals("0", manager.loadBusinessData("old").getValue("STATE").toString());

		manager.batchDeleteBusinessData("TITLE='更新'");
		assertEquals(0, manager.batchLoadBusinessData().size());
		// The delete replaces the update entry with operation 3, so the row still has a single
		// entry.
		assertEquals("old T_TICKET 3\n", log());
	}

	@Test
	public void batchLoadFiltersOrdersAndLoadsAllColumnsWhenNoneAreNamed() {
		BusinessData[] created = manager.batchCreateBusinessData(3);
		// An empty column array loads all three columns, in OBJ_ID order.
		BusinessDataCollection all = manager.batchLoadBusinessData(null, "OBJ_ID IS NOT NULL", new String[0], "OBJ_ID");
		assertEquals(3, all.getDataTable().getColumns().size());
		for (int i = 0; i < all.size(); i++)
			all.get(i).setValue("STATE", i);
		manager.batchSaveBusinessData(all);

		// The rows' STATE values are 0, 1 and 2, so the filter STATE>=1 keeps two, and STATE DESC
		// puts 2 first.
		BusinessDataCollection filtered = manager.batchLoadBusinessData("STATE>=?", new String[] { "1" }, "STATE DESC");
		assertEquals(2, filtered.size());
		assertEquals("2", filtered.get(0).getValue("STATE").toString());
		BusinessDataCollection named = manager.batchLoadBusinessData(new String[] { "STATE" }, null, null, null);
		assertEquals(2, named.getDataTable().getColumns().size());
		// The key column is added to the named columns.
		assertTrue(named.hasColumn("OBJ_ID"));

		manager.batchDeleteBusinessData(new String[] { created[0].getID(), created[1].getID() });
		assertEquals(1, manager.batchLoadBusinessData().size());
	}

	@Test
	public void attachmentLogsMergeAsCoded() {
		String id = manager.newBusinessData();
		manager.newAttachmentDataLog(id, "PHOTO", "a.jpg");
		manager.deleteAttachmentDataLog(id, "PHOTO", "a.jpg");
		// A new then deleted attachment on a fresh row leaves only the row's insert entry.
		assertEquals(id + " T_TICKET 1\n", log());

		BusinessDataLogManager logs = BusinessDataLogManager.getInstance(dam);
		// An attachment's target is table/column/file name.
		logs.writeEntry(id, "T_TICKET/PHOTO/b.jpg", BusinessDataOperationType.UPDATE_FILE);
		logs.writeEntry(id, "T_TICKET/PHOTO/b.jpg", BusinessDataOperationType.DELETE_FILE);
		// An update followed by a delete of the file leaves one entry, with code 6.
		assertTrue(log().endsWith(id + " T_TICKET/PHOTO/b.jpg 6\n"));
		logs.writeEntry(id, "T_TICKET/PHOTO/b.jpg", BusinessDataOperationType.INSERT_FILE);
		// A later insert of the same file turns that entry into code 5.
		assertTrue(log().endsWith(id + " T_TICKET/PHOTO/b.jpg 5\n"));
		manager.saveAttachmentDataLog(id, "PHOTO", "c.jpg");
		// Saving an attachment not logged before writes a code 5 entry.
		assertTrue(log().endsWith(id + " T_TICKET/PHOTO/c.jpg 5\n"));
	}

	@Test
	public void aTransactionLeftUnmarkedUndoesItsRows() {
		manager.beginTransaction();
		manager.newBusinessData();
		assertTrue(manager.inTransaction());
		// Ending a transaction that was never marked successful undoes both the row and its log
		// entry, since both are in the same database.
		manager.endTransaction();
		assertEquals(0, manager.batchLoadBusinessData().size());
		assertEquals("", log());
	}

	@Test
	public void theKeyColumnAndATableWithoutKeyAreRefused() {
		BusinessData data = manager.createBusinessData();
		try {
			// The key column cannot be set by hand.
			data.setValue("OBJ_ID", "x");
			fail();
		} catch (BusinessDataException e) {
		}
		try {
			// A table without a primary key is refused, and the message names the table.
			BusinessDataManager.getInstance(packageID, "T_NOKEY");
			fail();
		} catch (BusinessDataException e) {
			assertTrue(e.getMessage().contains("T_NOKEY"));
		}
		try {
			manager.loadBusinessData("missing");
			fail();
		} catch (BusinessDataException e) {
			assertTrue(e.getMessage().contains("missing"));
		}
		// After the refused setValue, the data is still empty and unchanged.
		assertNull(data.getValue("TITLE"));
		assertFalse(data.hasChanged());
	}
}
