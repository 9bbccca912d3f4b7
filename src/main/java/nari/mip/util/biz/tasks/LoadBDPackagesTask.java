/*
 * Loads the packages for one app URL through the current BDPackageManager in the background and
 * keeps the result for getPackages to read once the task has run.
 */
package nari.mip.util.biz.tasks;

import nari.mip.util.biz.BDPackage;
import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class LoadBDPackagesTask extends Task {

	public LoadBDPackagesTask(String p_appURL) {
		_appURL = p_appURL;
	}

	private String _appURL = null;

	@Override
	public String getName() {
		return "载入任务";
	}

	@Override
	public void cancel() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	/**
	 * Starts as an empty array, so getPackages returns an empty array before the task runs; if
	 * loading throws, the field keeps its previous value.
	 */
	private BDPackage[] _packages = new BDPackage[0];

	public BDPackage[] getPackages() {
		return _packages;
	}

	@Override
	protected Void doInBackground(TaskContext... p_params) {
		onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

		try {
			_packages = BDPackageManager.getCurrent().loadBDPackages(_appURL);
		} catch (Exception e) {
			this.onFailed(this, new FailedEventArgs(getName() + "时发生错误，" + e.getMessage()));
		}
		return null;
	}
}
