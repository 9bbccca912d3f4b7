/*
 * Records a locally uploaded package. It inserts a row marked UPLOADED into MS_UPLOAD_BDPACKAGE,
 * then sets the original package's state to HANDLED through the BDPackageManager while the
 * transaction on the default DataAccessManager is open. The new row is keyed by the separately
 * passed packageID, while the state update uses the BDPackage's own ID.
 */
package nari.mip.util.biz.tasks;

import java.sql.Timestamp;
import java.util.Date;

import nari.mip.core.Platform;
import nari.mip.util.biz.BDPackage;
import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.biz.BDPackageState;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class UpdateLocalUploadBDPackageTask extends Task {

	public UpdateLocalUploadBDPackageTask(BDPackage bdPackage, String packageID) {
		_bdPackage = bdPackage;
		_packageID = packageID;
	}

	private BDPackage _bdPackage = null;

	/**
	 * The ID written to the upload record; it can differ from _bdPackage.getPackageID(), which
	 * names the package whose state changes.
	 */
	private String _packageID = null;

	@Override
	public String getName() {
		return "添加本地上传的业务数据包记录至MS_UPLOAD_BDPACKAGE";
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

		DataAccessManager dam = null;

		try {
			dam = DataAccessManager.getDefault();
			dam.beginTransaction();
			try {
				// USER_NAME is the current user's name and UPLOAD_TIME is the current clock time.
				dam.executeNonQuery("INSERT INTO MS_UPLOAD_BDPACKAGE " + "(PKG_ID, PKG_NAME, REG_ID, USER_NAME, APP_URL, CREATE_TIME, UPLOAD_TIME, STATE, ISREUSABLE) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", _packageID, _bdPackage.getPackageName(), _bdPackage.getRegulationID(), Platform.getCurrent().getMembership().getCurrentUser().getUserName(), _bdPackage.getAppUrl(), _bdPackage.getCreateTime(), new Timestamp(new Date().getTime()), BDPackageState.UPLOADED.value(), _bdPackage.isReusable() ? "T" : "F");

				// 更新MS_BDPACKAGE的状态
				BDPackageManager.getCurrent().updateBDPackageState(_bdPackage.getPackageID(), BDPackageState.HANDLED);

				dam.setTransactionSuccessful();
			} catch (Exception e) {
				// The failure is reported but not rethrown, so the transaction ends without being
				// marked successful and execution falls through to the final return null.
				this.onFailed(this, new FailedEventArgs(getName() + "时发生错误，" + e.getMessage()));
			} finally {
				dam.endTransaction();
			}
		} catch (Exception e) {
			// Reached only when getDefault or beginTransaction throws, since errors inside the
			// inner block are already caught there.
			this.onFailed(this, new FailedEventArgs(getName() + "时发生错误，" + e.getMessage()));
			return null;
		} finally {
			if (dam != null) {
				dam.dispose();
			}
		}

		return null;

	}
}
