/*
 * Queries packages through the current BDPackageManager in the background, filtered by app URLs,
 * regulation IDs and package IDs. The three constructors fill in whichever filters the caller
 * leaves out, and the result is held for getPackages.
 */
package nari.mip.util.biz.tasks;

import nari.mip.util.biz.BDPackage;
import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class QueryBDPackagesTask extends Task {

	public QueryBDPackagesTask(String... p_appURLs) {
		// Overload resolution picks the two-array constructor here, so regulation IDs become null
		// and package IDs become an empty array.
		this(p_appURLs, null);
	}

	public QueryBDPackagesTask(String[] p_appURLs, String[] p_regulationIDs, String... p_packageIDs) {

		_appURLs = p_appURLs;
		_regulationIDs = p_regulationIDs;
		_packageIDs = p_packageIDs;
	}

	public QueryBDPackagesTask(String[] p_appURLs, String[] p_regulationIDs) {
		// Package IDs default to an empty array rather than null.
		this(p_appURLs, p_regulationIDs, new String[0]);
	}

	private String[] _appURLs = null;
	private String[] _packageIDs = null;
	private String[] _regulationIDs = null;

	@Override
	public String getName() {
		return "查询任务";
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

	private BDPackage[] _packages = new BDPackage[0];

	public BDPackage[] getPackages() {
		return _packages;
	}

	@Override
	protected Void doInBackground(TaskContext... p_params) {
		onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

		try {
			// If this throws, _packages keeps its previous value, which is initially an empty
			// array.
			_packages = BDPackageManager.getCurrent().queryBDPackages(_appURLs, _regulationIDs, _packageIDs);
		} catch (Exception e) {
			this.onFailed(this, new FailedEventArgs(getName() + "时发生错误，" + e.getMessage()));
		}
		return null;
	}
}
