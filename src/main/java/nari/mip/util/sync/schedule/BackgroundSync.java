/*
 * Runs one upload as a TimerTask: it resets the change-log status through DataLogManager, then
 * calls execute on one SyncEngine shared by all BackgroundSync objects. Any Throwable is wrapped
 * in a BaseException and reported, and the task cancels itself in every case, so even a repeating
 * schedule ends after this run.
 */
package nari.mip.util.sync.schedule;

import java.util.TimerTask;

import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.db.DataLogManager;
import nari.mip.util.sync.SyncService;
import nari.mip.util.sync.engine.SyncEngine;

/**
 *
 * Runs sync in background.
 *
 */
public final class BackgroundSync extends TimerTask {
	private static SyncEngine syncEngine = new SyncEngine();
	/**
	 * This initiates a sync in background.
	 *
	 */
	public void run() {

		try {
			DataLogManager dataLogManager = SyncService.getInstance().getDataLogManager();
			// clear all changelog status when sync start
			dataLogManager.initChangeLogStatus();
			syncEngine.execute();
		}
		catch (Throwable t) {
			BaseException syse = new BaseException(this.getClass().getName(), "run", new Object[] { "Exception: " + t.toString(), "Message: " + t.getMessage() });
			ErrorHandler.getInstance().handle(syse);
		}
		finally {
			this.cancel();
		}

	}


}
