/*
 * Checks PlatformService startup and the two background paths that upload pending changes.
 * startContainer registers Bus, SyncService and Scheduler without starting a service, while start
 * also asks for DataSyncService. Once DataSyncService is created, a time-tick broadcast uploads a
 * pending entry only while an active network is reported. BackgroundSync uploads an entry even
 * after its status is set to "L". The helper pending seeds one entity that is logged but not
 * uploaded.
 */
package nari.mip.util.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import nari.mip.util.Equipment;
import nari.mip.util.PlatformTestCase;
import nari.mip.util.bus.Bus;
import nari.mip.util.orm.DataAccessorFactory;
import nari.mip.util.orm.db.DataLogManager;
import nari.mip.util.orm.db.IDataAccessor;
import nari.mip.util.sync.engine.DataSyncService;
import nari.mip.util.sync.schedule.BackgroundSync;
import nari.mip.util.sync.schedule.Scheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlatformServiceTest extends PlatformTestCase {
	private Map<String, JSONObject> kept;
	private DataLogManager logs;

	/** An entity saved without sync: logged, not uploaded. */
	private void pending(String p_id) {
		kept = server.entityService("equipmentService");
		IDataAccessor accessor = DataAccessorFactory.create(newPackage("j10"), false);
		accessor.creatDataTable(Equipment.class);
		MobileEntity.newInstance(new Equipment(p_id, "主变", 220), accessor).saveWithoutSync();
		// The log manager is read after the save. Both callers start the container before calling
		// pending.
		logs = SyncService.getInstance().getDataLogManager();
	}

	@Test
	public void startRegistersTheContainerServicesAndAsksForTheSyncService() {
		// setup drives the activity through its lifecycle, so it serves as a ready context.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PlatformService.getInstance().startContainer(activity);
		assertNotNull(Bus.getInstance());
		assertNotNull(SyncService.getInstance());
		assertNotNull(Scheduler.getInstance());
		// startContainer alone requests no service.
		assertNull(shadowOf(activity).getNextStartedService());

		Activity another = Robolectric.buildActivity(Activity.class).setup().get();
		// A second activity keeps its record of started services apart from the first one.
		PlatformService.getInstance().start(another);
		assertEquals(DataSyncService.class.getName(), shadowOf(another).getNextStartedService().getComponent().getClassName());
		assertNotNull(Bus.getInstance());
		assertEquals(Scheduler.class.getName(), Scheduler.getInstance().getId());
	}

	@Test
	public void aTimeTickWithANetworkUploadsPendingChanges() throws Exception {
		startContainer();
		pending("t1");
		// DataSyncService is created (its onCreate runs) before any broadcast is sent.
		Robolectric.buildService(DataSyncService.class).create();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network, the tick leaves t1 un-uploaded.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		// Idling the main looper delivers the broadcast before the assertion runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(kept.containsKey("t1"));

		// A connected Wi-Fi network is reported now, so the same tick uploads t1 and removes its
		// log entry.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(kept.containsKey("t1"));
		assertNull(logs.queryChangeLog("t1", "T_EQUIPMENT"));
	}

	@Test
	public void backgroundSyncUnlocksLockedEntriesAndUploads() throws Exception {
		startContainer();
		pending("t2");
		logs.setChangeLogStatus(logs.queryChangeLog("t2", "T_EQUIPMENT"), "L");
		// run is called directly on this thread, and the assertions follow straight after it.
		new BackgroundSync().run();
		assertTrue(kept.containsKey("t2"));
		assertNull(logs.queryChangeLog("t2", "T_EQUIPMENT"));
	}
}
