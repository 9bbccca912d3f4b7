/*
 * Service looked up through ServiceManager that queues a sync on a timer. start queues one with no
 * preset logs, so the task reads them itself; scheduleSyncInitiation creates a new SyncTask to run
 * 500 ms later only when no task exists yet or the last task's scheduled execution time lies in
 * the past.
 */
package nari.mip.util.sync.schedule;

import java.util.List;
import java.util.Timer;

import nari.mip.util.orm.model.DataLog;
import nari.mip.util.service.IService;
import nari.mip.util.service.ServiceManager;

public final class Scheduler extends IService {

	@Override
	public void start() {
		this.scheduleSyncInitiation(null);
	}

	@Override
	public void stop() {
	}

	public static Scheduler getInstance() {
		return (Scheduler) ServiceManager.getActiveInstance().lookup(Scheduler.class);
	}

	private SyncTask syncTask;
	/**
	 * A daemon timer thread, so pending syncs do not keep the process alive.
	 */
	private final Timer timer = new Timer(true);

	public void scheduleSyncInitiation(final List<DataLog> dataLogs) {
		// schedule when task is null or sync overdue
		if (this.syncTask == null || this.syncTask.scheduledExecutionTime() < System.currentTimeMillis()) {
			this.syncTask = new SyncTask(dataLogs);
			timer.schedule(this.syncTask, 500);
		}
	}
}
