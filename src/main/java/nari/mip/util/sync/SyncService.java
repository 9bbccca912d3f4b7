/*
 * Container service for data sync. It writes change-log entries through a DataLogManager over the
 * default data accessor, and hands lists of log entries to a new SyncEngine to synchronize.
 * getInstance finds it through the active ServiceManager, and start and stop do nothing.
 */
package nari.mip.util.sync;

import java.util.List;

import nari.mip.core.Platform;
import nari.mip.util.orm.DataAccessorFactory;
import nari.mip.util.orm.db.DataLogManager;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.orm.model.DataOperationType;
import nari.mip.util.service.IService;
import nari.mip.util.service.ServiceManager;
import nari.mip.util.sync.engine.SyncEngine;

/**
 * 数据同步服务：记录变更日志（默认数据库的 T_MIP_BDLOG），并通过 SyncEngine 上传。
 */
public final class SyncService extends IService {
	private DataLogManager dataLogManager;

	public static SyncService getInstance() {
		return (SyncService) ServiceManager.getActiveInstance().lookup(SyncService.class);
	}

	public static String getCurrentUserName() {
		// The user name is read from the current platform's signed-in user at each call.
		return Platform.getCurrent().getMembership().getCurrentUser().getUserName();
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	/**
	 * The manager is created on the first call and reused after that. The method is synchronized,
	 * so two threads cannot each create one.
	 */
	public synchronized DataLogManager getDataLogManager() {
		if (dataLogManager == null) {
			dataLogManager = DataLogManager.getInstance(DataAccessorFactory.create());
		}
		return dataLogManager;
	}

	@SuppressWarnings("unchecked")
	public DataLog updateChangeLog(String data, String targetClass, DataOperationType operation, String recordId,
			String dataSource) {
		try {
			// The entity class is found by its name through reflection, and the entry records the
			// data, record id, operation and data source for that class.
			return getDataLogManager().writeEntry(data, recordId,
					(Class<? extends BusinessEntity>) Class.forName(targetClass), operation, dataSource);
		} catch (ClassNotFoundException e) {
			// An unknown class name is thrown again as a SyncException, so no log entry is
			// written.
			throw new SyncException(e);
		}
	}

	public void performTwoWaySync(List<DataLog> changelogs, boolean background) {
		// Each call starts a fresh SyncEngine on the given log entries.
		new SyncEngine().startSync(changelogs);
	}
}
