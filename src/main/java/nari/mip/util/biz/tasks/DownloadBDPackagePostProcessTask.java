/*
 * Finishes a downloaded package in two phases. First it reads the package's META file and deletes
 * its ZIP when the package is not reusable. Then it replaces the package's row in MS_BDPACKAGE
 * with a new row marked DOWNLOADED. Each phase reports its own failure through onFailed and stops
 * early. The database delete and insert run inside one transaction on the default
 * DataAccessManager, which is marked successful only after both finish.
 */
package nari.mip.util.biz.tasks;

import java.sql.Timestamp;
import java.util.Date;

import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.util.biz.BDPackage;
import nari.mip.util.biz.BDPackageManager;
import nari.mip.util.biz.BDPackageState;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class DownloadBDPackagePostProcessTask extends Task {

	public DownloadBDPackagePostProcessTask(String p_packageID) {
		this._packageID = p_packageID;
	}

	public DownloadBDPackagePostProcessTask(String p_packageID, boolean p_isGlobal) {
		this._packageID = p_packageID;
		this._isGlobal = p_isGlobal;
	}

	private String _packageID = null;
	/**
	 * Defaults to false with the one-argument constructor and is used only for the manager's path
	 * lookups; the row's user name is chosen from the META file's own isGlobal flag.
	 */
	private boolean _isGlobal = false;

	@Override
	public String getName() {
		return "入库业务数据包";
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

		BDPackageManager manager = BDPackageManager.getCurrent();

		BDPackage p = null;
		try {
			// Any error here, whether reading or parsing the META file or deleting the ZIP, is
			// reported as an incorrectly formatted package.
			p = BDPackage.fromMETA(manager.getBDPackageMETAFilePath(_packageID, _isGlobal));

			// 如果不可共用，则删除ZIP包。
			if (!p.isReusable()) {
				FileUtil.delete(manager.getBDPackageZipPath(_packageID, _isGlobal));
			}
		} catch (Exception e) {
			this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。业务数据包格式不正确。请参考: " + e.getMessage()));
			return null;
		}

		DataAccessManager dam = null;

		try {
			dam = DataAccessManager.getDefault();
			dam.beginTransaction();
			try {
				// Global packages are stored under the fixed user name "_GLOBAL" and other
				// packages under the current user's name, so one package ID can have a separate
				// row for each user.
				String userName = p.isGlobal() ? "_GLOBAL" : Platform.getCurrent().getMembership().getCurrentUser().getUserName();
				// Deleting first means a repeated download overwrites the earlier row for this ID
				// and user instead of adding a second one.
				dam.executeNonQuery("DELETE FROM MS_BDPACKAGE WHERE PKG_ID=? AND USER_NAME=?", p.getPackageID(), userName);
				// 列已存在时添加会失败，忽略该错误
				try {
					dam.executeNonQuery("ALTER TABLE [MS_BDPACKAGE] ADD  [PKG_TYPE] VARCHAR(64)");
				} catch (Exception e) {
				}
				// DOWNLOAD_TIME is the current clock time, and ISREUSABLE is stored as "T" or "F".
				dam.executeNonQuery("INSERT INTO MS_BDPACKAGE " + " (PKG_ID, PKG_NAME, REG_ID, USER_NAME, APP_URL, CREATE_TIME, DOWNLOAD_TIME, STATE, ISREUSABLE,PKG_TYPE) " + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", p.getPackageID(), p.getPackageName(), p.getRegulationID(), userName, p.getAppUrl(), p.getCreateTime(), new Timestamp(new Date().getTime()), BDPackageState.DOWNLOADED.value(), p.isReusable() ? "T" : "F", p.getPackageType());

				dam.setTransactionSuccessful();
			} catch (Exception e) {
				// Rethrowing sends the error to the outer handler, and the finally block still
				// ends the transaction without it being marked successful.
				throw e;
			} finally {
				dam.endTransaction();
			}
		} catch (Exception e) {
			this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。请参考: " + e.getMessage()));
			return null;
		} finally {
			if (dam != null) {
				// dam is null here only when getDefault itself threw.
				dam.dispose();
			}
		}

		return null;

	}
}
