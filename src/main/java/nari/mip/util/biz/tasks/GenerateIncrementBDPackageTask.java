/*
 * Generates an increment package for one package ID in the background by passing the ID and an
 * optional data map to the current BDPackageManager. A null or empty ID is reported as a failure
 * without calling the manager.
 */
package nari.mip.util.biz.tasks;

import java.util.HashMap;

import nari.mip.core.util.StringUtil;
import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class GenerateIncrementBDPackageTask extends Task {

	public GenerateIncrementBDPackageTask(String p_packageID) {
		// The data map is null for callers that pass only an ID.
		this(p_packageID, null);
	}

	public GenerateIncrementBDPackageTask(String p_packageID, HashMap<String, String[]> p_data) {
		_packageID = p_packageID;
		_data = p_data;
	}

	private String _packageID = null;
	private HashMap<String, String[]> _data = null;

	@Override
	public String getName() {
		return "生成增量数据包";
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

		if (StringUtil.notNullOrEmpty(_packageID)) {
			try {
				BDPackageManager.getCurrent().generateIncrementBDPackage(_packageID, _data);
			} catch (Exception e) {
				// The error is reported through onFailed rather than thrown, and the task still
				// returns null.
				this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。请参考: " + e.getMessage()));
			}
		} else {
			this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。业务数据包唯一标识不正确。"));
		}

		return null;
	}
}
