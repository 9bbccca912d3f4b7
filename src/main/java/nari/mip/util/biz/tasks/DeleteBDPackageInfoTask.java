/*
 * Deletes the stored information of one package in the background: it reports a status message,
 * then asks the current BDPackageManager to delete the info kept under that package's ID.
 */
package nari.mip.util.biz.tasks;

import nari.mip.util.biz.BDPackage;
import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class DeleteBDPackageInfoTask extends Task {

	public DeleteBDPackageInfoTask(BDPackage p_bdPackage) {
		_bdPackage = p_bdPackage;
	}

	private BDPackage _bdPackage = null;

	@Override
	public String getName() {
		return "从本地删除指定的一组业务数据包";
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

	@Override
	protected Void doInBackground(TaskContext... p_params) {

		onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

		// No try/catch surrounds this call, so an exception from the manager leaves doInBackground
		// instead of being reported through onFailed.
		BDPackageManager.getCurrent().deleteBDPackagesInfo(_bdPackage.getPackageID());

		return null;
	}
}
