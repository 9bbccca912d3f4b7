/*
 * Tests the OrmLite-based accessors on package databases: IDataAccessor from DataAccessorFactory
 * for create, insert conflict modes, updates, queries and deletes; change logging into
 * SyncService's data log when the factory's second argument is true; and DbHelper instances opened
 * one after another on the same package. Span gives the logging test an entity with a numeric key
 * to check that deletes by int ID are logged.
 */
package nari.mip.util.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import nari.mip.util.Equipment;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.orm.db.DataAccessor;
import nari.mip.util.orm.db.DatabaseAccessException;
import nari.mip.util.orm.db.DbHelper;
import nari.mip.util.orm.db.IDataAccessor;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.sync.ServiceInfo;
import nari.mip.util.sync.SyncService;

import org.junit.Test;

public class DataAccessorTest extends PlatformTestCase {
	/**
	 * Joins the entities' names with single spaces so order and content are compared in one
	 * string.
	 */
	private static String names(List<Equipment> p_list) {
		StringBuilder builder = new StringBuilder();
		for (Equipment e : p_list)
			builder.append(e.getName()).append(' ');
		return builder.toString().trim();
	}

	@Test
	public void entitiesAreStoredAndReadBackThroughOrmLite() throws Exception {
		IDataAccessor accessor = DataAccessorFactory.create(newPackage("j8"), false);
		accessor.creatDataTable(Equipment.class);
		assertTrue(accessor.doesTableExist("T_EQUIPMENT"));
		accessor.insert(new Equipment("e1", "主变", 220));
		accessor.insert(new Equipment("e2", "母线", 110));
		// INSERT_IF_NOT_EXISTS leaves the existing e2 untouched; the later query still finds it by
		// its first name.
		accessor.insertWithOnConflict(new Equipment("e2", "母线二", 110), DataAccessor.INSERT_IF_NOT_EXISTS);
		// INSERT_OR_UPDATE inserts e3 and then replaces its name, so only the second name appears
		// below.
		accessor.insertWithOnConflict(new Equipment("e3", "开关", 10), DataAccessor.INSERT_OR_UPDATE);
		accessor.insertWithOnConflict(new Equipment("e3", "断路器", 10), DataAccessor.INSERT_OR_UPDATE);
		Equipment e1 = accessor.queryForId(Equipment.class, "e1");
		e1.setVoltage(500);
		assertEquals(1, accessor.update(e1));
		// updateID moves the row from key e1 to e9 and reports one changed row.
		assertEquals(1, accessor.updateID(new Equipment("e1", "主变", 500), "e9"));

		assertEquals(3, accessor.getMaxRows(Equipment.class));
		// With true the rows come back by ascending VOLTAGE: 10, 110, 500.
		assertEquals("断路器 母线 主变", names(accessor.queryForAll(Equipment.class, "VOLTAGE", true)));
		assertEquals("主变", names(accessor.queryForEq(Equipment.class, "VOLTAGE", 500)));
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("NAME", "母线");
		assertEquals("母线", names(accessor.queryForFieldValues(Equipment.class, values)));
		// Of the three rows, the long argument lets only two through.
		assertEquals(2, accessor.queryForAll(Equipment.class, 2L).size());
		assertEquals(1, accessor.queryForPaging(Equipment.class, 1, 2).size());
		assertEquals("e9", accessor.queryBuilder(Equipment.class).where().eq("NAME", "主变").queryForFirst().getId());
		assertEquals("e9", accessor.extractId(new Equipment("e9", null, 0)));

		assertEquals(1, accessor.deleteById(Equipment.class, "e9"));
		assertEquals(1, accessor.deleteIds(Equipment.class, Arrays.asList("e2")));
		// A delete needs only the entity's key; the other fields are left empty.
		assertEquals(1, accessor.delete(Collections.<BusinessEntity> singletonList(new Equipment("e3", null, 0))));
		assertEquals(0, accessor.queryForAll(Equipment.class).size());
		assertArrayEquals(new String[] { "T_EQUIPMENT" }, accessor.getTableNames());
		assertFalse(accessor.doesTableExist("T_NONE"));
		try {
			// A SELECT through executeNonQuery is refused here too, in lower case.
			accessor.executeNonQuery("select * from T_EQUIPMENT");
			fail();
		} catch (DatabaseAccessException e) {
		}
		try {
			DataAccessorFactory.create("no-such-package", false);
			fail();
		} catch (DatabaseAccessException e) {
			assertTrue(e.getMessage().contains("no-such-package"));
		}
	}

	@Test
	public void withLoggingOnEachChangeReachesTheChangeLog() throws Exception {
		startContainer();
		String packageID = newPackage("j8-log");
		// The second factory argument turns on logging of every change into SyncService's data
		// log.
		IDataAccessor accessor = DataAccessorFactory.create(packageID, true);
		accessor.creatDataTable(Equipment.class);
		accessor.insert(new Equipment("log-1", "主变", 220));
		accessor.update(new Equipment("log-1", "主变一", 220));
		accessor.insert(new Equipment("log-2", "母线", 110));
		accessor.delete(new Equipment("log-2", null, 0));

		// Insert then update of log-1 leaves one entry, still marked 'I', holding the updated
		// values and the package ID as its target.
		DataLog log = SyncService.getInstance().getDataLogManager().queryChangeLog("log-1", "T_EQUIPMENT");
		assertEquals('I', log.getAction());
		assertTrue(log.getValue().contains("主变一"));
		assertEquals(packageID, log.getTargetPath());
		// log-2 was inserted and then deleted, and no entry is left for it.
		assertNull(SyncService.getInstance().getDataLogManager().queryChangeLog("log-2", "T_EQUIPMENT"));

		// With logging off, the insert of log-3 is not logged.
		accessor.loggingEnable(false);
		accessor.insert(new Equipment("log-3", "开关", 10));
		assertNull(SyncService.getInstance().getDataLogManager().queryChangeLog("log-3", "T_EQUIPMENT"));
		accessor.loggingEnable(true);
		// log-3 already exists, so INSERT_IF_NOT_EXISTS changes nothing and nothing is logged even
		// with logging back on.
		accessor.insertWithOnConflict(new Equipment("log-3", "开关二", 10), DataAccessor.INSERT_IF_NOT_EXISTS);
		assertNull(SyncService.getInstance().getDataLogManager().queryChangeLog("log-3", "T_EQUIPMENT"));

		// numeric keys: each delete is logged
		accessor.creatDataTable(Span.class);
		for (int number = 7; number <= 9; number++)
			accessor.insert(new Span(number));
		// The log is emptied so only the three deletes below can be found.
		SyncService.getInstance().getDataLogManager().deleteAllEntries();
		assertEquals(1, accessor.deleteById(Span.class, 7));
		assertEquals(1, accessor.deleteIds(Span.class, Arrays.asList(8)));
		assertEquals(1, accessor.delete(Collections.<BusinessEntity> singletonList(new Span(9))));
		// Each numeric key is logged in its text form with a 'D' action, whichever of the three
		// delete methods removed it.
		for (String number : new String[] { "7", "8", "9" })
			assertEquals('D', SyncService.getInstance().getDataLogManager().queryChangeLog(number, "T_SPAN").getAction());
		// Emptied again so later tests start with no log entries.
		SyncService.getInstance().getDataLogManager().deleteAllEntries();
	}

	@Test
	public void dbHelpersOneAfterAnotherWorkOnTheSameDatabase() {
		String packageID = newPackage("j8-helper");
		// The accessor creates the table; every following DbHelper opens the same package file
		// anew.
		DataAccessorFactory.create(packageID, false).creatDataTable(Equipment.class);
		assertEquals(1, new DbHelper<Equipment, String>(context, packageID).create(new Equipment("h1", "主变", 220)));
		assertEquals(1, new DbHelper<Equipment, String>(context, packageID).createOrUpdate(new Equipment("h2", "母线", 110)));
		assertEquals(1, new DbHelper<Equipment, String>(context, packageID).update(new Equipment("h1", "主变甲", 220)));
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put("VOLTAGE", 35);
		// Updates by a map of column values, only in the row where ID is h2.
		assertEquals(1, new DbHelper<Equipment, String>(context, packageID).update(Equipment.class, values, "ID", "h2"));
		assertEquals("主变甲", new DbHelper<Equipment, String>(context, packageID).query(Equipment.class, "h1").getName());
		assertEquals("主变甲 母线", names(new DbHelper<Equipment, String>(context, packageID).queryForAllOrderby(Equipment.class, "VOLTAGE")));
		assertEquals(2, new DbHelper<Equipment, String>(context, packageID).count(Equipment.class));
		// remove needs only the key.
		assertEquals(1, new DbHelper<Equipment, String>(context, packageID).remove(new Equipment("h1", null, 0)));
		assertEquals("母线", names(new DbHelper<Equipment, String>(context, packageID).queryForAll(Equipment.class)));

		// one helper for several calls, beside an accessor on the same database
		IDataAccessor accessor = DataAccessorFactory.create(packageID, false);
		DbHelper<Equipment, String> helper = new DbHelper<Equipment, String>(context, packageID);
		assertEquals(1, helper.create(new Equipment("h3", "开关", 10)));
		// The accessor sees the row just created by the helper: h2 and h3.
		assertEquals(2, accessor.queryForAll(Equipment.class).size());
		assertEquals(2, helper.count(Equipment.class));
	}

	/** An entity with a numeric key. */
	@DatabaseTable(tableName = "T_SPAN")
	@ServiceInfo(service = "spanService")
	public static class Span extends BusinessEntity {
		private static final long serialVersionUID = 1L;

		/**
		 * The int field is the key column SPAN_NO, so delete calls receive integer IDs.
		 */
		@DatabaseField(id = true, columnName = "SPAN_NO")
		private int number;

		/**
		 * No-argument constructor for OrmLite to build rows read back from the table.
		 */
		public Span() {
		}

		Span(int p_number) {
			number = p_number;
		}
	}
}
