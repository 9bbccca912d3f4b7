/*
 * Lazily created singleton that runs a two-way sync on the calling thread. sync is synchronized,
 * so concurrent callers wait for one another, and a null log list is replaced by the current
 * user's change logs read through DataLogManager. Errors are reported through ErrorHandler as a
 * BaseException and never reach the caller, and inProgress is true only for the duration of a
 * call.
 */
package nari.mip.util.sync.schedule;

import java.util.List;

import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.sync.SyncService;

/**
 * 
 * Runs sync on the calling thread.
 * 
 */
public final class SynchronousSync {
	private SynchronousSync() {}

	public static SynchronousSync getInstance() {
		if (singleton == null) {
			synchronized (SynchronousSync.class) {
				if (singleton == null) {
					singleton = new SynchronousSync();
				}
			}
		}
		return singleton;
	}
	private static SynchronousSync singleton;
	boolean inProgress;



	public synchronized void sync(List<DataLog> p_changelogs) {
		this.inProgress = true;

		try {
			if (p_changelogs == null)
				p_changelogs = SyncService.getInstance().getDataLogManager().readChangeLogByLimit(SyncService.getCurrentUserName());
			SyncService.getInstance().performTwoWaySync(p_changelogs,true);
		}
		// currently does nothing about a failed sync.
		catch (Exception e) {
			BaseException syse = new BaseException(this.getClass().getName(), "InitiateSyncTask", new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
			ErrorHandler.getInstance().handle(syse);
		}
		finally {
			this.inProgress = false;
		}
	}

}
