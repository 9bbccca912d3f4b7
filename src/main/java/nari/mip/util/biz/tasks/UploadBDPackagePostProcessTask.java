/*
 * Marks one package as UPLOADED through the current BDPackageManager after reporting a status
 * message. Any exception from the update leaves doInBackground uncaught instead of going through
 * onFailed.
 */
package nari.mip.util.biz.tasks;

import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.biz.BDPackageState;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class UploadBDPackagePostProcessTask extends Task {

	public UploadBDPackagePostProcessTask(String p_packageID) {
		_packageID = p_packageID;
	}

	private String _packageID = null;

	@Override
	public String getName() {
		return "处理业务数据包";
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

		BDPackageManager.getCurrent().updateBDPackageState(_packageID, BDPackageState.UPLOADED);

		return null;
	}
}
