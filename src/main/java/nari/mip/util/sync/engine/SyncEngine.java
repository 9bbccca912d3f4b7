/*
 * Uploads the current user's recorded change logs to the platform's REST endpoint in batches and
 * deletes each log the server accepts. uploadIncrementData reads the logs through SyncService's
 * DataLogManager and passes them to startSync, which first probes the server, then for each slice
 * of up to BATCH_SIZE logs locks them, fills in missing entity values, posts compressed JSON and
 * applies the per-log results. Each posted batch's locks are released in a finally block whether
 * the post succeeds or throws. uploadIncrementData is synchronized, so calls on the same
 * SyncEngine instance run one after another.
 */
package nari.mip.util.sync.engine;

import java.util.ArrayList;
import java.util.List;

import nari.mip.core.Platform;
import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestResult;
import nari.mip.core.util.JsonUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.core.util.ZipUtil;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.DataAccessorFactory;
import nari.mip.util.orm.db.DataLogManager;
import nari.mip.util.orm.db.DatabaseAccessException;
import nari.mip.util.orm.db.IDataAccessor;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataLog;
import nari.mip.util.orm.model.DataLogVO;
import nari.mip.util.rpc.MobileService;
import nari.mip.util.rpc.SyncResponse;
import nari.mip.util.sync.PlatformService;
import nari.mip.util.sync.SyncException;
import nari.mip.util.sync.SyncService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncEngine {

	/**
	 * 单次发送的记录数
	 */
	private static int BATCH_SIZE = 20;



	/**
	 * Runs one upload and discards the failure count it returns.
	 */
	public void execute(){
		this.uploadIncrementData();
	}

	public synchronized int uploadIncrementData() {
		DataLogManager dataLogManager = null;
		int error=0;
		try{
			dataLogManager = SyncService.getInstance().getDataLogManager();
			List<DataLog> changelog = dataLogManager.readChangeLogByLimit(SyncService.getCurrentUserName());

			// A null list means there is nothing to send and counts as zero failures.
			if(changelog==null){
				return 0;
			}
			 error = startSync(changelog);
		}
		catch(Exception ex){
			// Exceptions, including the SyncException thrown by startSync, are reported here and
			// not rethrown, so in that case the caller gets 0.
			ErrorHandler.getInstance().handle(ex);
		}
		return error;
	}

	/** 核心数据同步引擎，分批上传变更日志
	 * @param p_changelog
	 * @return 上传失败的记录数
	 */
	public int startSync(List<DataLog> p_changelog){
		if(p_changelog == null || p_changelog.isEmpty())
			return 0;
		List<DataLogVO> data = null;
		int error=0;
		DataLogManager dataLogManager = SyncService.getInstance().getDataLogManager();
        int listlength=p_changelog.size();
        if(listlength==0)
			return 0;
		try{

			IRestClient restClient = MobileService.createPlatformClient();

			// A short GET on "state" checks that the server answers before any log is locked; if
			// it fails, nothing is sent and 0 is returned.
			if(!this.validateRESTService(restClient))
				return 0;
			// 设置网络超时时间
			restClient.setTimeout(12000);
			// Example: 45 logs give batches [0,20), [20,40) and [40,45), because the end index is
			// clamped to listlength.
			for(int index = 0; index < listlength ; index += BATCH_SIZE) {
				// The token is read again for each batch; outside debug mode a batch with no token
				// is skipped before locking, so its logs stay as they were.
				String token = Platform.getCurrent().getMembership().getToken();
				if(!PlatformService.getInstance().isDebugModel()){
					if(StringUtil.isNullOrEmpty(token))
						continue;
					restClient.addHeader("Token", token);
				}
				// Each batch uses the target path of its first log as the data source for entity
				// lookups.
				data = generateIncrementData(p_changelog.get(index).getTargetPath(),p_changelog.subList(index, index + BATCH_SIZE > listlength ? listlength : index + BATCH_SIZE));
				// A batch can come back empty when every lock fails or every entity is gone; it is
				// then not posted.
				if(data.size() == 0)
					continue;
				try {
					// The batch goes out as JSON, compressed, in the single form field "data"; the
					// reply body is decompressed the same way before parsing.
					RestResult result = restClient.post("rpc/sync/offline/entities",new NameValuePair[] { new BasicNameValuePair("data", ZipUtil.compress(JsonUtil.toJSONString(data)))});
					if (result.isSuccessful()) {
						JSONArray jsonArray = new JSONArray(ZipUtil.decompress(result.getText()));
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							String logID = jsonObject.getString("logID");
							String status = null;
							if(jsonObject.has("status"))
								status = jsonObject.getString("status");

							// 删除同步成功或状态为505的change log
							if (jsonObject.getString("successful").equals("true") || SyncResponse.STATUS_DISCARD.equalsIgnoreCase(status)) {
								dataLogManager.deleteEntry(logID);
							}
							else {
								// Any other result counts as one failure and is handed to
								// DataLogManager's error handling for that log.
								error ++;
								dataLogManager.handelErrorChangeLog(logID);
							}
						}
					} else {
						// A rejected post counts every log in the batch as failed.
						error += data.size();
					}
				}finally{
					// Releases the locks taken for this batch even when the post or the reply
					// parsing throws.
					dataLogManager.unlockChangeLog(data);
				}
			}
		}
		catch (Exception e){
			ErrorHandler.getInstance().handle(e);
			// Any failure stops the remaining batches; deletions already made for earlier batches
			// stay.
			throw new SyncException(e);
		}
		return error;
	}
	/**
	 * Leaves the client's timeout at 1.5 s; the caller must set it again before longer requests.
	 */
	private boolean validateRESTService(IRestClient p_restClient) throws Exception {
			p_restClient.setTimeout(1500);
			RestResult result = p_restClient.get("state");
			return result.isSuccessful();
	}

	/**
	 * Builds one batch's upload objects, locking each log first and skipping any whose lock fails.
	 * A log with no stored value that is not a delete ('D') has its entity loaded by class name
	 * and ID and its JSON written into the log; if the entity no longer exists, the log is deleted
	 * instead of sent. On any exception the logs gathered so far are unlocked and a
	 * DatabaseAccessException is thrown.
	 */
	private static List<DataLogVO> generateIncrementData(String p_dataSourcePath, List<DataLog> p_list) {
		List<DataLogVO> listDataLogs = new ArrayList<DataLogVO>();
		BusinessEntity businessEntity = null;
		DataLogManager logManager = SyncService.getInstance().getDataLogManager();

		try {
            for(DataLog dataLog : p_list) {
                // 加锁，失败继续
                if(!logManager.lockChangeLog(dataLog))
                    continue;
				//值为空且非删除操作时需要从库中读取entity
				if(StringUtil.isNullOrEmpty(dataLog.getValue()) && dataLog.getAction() != 'D'){
					IDataAccessor dataAccessor = DataAccessorFactory.create(p_dataSourcePath,false);
					businessEntity = (BusinessEntity) dataAccessor.queryForId(Class.forName(dataLog.getTargetClass()), dataLog.getEntityID());
					// 对应数据不存在，应该删除其changelog
					if(businessEntity == null ){
						logManager.deleteEntry(dataLog.getId());
						continue;
					}
					dataLog.setValue(businessEntity.toJSONString());
					listDataLogs.add(DataLogVO.formDatalog(dataLog));
				}else
					listDataLogs.add(DataLogVO.formDatalog(dataLog));
            }
			return listDataLogs;
		} catch (Exception e) {
			logManager.unlockChangeLog(listDataLogs);
			throw new DatabaseAccessException("无法执行上传操作，请参考: " + e.getMessage(), e);
		}
	}
}
