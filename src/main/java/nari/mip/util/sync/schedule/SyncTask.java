/*
 * Timer job that performs a two-way sync through SyncService. When built without logs, it reads
 * the current user's change logs at run time and then passes them to performTwoWaySync. Failures
 * are wrapped in a BaseException and reported instead of thrown, and inProgress is true only while
 * run executes.
 */
package nari.mip.util.sync.schedule;

import java.util.List;
import java.util.TimerTask;

import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.sync.SyncService;

final class SyncTask extends TimerTask {
	boolean inProgress;
	List<DataLog> changelogs;

	public SyncTask(){}
	public SyncTask(List<DataLog> p_changelogs){
		changelogs = p_changelogs;
	}
	public void setChangelogs(List<DataLog> p_changelogs) {
		changelogs = p_changelogs;
	}
	public void run() {
		this.inProgress = true;

		try {
			if (changelogs == null)
				changelogs = SyncService.getInstance().getDataLogManager().readChangeLogByLimit(SyncService.getCurrentUserName());
			SyncService.getInstance().performTwoWaySync(changelogs, true);
		}
		// currently does nothing about a failed sync.
		catch (Exception e) {
			BaseException syse = new BaseException(this.getClass().getName(), "SyncTask", new Object[] { "Exception=" + e.toString(), "Message=" + e.getMessage() });
			ErrorHandler.getInstance().handle(syse);
		}
		finally {
			this.inProgress = false;
		}

	}

}
