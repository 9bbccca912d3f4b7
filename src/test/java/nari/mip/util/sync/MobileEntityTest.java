/*
 * Covers how MobileEntity writes to a local database and to the change log used for sync. Each
 * change writes the local row and a log entry found by id and table. The syncing paths upload to
 * the server store kept and drop that entry. The WithoutSync paths leave the entry until
 * SyncEngine.uploadIncrementData runs. Asynchronous uploads are awaited through the uploaded
 * condition, and synchronous ones are checked by calling it directly. The tests also cover how a
 * pending entry absorbs later changes, how a refused entry stays in the log, and the static read
 * and query helpers.
 */
package nari.mip.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.table.DatabaseTable;

import nari.mip.util.Equipment;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.orm.DataAccessorFactory;
import nari.mip.util.orm.db.DataLogManager;
import nari.mip.util.orm.db.IDataAccessor;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.sync.engine.SyncEngine;

import org.junit.Before;
import org.junit.Test;

public class MobileEntityTest extends PlatformTestCase {
	/** An entity of a service that the server does not host. */
	@DatabaseTable(tableName = "T_UNHOSTED")
	@ServiceInfo(service = "unhostedService")
	public static class Unhosted extends BusinessEntity {
		private static final long serialVersionUID = 1L;

		/**
		 * The ID column is what the refused log entry is looked up by ("r1" in table T_UNHOSTED).
		 */
		@com.j256.ormlite.field.DatabaseField(id = true, columnName = "ID")
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String p_id) {
			id = p_id;
		}
	}

	/**
	 * Server-side store of equipmentService, keyed by entity id.
	 */
	private Map<String, JSONObject> kept;
	private IDataAccessor accessor;
	private DataLogManager logs;

	@Before
	public void startThePlatform() throws Exception {
		startContainer();
		kept = server.entityService("equipmentService");
		// A fresh package database, with the Equipment table created, backs every entity in these
		// tests.
		accessor = DataAccessorFactory.create(newPackage("j9"), false);
		accessor.creatDataTable(Equipment.class);
		logs = SyncService.getInstance().getDataLogManager();
	}

	/**
	 * Holds once the server's presence of the id matches p_present and no change log entry remains
	 * for it in T_EQUIPMENT. Both parts are needed, because the upload and the log cleanup are
	 * separate steps.
	 */
	private Callable<Boolean> uploaded(final String p_id, final boolean p_present) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return kept.containsKey(p_id) == p_present && logs.queryChangeLog(p_id, "T_EQUIPMENT") == null;
			}
		};
	}

	private static MobileEntity entity(String p_id, String p_name, IDataAccessor p_accessor) {
		return MobileEntity.newInstance(new Equipment(p_id, p_name, 110), p_accessor);
	}

	@Test
	public void aSavedEntityIsLoggedAndUploadedThenTheLogEntryIsGone() throws Exception {
		MobileEntity saved = entity("s1", "主变", accessor);
		saved.save();
		assertEquals("主变", ((Equipment) accessor.queryForId(Equipment.class, "s1")).getName());
		await(uploaded("s1", true));
		assertEquals("主变", kept.get("s1").getString("name"));

		MobileEntity keyless = entity(null, "刀闸", accessor);
		// With a null id, save(true) leaves a generated id on the entity, which getId then returns
		// for the checks.
		keyless.save(true);
		String newID = (String) keyless.getId();
		await(uploaded(newID, true));
		assertEquals("刀闸", kept.get(newID).getString("name"));

		// synchronousSave finishes the upload before returning, so the condition is checked at
		// once without await.
		entity("s2", "母线", accessor).synchronousSave();
		assertTrue(uploaded("s2", true).call());

		// delete also syncs: the server record and the local row are both gone.
		saved.delete();
		await(uploaded("s1", false));
		assertNull(accessor.queryForId(Equipment.class, "s1"));
	}

	@Test
	public void withoutSyncOnlyLogsAndAnUpdateMergesIntoThePendingEntry() throws Exception {
		MobileEntity pending = entity("w1", "开关", accessor);
		pending.saveWithoutSync();
		// The second save merges into the still-pending entry. Its action stays 'I', its value
		// carries the new name, and its target path is the accessor's data source.
		pending.resetData(new Equipment("w1", "断路器", 10));
		pending.saveWithoutSync();
		DataLog log = logs.queryChangeLog("w1", "T_EQUIPMENT");
		assertEquals('I', log.getAction());
		assertTrue(log.getValue().contains("断路器"));
		assertEquals(accessor.getDataSource(), log.getTargetPath());
		assertFalse(kept.containsKey("w1"));

		// Returns 0 here, where every entry went up. In the batch test one entry is refused and
		// the result is 1.
		assertEquals(0, new SyncEngine().uploadIncrementData());
		assertEquals("断路器", kept.get("w1").getString("name"));
		assertTrue(uploaded("w1", true).call());

		// After the upload removed the entry, a new save logs 'U'. The delete then turns that same
		// entry into 'D'.
		MobileEntity stored = MobileEntity.readById((Class) Equipment.class, "w1", accessor);
		stored.resetData(new Equipment("w1", "隔离开关", 10));
		stored.saveWithoutSync();
		assertEquals('U', logs.queryChangeLog("w1", "T_EQUIPMENT").getAction());
		stored.deleteWithoutSync();
		assertEquals('D', logs.queryChangeLog("w1", "T_EQUIPMENT").getAction());
		new SyncEngine().uploadIncrementData();
		assertTrue(uploaded("w1", false).call());
	}

	@Test
	public void theLogGoesUpInBatchesAndRefusedEntriesStayForALaterTry() throws Exception {
		// A second accessor on the same data source holds the table of a service the server does
		// not host.
		IDataAccessor unhosted = DataAccessorFactory.create(accessor.getDataSource(), false);
		unhosted.creatDataTable(Unhosted.class);
		Unhosted refused = new Unhosted();
		refused.setId("r1");
		MobileEntity.newInstance(refused, unhosted).saveWithoutSync();
		List<MobileEntity> many = new ArrayList<MobileEntity>();
		// Twenty-one ordinary entries go into the log alongside the one that will be refused.
		for (int i = 0; i < 21; i++)
			many.add(entity("b" + i, "杆塔" + i, accessor));
		for (MobileEntity e : many)
			e.saveWithoutSync();

		// The result counts the single refused entry; all 21 others must still be uploaded.
		assertEquals(1, new SyncEngine().uploadIncrementData());
		for (int i = 0; i < 21; i++)
			assertTrue(uploaded("b" + i, true).call());
		// This local variable hides the field kept inside this method.
		DataLog kept = logs.queryChangeLog("r1", "T_UNHOSTED");
		assertEquals(DataLog.STATUS_INIT, kept.getSyncStatus());
		// The refused entry is left at STATUS_INIT with its time set after now.
		assertTrue(kept.getOptTime().getTime() > System.currentTimeMillis());
		// Removed so the refused entry does not linger in the shared log for later tests.
		logs.deleteEntry(kept.getId());
	}

	@Test
	public void bulkSaveUploadsAndTheStoredEntitiesAreRead() throws Exception {
		List<MobileEntity> entities = new ArrayList<MobileEntity>();
		entities.add(entity("q1", "甲", accessor));
		entities.add(entity("q2", "乙", accessor));
		entities.add(MobileEntity.newInstance(new Equipment("q3", "丙", 220), accessor));
		MobileEntity.bulkSave(entities);
		await(uploaded("q3", true));

		assertEquals(3, MobileEntity.readAll((Class) Equipment.class, accessor).length);
		assertEquals("乙", MobileEntity.readById((Class) Equipment.class, "q2", accessor).getData(Equipment.class).getName());
		assertEquals(3, MobileEntity.queryForAll(Equipment.class, accessor).length);
		// Only q3 has voltage 220.
		assertEquals("q3", MobileEntity.queryForEq(Equipment.class, "VOLTAGE", 220, accessor)[0].getId());
		CriteriaAttribute criteria = new CriteriaAttribute();
		criteria.setAttribute("NAME", "甲");
		criteria.setAttribute("VOLTAGE", 110);
		// The criteria are combined with AND: q2 also has 110 but a different name.
		assertEquals("q1", MobileEntity.queryByEqualsAll(Equipment.class, criteria, accessor)[0].getId());
		// With three rows, arguments 1 and 2 yield one entity.
		assertEquals(1, MobileEntity.queryForPaging(Equipment.class, 1, 2, accessor).length);
		assertEquals(2, MobileEntity.queryForLimitCount(Equipment.class, 2, accessor).length);
		// Descending voltage puts q3 (220) ahead of the two 110 rows.
		assertEquals("q3", MobileEntity.queryForAllByOrder(Equipment.class, "VOLTAGE", false, accessor)[0].getId());
		// A database where the table was never created gives null, not an empty array.
		assertNull(MobileEntity.queryForAll(Equipment.class, DataAccessorFactory.create(newPackage("empty"), false)));
	}
}
