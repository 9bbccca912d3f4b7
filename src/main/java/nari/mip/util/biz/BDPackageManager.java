/*
 * Manages business data packages through one shared instance, covering personal packages under the
 * current user's data directory and global ones under the shared users directory. The path helpers
 * fix each package's on-disk layout, and the load, update and delete methods use MS_BDPACKAGE rows
 * owned by the current user or '_GLOBAL'. The REST methods query and delete packages on the mobile
 * service using the membership token. The task-list builders chain download, decompress and
 * post-process steps, or increment generation, zip and upload steps. The increment methods write
 * data.xml from the package's MWT_MS_BDLOG table and data.json from the sync data log into the
 * upload folder.
 */
package nari.mip.util.biz;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nari.mip.core.IPlatformEnvironment;
import nari.mip.core.Platform;
import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestResult;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.JsonUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.core.util.UrlUtil;
import nari.mip.core.util.ZipUtil;
import nari.mip.util.biz.tasks.DownloadBDPackagePostProcessTask;
import nari.mip.util.biz.tasks.GenerateIncrementBDPackageTask;
import nari.mip.util.biz.tasks.QueryBDPackagesDetailsTask;
import nari.mip.util.biz.tasks.QueryBDPackagesTask;
import nari.mip.util.biz.tasks.UploadBDPackagePostProcessTask;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.log.LogManager;
import nari.mip.util.net.tasks.DownloadTask;
import nari.mip.util.net.tasks.UploadTask;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.db.DataLogManager;
import nari.mip.util.orm.model.DataColumn;
import nari.mip.util.orm.model.DataLogVO;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.orm.model.DataType;
import nari.mip.util.orm.model.DbNull;
import nari.mip.util.rpc.MobileService;
import nari.mip.util.sync.SyncService;
import nari.mip.util.task.TaskList;
import nari.mip.util.zip.tasks.CompressZipTask;
import nari.mip.util.zip.tasks.DecompressZipTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * 业务数据包管理器。
 */
public final class BDPackageManager {
	// 下载业务数据包
	public static final String DOWNLOAD_BDPACKAGE_URL_PATH = "rest/0/package/{packageID}";

	// 下载附件
	public static final String DOWNLOAD_ATTACHMENT_URL_PATH = "rest/0/attachment/{attachmentID}";

	// 上传业务数据包
	public static final String UPLOAD_BDPACKAGE_URL_PATH= "rest/0/package/upload";

	// 上传附件
	public static final String UPLOAD_ATTACHMENT_URL_PATH= "rest/0/attachment/upload";

	// 服务端业务数据包查询地址
	public static final String QUERY_BDPACKAGE_URL_PATH = "rest/1/user/{userName}/packages";
	

	// 服务端业务数据包详细信息查询地址
	public static final String QUERY_BDPACKAGE_DETAILS_URL_PATH = "rest/0/user/package/details";
	
	// 服务端业务数据包删除地址（入口参数约定：参数1:packageID;参数2:userName）
	public static final String DELETE_BDPACKAGE_UNDOWNLOAD = "rest/0/package/delete";

	/**
	 * 初始化类"BDPackageManager"的新实例。
	 */
	private BDPackageManager() {
	}

	/**
	 * 获取业务数据包管理器。
	 */
	public static BDPackageManager getCurrent() {
		// Holder's static field is initialized when Holder is first touched, so the single
		// instance is created on the first getCurrent call and the same object is returned
		// afterwards.
		return Holder.instance;
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包存储目录（个人业务数据包）。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageDirectory(String p_packageID) {
		// The personal package root is the current user's DATA directory joined with the package
		// ID. Every single-argument path helper builds on this, so changing it moves the database,
		// zip, attachments and upload folders together.
		String result = PathUtil.combine(
				Platform.getCurrent().getEnvironment()
						.getCurrentUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA),
				p_packageID);
		
		return result;
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包存储目录。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 * @param p_isGlobal
	 *            指定是否是全局业务数据包。
	 */
	public String getBDPackageDirectory(String p_packageID, boolean p_isGlobal) {
		// Global packages live under the shared users directory instead of a per-user data
		// directory. For example, ID "p1" gives <user data dir>/p1 when p_isGlobal is false and
		// <users dir>/p1 when it is true.
		return p_isGlobal ? PathUtil
				.combine(Platform.getCurrent().getEnvironment()
						.getUsersDirectory(), p_packageID) : PathUtil.combine(
				Platform.getCurrent().getEnvironment()
						.getCurrentUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.DATA),
				p_packageID);
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包上传文件夹地址（个人业务数据包）。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageUploadDirectory(String p_packageID) {
		// The upload folder receives data.xml, data.json and data.zip from the increment and
		// compression steps. deleteFiles skips a child with exactly this name, "upload".
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID),
				"upload");
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包附件文件夹地址（个人业务数据包）。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageAttachmentDirectory(String p_packageID) {
		// The upload task lists zip this Attachments folder together with the increment files.
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID),
				"Attachments");
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包附件文件夹地址。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 * @param p_isGlobal
	 *            指定是否是全局业务数据包。
	 */
	public String getBDPackageAttachmentDirectory(String p_packageID,
			boolean p_isGlobal) {
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID,
				p_isGlobal), "Attachments");
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包ZIP地址（个人业务数据包）。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageZipPath(String p_packageID) {
		// createDownloadBDPackageTaskList saves the archive here, then unpacks it into the same
		// package directory.
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID),
				"package.zip");
	}

	/**
	 * 获取指定业务数据包ID的本地业务数据包ZIP地址。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 * @param p_isGlobal
	 *            指定是否是全局业务数据包。
	 */
	public String getBDPackageZipPath(String p_packageID, boolean p_isGlobal) {
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID,
				p_isGlobal), "package.zip");
	}

	/**
	 * 获取指定业务数据包ID的数据库文件地址（个人业务数据包）。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageDatabasePath(String p_packageID) {
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID),
				"bd_package.db3");
	}

	/**
	 * 获取指定业务数据包ID的数据库文件地址。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 * @param p_isGlobal
	 *            指定是否是全局业务数据包。
	 */
	public String getBDPackageDatabasePath(String p_packageID,
			boolean p_isGlobal) {
		// The ternary resolves to the same directory as getBDPackageDirectory(p_packageID,
		// p_isGlobal), since the one-argument overload is the personal case.
		return PathUtil.combine(p_isGlobal ? this.getBDPackageDirectory(
				p_packageID, true) : this.getBDPackageDirectory(p_packageID),
				"bd_package.db3");
	}

	/**
	 * 获取指定业务数据包ID的业务数据包META文件夹地址。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 * @param p_isGlobal
	 *            指定是否是全局业务数据包。
	 */
	public String getBDPackageMETADirectory(String p_packageID,
			boolean p_isGlobal) {
		return PathUtil.combine(this.getBDPackageDirectory(p_packageID,
				p_isGlobal), "META-INF");
	}
	
	/**
	 * 获取指定业务数据包ID的业务数据包META文件地址（个人业务数据包）。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageMETAFilePath(String p_packageID) {
		// Same as calling the two-argument overload with false.
		return PathUtil.combine(this.getBDPackageMETADirectory(p_packageID,false),"META.MF");
	}

	/**
	 * 获取指定业务数据包ID的业务数据包META文件地址。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public String getBDPackageMETAFilePath(String p_packageID,
			boolean p_isGlobal) {
		return PathUtil.combine(this.getBDPackageMETADirectory(p_packageID,p_isGlobal),"META.MF");
	}
	
	/**
	 * 加载指定包ID的业务数据包。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 */
	public BDPackage loadBDPackage(String p_packageID) {
		// Delegates to the batch loader. The query has no ORDER BY, so if a personal row and a
		// '_GLOBAL' row share the ID, the database decides which one comes first. Returns null
		// when nothing matched or every row failed to convert.
		BDPackage[] result = this.loadBDPackagesByPackageIDs(new String[] { p_packageID });
		if (result == null || result.length == 0) {
			return null;
		}

		return result[0];
	}

	/**
	 * 加载指定包ID的业务数据包。
	 * 
	 * @param p_packageIDs
	 *            包ID列表。
	 */
	public BDPackage[] loadBDPackagesByPackageIDs(String[] p_packageIDs) {
		// Null or empty input returns an empty array without opening the database.
		if (p_packageIDs == null || p_packageIDs.length == 0) {
			return new BDPackage[0];
		}

		StringBuilder sql = new StringBuilder();
		List<String> params = new ArrayList<String>();
		// The current user name is always the first bound parameter, matching the ? in USER_NAME
		// IN('_GLOBAL',?). Package IDs follow in their given order.
		params.add(Platform.getCurrent().getMembership().getCurrentUser()
				.getUserName());
		// For IDs a, b, c the loop builds "PKG_ID IN(?,?,?)", adding the closing parenthesis after
		// the last placeholder, and params becomes [user, a, b, c]. A single ID uses the simpler
		// equality form.
		if (p_packageIDs.length != 1) {
			sql.append("SELECT * FROM MS_BDPACKAGE WHERE USER_NAME IN('_GLOBAL',?) AND "
					+ " PKG_ID IN(");
			for (int i = 0; i < p_packageIDs.length; i++) {
				sql.append("?");
				if (i != p_packageIDs.length - 1) {
					sql.append(",");
				} else {
					sql.append(")");
				}

				params.add(p_packageIDs[i]);
			}
		} else {

			sql.append("SELECT * FROM MS_BDPACKAGE WHERE USER_NAME IN('_GLOBAL',?) AND PKG_ID=?");
			params.add(p_packageIDs[0]);
		}

		DataAccessManager manager = DataAccessManager.getDefault();
		try {
			DataTable table = manager.executeQuery(sql.toString(),
					params.toArray(new String[0]));
			BDPackageCollection result = new BDPackageCollection(table.getRows()
					.size());
			BDPackage item = null;
			// Rows that BDPackage.fromDataRow turns into null are dropped, so the result can be
			// shorter than the row count.
			for (DataRow row : table.getRows()) {
				item = BDPackage.fromDataRow(row);
				if (item != null) {
					result.add(item);
				}
			}

			return result.toArray(new BDPackage[0]);
		} finally {
			// Errors from dispose are ignored, so they cannot replace the query result or a query
			// exception.
			try {
				manager.dispose();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 加载指定应用URL集合的业务数据包列表。
	 * 
	 * @param p_appURLs
	 *            应用URL集合。
	 */
	public BDPackage[] loadBDPackages(String... p_appURLs) {
		// Builds one placeholder per URL; two URLs give "APP_URL IN(?,?)". The URLs are bound
		// after the user name by the three-argument overload. With no URLs, every package of the
		// user or '_GLOBAL' is returned. Both branches sort newest CREATE_TIME first.
		if (p_appURLs != null && p_appURLs.length > 0) {
			StringBuilder filterBuilder = new StringBuilder();
			filterBuilder.append("APP_URL IN(");
			for (int i = 0; i < p_appURLs.length; i++) {
				filterBuilder.append("?");
				if (i != p_appURLs.length - 1) {
					filterBuilder.append(",");
				} else {
					filterBuilder.append(")");
				}
			}

			return this.loadBDPackages(filterBuilder.toString(), p_appURLs,
					"CREATE_TIME DESC");
		} else {
			return loadBDPackages(null, null, "CREATE_TIME DESC");
		}
	}
	
	/**
	 * 加载指定应用URL的未上传业务数据包列表（应用URL为空时加载全部未上传的业务数据包）。
	 * 
	 * @param p_appURL
	 *            应用URL。
	 */
	public BDPackage[] loadUnUploadedBDPackages(String p_appURL) {
		// The UPLOADED state's numeric value is bound as a string parameter, so every other state
		// counts as not uploaded.
		if (StringUtil.notNullOrEmpty(p_appURL)) {
			return this.loadBDPackages("STATE!=? AND APP_URL=?",
					new String[] { String.valueOf(BDPackageState.UPLOADED.value()), p_appURL}, "CREATE_TIME DESC");
		} else {
			return this.loadBDPackages("STATE!=?",
					new String[] { String.valueOf(BDPackageState.UPLOADED.value())}, "CREATE_TIME DESC");
		}
	}

	/**
	 * 加载业务数据包实例列表。
	 * 
	 * @param p_filter
	 *            查询过滤条件。
	 * @param p_params
	 *            查询入口参数。
	 * @param p_order
	 *            排序语句。
	 */
	public BDPackage[] loadBDPackages(String p_filter, String[] p_params,
			String p_order) {
		// p_filter and p_order are appended as raw SQL text. Callers must pass values through ?
		// placeholders in p_filter and the matching p_params, which are bound after the user name.
		String command = "SELECT * FROM MS_BDPACKAGE WHERE USER_NAME IN('_GLOBAL',?)";
		if (StringUtil.notNullOrEmpty(p_filter)) {
			command += " AND " + p_filter;
		}

		if (StringUtil.notNullOrEmpty(p_order)) {
			command += " ORDER BY " + p_order;
		}

		// 当前用户名作为第一个参数，其后为过滤条件参数
		List<String> params = new ArrayList<String>();
		params.add(Platform.getCurrent().getMembership().getCurrentUser()
				.getUserName());
		if (p_params != null) {
			for (String param : p_params) {
				params.add(param);
			}
		}

		DataAccessManager manager = DataAccessManager.getDefault();
		DataTable table;
		try {
			table = manager.executeQuery(command, params.toArray(new String[0]));
		} finally {
			// Here dispose is not wrapped, unlike loadBDPackagesByPackageIDs, so an exception from
			// it reaches the caller.
			manager.dispose();
		}
		BDPackageCollection result = new BDPackageCollection(table.getRows()
				.size());
		BDPackage item = null;
		// Uses the same null-dropping conversion as the batch loader.
		for (DataRow row : table.getRows()) {
			item = BDPackage.fromDataRow(row);
			if (item != null) {
				result.add(item);
			}
		}

		return result.toArray(new BDPackage[0]);
	}

	/**
	 * 查询已发布的业务数据包集合。
	 * 
	 * @param p_appURLs
	 *            应用URL集合。
	 * @param p_packageIDs
	 *            业务数据包ID集合。
	 */
	public BDPackage[] queryBDPackages(String[] p_appURLs, String[] p_regulationIDs,String... p_packageIDs) {
		// A client setup failure (URISyntaxException from the base URI) becomes a
		// BusinessRuntimeException. The Token header carries the current membership token.
		IRestClient restClient = null;
		try {
			restClient = MobileService.createBaseClient();
			restClient.setTimeout(MobileService.RPC_TIME_OUT);
			restClient.addHeader("X-Cache", "10000");
			restClient.addHeader("Token", Platform.getCurrent().getMembership()
					.getToken());
		} catch (URISyntaxException e) {
			throw new BusinessRuntimeException("无法请求服务，请检查“移动应用服务”的地址是否正确。");
		}

		// userName and version are always sent. regulationID, appURL and filter are added only
		// when their arrays are non-empty, each serialized as a JSON array string.
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", Platform.getCurrent()
				.getMembership().getCurrentUser().getUserName()));
		params.add(new BasicNameValuePair("version", Platform.getCurrent().getVersion()));
		if (p_regulationIDs != null && p_regulationIDs.length > 0) {
			params.add(new BasicNameValuePair("regulationID", JsonUtil.toJSONString(p_regulationIDs)));
		}
		if (p_appURLs != null && p_appURLs.length > 0) {
			params.add(new BasicNameValuePair("appURL", JsonUtil
					.toJSONString(p_appURLs)));
		}

		if (p_packageIDs != null && p_packageIDs.length > 0) {
			params.add(new BasicNameValuePair("filter", JsonUtil
					.toJSONString(p_packageIDs)));
		}

		RestResult result = restClient.post(QUERY_BDPACKAGE_URL_PATH, params);
		if (result.isSuccessful()) {
			try {
				// The body may arrive compressed. When ZipUtil.decompress returns null, the raw
				// response text is parsed as JSON instead.
				String text = ZipUtil.decompress(result.getText());
				if(text == null){
					Log.d("BDPackageManager", "queryBDPackages方法返回值解压异常，服务端未压缩，建议升级平台支撑服务。");
					text = result.getText();
				}

				JSONObject json = new JSONObject(text);
				// Expects an object with a "packages" array whose elements are JSON strings, each
				// parsed by BDPackage.fromJSONString.
				JSONArray jsonArray = json.getJSONArray("packages");
				int length = jsonArray.length();
				BDPackageCollection packages = new BDPackageCollection(length);
				BDPackage item = null;
				List<String> packageIDs = new ArrayList<String>();
				for (int i = 0; i < length; i++) {
					item = BDPackage.fromJSONString(jsonArray.getString(i));
					// Entries that fail to parse or have no app URL are skipped. Kept entries are
					// marked UNDOWNLOADED because they come from the server list.
					if (item != null && item.getAppUrl()!=null) {
						item.setState(BDPackageState.UNDOWNLOADED);
						packages.add(item);
						packageIDs.add(item.getPackageID());
					}
				}

				List<BDPackage> resultPackages = new ArrayList<BDPackage>();
				// Packages already recorded locally for this user or '_GLOBAL' are filtered out by
				// package ID. For example, server packages p1 and p2 with p2 stored locally yield
				// only p1. The local lookup is skipped when nothing survived parsing.
				if (packages.size() > 0) {
					// 排除本地已存在的数据包
					BDPackageCollection localPackages = new BDPackageCollection(
							this.loadBDPackagesByPackageIDs(packageIDs
									.toArray(new String[0])));
					for (BDPackage p : packages) {
						if (!localPackages.containsKey(p.getPackageID())) {
							resultPackages.add(p);
						}
					}
				}

				return resultPackages.toArray(new BDPackage[0]);
			} catch (JSONException e) {
				throw new BusinessRuntimeException("服务端返回的业务数据包列表格式不正确。");
			}
		} else {
			// A non-success result raises the message built by MobileService.getErrorMessage.
			throw new BusinessRuntimeException(MobileService.getErrorMessage(result));
		}
	}

	/**
	 * 查询服务端已发布的业务数据包详细信息。
	 * 
	 * @param p_packageIDs
	 *            业务数据包ID集合。
	 */
	public BDPackage[] queryBDPackagesDetails(String... p_packageIDs) {
		// Null or empty input returns an empty array without a network call.
		if (p_packageIDs == null || p_packageIDs.length == 0) {
			return new BDPackage[0];
		}

		IRestClient restClient = null;
		try {
			restClient = MobileService.createBaseClient();
			restClient.setTimeout(MobileService.RPC_TIME_OUT);
			restClient.addHeader("X-Cache", "120000");
			restClient.addHeader("Token", Platform.getCurrent().getMembership()
					.getToken());
		} catch (URISyntaxException e) {
			throw new BusinessRuntimeException("无法请求服务，请检查“移动应用服务”的地址是否正确。");
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", Platform.getCurrent()
				.getMembership().getCurrentUser().getUserName()));
		params.add(new BasicNameValuePair("packageID", JsonUtil
				.toJSONString(p_packageIDs)));
		RestResult result = restClient.post(QUERY_BDPACKAGE_DETAILS_URL_PATH,
				params);
		if (result.isSuccessful()) {
			try {
				// The body is read directly as a JSON array, with no decompression step. Unlike
				// queryBDPackages, no state is set and local packages are not excluded.
				JSONArray jsonArray = result.getJSONArray();
				int length = jsonArray.length();
				BDPackageCollection packages = new BDPackageCollection(length);
				BDPackage item = null;
				for (int i = 0; i < length; i++) {
					item = BDPackage.fromJSONString(jsonArray.getString(i));
					if (item != null)
						packages.add(item);
				}

				return packages.toArray(new BDPackage[0]);
			} catch (JSONException e) {
				throw new BusinessRuntimeException("服务端返回的业务数据包信息列表格式不正确。");
			}
		} else {
			throw new BusinessRuntimeException(
					MobileService.getErrorMessage(result));
		}
	}

	/**
	 * 删除指定的业务数据包。
	 */
	public void deleteBDPackages(String... p_packageIDs) {
		// An empty ID list returns before any release, file deletion or row deletion.
		if (p_packageIDs.length == 0) {
			return;
		}

		// 释放数据库数据源
		this.releaseBDPackages(p_packageIDs);

		// Both the personal and the global directory are removed for each ID, whichever exists.
		// Each delete's exceptions are ignored, so one failing folder does not stop the rest.
		for (String packageID : p_packageIDs) {
			try {
				FileUtil.delete(this.getBDPackageDirectory(packageID));
			} catch (Exception e) {
			}

			try {
				FileUtil.delete(this.getBDPackageDirectory(packageID, true));
			} catch (Exception e) {
			}
		}

		DataAccessManager dam = null;
		try {
			dam = DataAccessManager.getDefault();
			// 包ID与用户名均以参数方式传入
			StringBuilder placeholders = new StringBuilder();
			// For IDs p1, p2 and user u this gives "PKG_ID IN (?,?) AND USER_NAME IN(?,'_GLOBAL')"
			// with params [p1, p2, u]. The user name goes last because its placeholder follows the
			// ID list.
			String[] params = new String[p_packageIDs.length + 1];
			for (int i = 0; i < p_packageIDs.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
				params[i] = p_packageIDs[i];
			}
			params[p_packageIDs.length] = Platform.getCurrent().getMembership()
					.getCurrentUser().getUserName();
			String command = "DELETE FROM MS_BDPACKAGE WHERE PKG_ID IN ("
					+ placeholders
					+ ") AND USER_NAME IN(?,'_GLOBAL')";
			// Database exceptions are caught and ignored, and the method returns normally either
			// way.
			dam.executeNonQuery(command, params);
		} catch (Exception e) {
		} finally {
			if (dam != null) {
				dam.dispose();
			}
		}
	}

	/**
	 * 删除指定的业务数据包信息。
	 */
	public void deleteBDPackagesInfo(String... p_packageIDs) {
		if (p_packageIDs.length == 0) {
			return;
		}
		// 释放数据库数据源
		this.releaseBDPackages(p_packageIDs);

		// Unlike deleteBDPackages, this keeps each package's upload folder via deleteFiles.
		// Generated increment files survive while the rest of the package and its MS_BDPACKAGE row
		// are removed.
		for (String packageID : p_packageIDs) {

			this.deleteFiles(this.getBDPackageDirectory(packageID));
			this.deleteFiles(this.getBDPackageDirectory(packageID, true));
		}

		DataAccessManager dam = null;
		try {
			dam = DataAccessManager.getDefault();
			// 包ID与用户名均以参数方式传入
			StringBuilder placeholders = new StringBuilder();
			// Same parameter layout as deleteBDPackages. Only the order inside the USER_NAME list
			// differs, which does not change which rows match.
			String[] params = new String[p_packageIDs.length + 1];
			for (int i = 0; i < p_packageIDs.length; i++) {
				placeholders.append(i == 0 ? "?" : ",?");
				params[i] = p_packageIDs[i];
			}
			params[p_packageIDs.length] = Platform.getCurrent().getMembership()
					.getCurrentUser().getUserName();
			String command = "DELETE FROM MS_BDPACKAGE WHERE PKG_ID IN ("
					+ placeholders
					+ ") AND USER_NAME IN('_GLOBAL',?)";
			dam.executeNonQuery(command, params);
		} catch (Exception e) {
		} finally {
			if (dam != null) {
				dam.dispose();
			}
		}
	}

	// 删除业务数据包目录下除上传目录外的所有文件
	private void deleteFiles(String p_bdPackagePath) {
		// Only direct children of the package folder are visited, and each one except "upload" is
		// passed to FileUtil.delete. A missing or non-directory path does nothing. A failure on
		// one entry is printed and the loop continues.
		File bdPackageFolder = new File(p_bdPackagePath);
		if (bdPackageFolder.exists() && bdPackageFolder.isDirectory()) {
			String[] files = bdPackageFolder.list();
			for (String file : files) {
				if (file.equals("upload")) {
					continue;
				}
				try {
					FileUtil.delete(p_bdPackagePath + "/" + file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 更新业务数据包的状态。
	 * 
	 * @param p_packageID
	 *            业务数据包ID。
	 * @param p_state
	 *            业务数据包状态枚举值。
	 */
	public boolean updateBDPackageState(String p_packageID,
			BDPackageState p_state) {
		// Returns true whenever the UPDATE runs without throwing, even if no row matched. Returns
		// false for a null or empty ID or any database exception.
		if (StringUtil.notNullOrEmpty(p_packageID)) {
			DataAccessManager dam = null;
			try {
				dam = DataAccessManager.getDefault();
				dam.executeNonQuery(
						"UPDATE MS_BDPACKAGE SET STATE=? WHERE PKG_ID=? AND USER_NAME IN('_GLOBAL',?)",
						p_state.value(), p_packageID, Platform.getCurrent()
								.getMembership().getCurrentUser().getUserName());
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				if (dam != null) {
					dam.dispose();
				}
			}
		}

		return false;
	}

	// 创建查询业务数据包任务
	public QueryBDPackagesTask createQueryBDPackagesTask(String[] p_appURLs, String[] p_regulationIDs,
			String... p_packageIDs) {
		return new QueryBDPackagesTask(p_appURLs, p_regulationIDs, p_packageIDs);
	}

	// 创建查询已发布业务数据包详细信息任务
	public QueryBDPackagesDetailsTask createQueryBDPackagesDetailsTask(
			String... p_packageIDs) {
		return new QueryBDPackagesDetailsTask(p_packageIDs);
	}

	// 创建下载业务数据包任务列表
	public TaskList createDownloadBDPackageTaskList(String p_packageID,
			boolean p_isGlobal) {
		// The three tasks are added in run order, so the zip exists before decompression and the
		// files are unpacked before post-processing.
		TaskList result = new TaskList("下载业务数据包");
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("packageID", p_packageID);
			// The params map supplies the packageID value for the URL template, and the result is
			// resolved against the mobile service base URI.
			String downloadUrl = URIUtils.resolve(
					MobileService.getBaseServiceUri(),
					UrlUtil.mapUrl(DOWNLOAD_BDPACKAGE_URL_PATH, params))
					.toString();

			String filePath = this.getBDPackageZipPath(p_packageID, p_isGlobal);

			// 下载 --> 解压 --> 后续处理
			result.add(new DownloadTask(downloadUrl, filePath, 2));
			// Unpacks into the directory that contains the zip, the same root the path helpers use
			// for the database, attachments and META-INF.
			result.add(new DecompressZipTask(filePath, this
					.getBDPackageDirectory(p_packageID, p_isGlobal)));
			result.add(new DownloadBDPackagePostProcessTask(p_packageID,
					p_isGlobal));
		} catch (Exception e) {
			// A failure while building is reported through ErrorHandler, and the partial or empty
			// list is still returned, so callers should not assume all three tasks are present.
			ErrorHandler.getInstance().handle(e);
		}

		return result;
	}

	// 创建下载业务数据包任务列表
	public TaskList createDownloadBDPackageTaskList(String p_packageID) {
		// Personal-package shortcut; the archive goes under the current user's data directory.
		return this.createDownloadBDPackageTaskList(p_packageID, false);
	}

	// 创建上传业务数据包任务列表
	public TaskList createUploadBDPackageTaskList(String p_packageID) {
		TaskList result = new TaskList("上传业务数据包");
		try {
			// If no local package record exists, no tasks are added and an empty list is returned.
			BDPackage bdPackage = getCurrent().loadBDPackage(p_packageID);
			if (bdPackage != null) {
				// Increment generation must run first, because the compression step zips the
				// data.xml and data.json it writes into the upload folder.
				result.add(new GenerateIncrementBDPackageTask(p_packageID)); // 生成增量数据包
				
				String uploadDirectory = this.getBDPackageUploadDirectory(p_packageID);
				String xmlFilePath = PathUtil.combine(uploadDirectory, "data.xml");
				String jsonFilePath = PathUtil.combine(uploadDirectory, "data.json");
				String destPath = PathUtil.combine(uploadDirectory, "data.zip");
				HashMap<String, File[]> files = new HashMap<String, File[]>();
				// Map keys are base directories and values are the files under them to pack. That
				// is the Attachments folder under the package directory, and the two increment
				// files under the upload folder.
				files.put(this.getBDPackageDirectory(p_packageID), new File[] { new File(this.getBDPackageAttachmentDirectory(p_packageID)) });
				files.put(uploadDirectory, new File[] { new File(xmlFilePath), new File(jsonFilePath) });
				result.add(new CompressZipTask(files, destPath)); // 压缩成zip

				// The zip path travels as the "packageFile" entry. packageID and the optional
				// packageType are sent as ordinary parameters.
				String url = URIUtils.resolve(MobileService.getBaseServiceUri(),UPLOAD_BDPACKAGE_URL_PATH).toString();
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("packageFile", destPath));
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("packageID", p_packageID));
				if (bdPackage.isReusable()) {
					params.add(new BasicNameValuePair("packageType", "reusable")); // 复用包
				}
				result.add(new UploadTask(url, list, params)); // 上传到服务器
				// Post-processing sits after the upload task in the list.
				result.add(new UploadBDPackagePostProcessTask(p_packageID)); // 上传后续处理

			}
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}

		return result;
	}
	
	// 创建本地上传业务数据包任务列表
		public TaskList createLocalUploadBDPackageTaskList(String p_packageID) {
			// Follows the same steps as createUploadBDPackageTaskList up to producing data.zip,
			// but adds no upload or post-processing tasks, so the zip stays in the upload folder.
			TaskList result = new TaskList("本地上传业务数据包");
			try {
				BDPackage bdPackage = getCurrent().loadBDPackage(p_packageID);
				if (bdPackage != null) {
					result.add(new GenerateIncrementBDPackageTask(p_packageID)); // 生成增量数据包
					
					String uploadDirectory = this.getBDPackageUploadDirectory(p_packageID);
					String xmlFilePath = PathUtil.combine(uploadDirectory, "data.xml");
					String jsonFilePath = PathUtil.combine(uploadDirectory, "data.json");
					String destPath = PathUtil.combine(uploadDirectory, "data.zip");
					HashMap<String, File[]> files = new HashMap<String, File[]>();
					files.put(this.getBDPackageDirectory(p_packageID), new File[] { new File(this.getBDPackageAttachmentDirectory(p_packageID)) });
					files.put(uploadDirectory, new File[] { new File(xmlFilePath), new File(jsonFilePath) });
					result.add(new CompressZipTask(files, destPath)); // 压缩成zip

				}
			} catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			}

			return result;
		}

	// 释放包数据库资源
	public void releaseBDPackages(String... packageIDs) {
		// Each ID gets its own DataAccessManager instance, which is disposed at once. Lookup
		// exceptions are ignored and a null instance is skipped. Both delete methods call this
		// before removing package directories.
		DataAccessManager dam = null;
		for (String packageID : packageIDs) {
			dam = null;
			try {
				dam = DataAccessManager.getInstance(packageID);
			} catch (Exception e) {
			} finally {
				if (dam != null) {
					dam.dispose(); // 释放资源
				}
			}
		}
	}

	/**
	 * 生成增量操作数据记录 p_data 键-对象（实体名称为空）
	 */
	public void generateIncrementBDPackage(String p_packageID,
			HashMap<String, String[]> p_data) {
		// The XML is generated before the JSON change log. generateIncrementDataTable throws
		// BusinessRuntimeException on failure, in which case the JSON step does not run.
		this.generateIncrementDataTable(p_packageID, p_data); 

		// With a non-empty map, its keys (entity names) are passed to restrict the data log query.
		// Otherwise a null array is passed.
		boolean isSpecified = (p_data != null && p_data.size() > 0);
		this.generateIncrementModel(
				p_packageID,
				isSpecified ? p_data.keySet()
						.toArray() : null);
	}
	
	/**
	 * 生成增量操作数据记录 p_data 键-实体名称数组
	 * @param p_packageID 业务包标识
	 * @param p_data 实体名称数组
	 */
	public void generateIncrementModel(String p_packageID, Object... p_data) {
		String uploadDirectory = this.getBDPackageUploadDirectory(p_packageID);
		FileUtil.createDirectory(uploadDirectory);
		String jsonFilePath = PathUtil.combine(uploadDirectory, "data.json");
		try {
			List<DataLogVO> changelogs = new ArrayList<DataLogVO>();
			File jsonFile = new File(jsonFilePath);
			// A missing data.json is created first. An existing file's entries are merged with the
			// new ones; if it cannot be parsed, they are dropped and only new logs are written.
			if (!jsonFile.exists()) {
				FileUtil.createFile(jsonFilePath);
			} else {
				try {
					// 解析日志文件数据
					String oldDataLogs = FileUtil.readAllText(jsonFilePath);// 上次上传失败的数据日志
					if (!StringUtil.isNullOrEmpty(oldDataLogs)) {
						changelogs = JsonUtil.parseArray(oldDataLogs, DataLogVO.class);
					}
				} catch (Exception e) {
					e.printStackTrace();
					changelogs = null;
				}
			}

			DataLogManager dataLogManager = SyncService.getInstance().getDataLogManager();
			// 取本次上传数据记录
			List<DataLogVO> newDataLogs = dataLogManager.getUploadChangeLog(SyncService.getCurrentUserName(), p_data); // 新获取的日志记录
			// With no new logs, the method returns before writing, so an existing data.json stays
			// as it was.
			if (newDataLogs == null || newDataLogs.size() == 0) {
				return;// 无新数据无需重建
			}
			
			if (changelogs==null || changelogs.size()==0) changelogs = newDataLogs;
			else{// 合并更新日志
				// For example, 2 entries from the file plus 3 new ones write 5 entries.
				changelogs.addAll(newDataLogs);
			}

			// 写入增量数据
			FileUtil.writeAllText(jsonFilePath, JsonUtil.toJSONString(changelogs));

			// 删除已写入文件的日志
			for (DataLogVO dataLogVO : changelogs) {
				// Entries are removed from the log store only after the file write succeeded, so a
				// failed write leaves them for the next run. deleteEntry is called for every
				// merged entry, including those read from the file.
				dataLogManager.deleteEntry(dataLogVO.getLogID());
			}
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
			throw new BusinessRuntimeException("创建增量数据文件时发生错误。请参考: " + e.getMessage(), e);
		}
	}
	
	/**
	 * 生成增量操作数据记录 p_data 键-实体名称
	 * @param p_packageID 业务包标识
	 * @param p_data 实体名称hash
	 */
	public void generateIncrementDataTable(String p_packageID, HashMap<String, String[]> p_data) {
		String uploadDirectory = this.getBDPackageUploadDirectory(p_packageID);
		FileUtil.createDirectory(uploadDirectory);

		// isSpecified drives two filters: the TARGET_ID condition on the query and the entity-name
		// check on each returned row.
		boolean isSpecified = (p_data != null && p_data.size() > 0);
		// 查询语句
		String command = "SELECT * FROM MWT_MS_BDLOG";
		ArrayList<String> queryParams = new ArrayList<String>();
		if (isSpecified) {// 检索指定实体的更新日志
			ArrayList<String> list = new ArrayList<String>();
			// For {"ORDER": ["a1", "", "a2"]} the query gets " WHERE TARGET_ID IN (?,?)" with
			// params [a1, a2]. Empty IDs are skipped; if none remain, every log row is read and
			// the entity-name check below is the only filter.
			for (String key : p_data.keySet()) {
				for (String objID : p_data.get(key)) {
					if (StringUtil.notNullOrEmpty(objID)) {
						list.add("?");
						queryParams.add(objID);
					}
				}
			}
			
			if (list.size() != 0)
				command += " WHERE TARGET_ID IN (" + StringUtil.join(",", list.toArray(new String[0])) + ")";
		}

		String xmlFilePath = PathUtil.combine(uploadDirectory, "data.xml");
		FileOutputStream fos = null;
		try {
			XmlSerializer xs = Xml.newSerializer();
			// The output file is opened through FileUtil.createFile, and the serializer writes
			// fresh XML into it on each call.
			fos = new FileOutputStream(FileUtil.createFile(xmlFilePath));
			xs.setOutput(fos, "UTF-8");
			xs.startTag(null, "Entries");
			DataAccessManager dam = null;
			try {
				// The log table and the entity tables are read from the package's own
				// DataAccessManager instance, not the default one.
				dam = DataAccessManager.getInstance(p_packageID);

				// 查询业务数据包更新记录
				DataTable table = dam.executeQuery(command, queryParams.toArray(new String[0]));
				for (DataRow row : table.getRows()) {
					String targetType = row.getValue("TARGET_TYPE").toString();

					// TARGET_TYPE is split on "/". The first part is the entity name, compared
					// with each map key by StringUtil.isEqual.
					String[] parts = targetType.split("/");
					if (isSpecified) {// 指定实体的更新日志
						boolean isExist = false;
						for (String key : p_data.keySet()) {
							if (StringUtil.isEqual(key, parts[0], false)) {
								isExist = true;
								break;
							}
						}

						if (!isExist) {
							continue;
						}
					}

					boolean isFileEntry = false;
					String action = null; // 操作类型

					// OPT_TYPE is parsed as an integer. File operations map to the same I/U/D
					// letters as record operations but also set isFileEntry.
					BusinessDataOperationType opt = BusinessDataOperationType
							.valueOf(Integer.parseInt(row.getValue("OPT_TYPE")
									.toString()));
					switch (opt) {
					case INSERT:
						action = "I";
						break;
					case UPDATE:
						action = "U";
						break;
					case DELETE:
						action = "D";
						break;
					case INSERT_FILE:
						action = "I";
						isFileEntry = true;
						break;
					case UPDATE_FILE:
						action = "U";
						isFileEntry = true;
						break;
					case DELETE_FILE:
						action = "D";
						isFileEntry = true;
						break;
					default:
						break;
					}

					// A file log is written only when the same TARGET_ID also has a log row with
					// OPT_TYPE at most 3. It is skipped when no such row exists or when that
					// lookup throws.
					if (isFileEntry) {
						// 附件更新日志，查询相关主表中是否存在待更新的数据
						try {
							// 查询主表是否存在数据更新日志
							DataTable result = dam
									.executeQuery(
											"SELECT * FROM MWT_MS_BDLOG WHERE TARGET_ID=? AND OPT_TYPE<=3",
											row.getValue("TARGET_ID").toString());
							if (result.getRows().size() == 0) {
								continue;
							}
						} catch (Exception e) {
							continue;
						}

						// File logs need exactly three parts: table, column and file name. For
						// example, "ORDER/PHOTO/a.jpg" writes tableName ORDER, ColumnName PHOTO
						// and FileName a.jpg.
						if (parts.length != 3) { // 文件日志格式不正确
							continue;
						}

						// 写入XML
						xs.startTag(null, "FileEntry");
						xs.attribute(null, "action", action);
						xs.attribute(null, "tableName", parts[0]);
						xs.attribute(null, "modifyUserName", row
								.getValue("OPERATOR").toString()); // 操作用户
						xs.startTag(null, "PrimaryKey"); // 主键
						// The primary key and column name are upper-cased, while the file name
						// keeps its case.
						xs.text(row.getValue("TARGET_ID").toString().toUpperCase());
						xs.endTag(null, "PrimaryKey");

						xs.startTag(null, "ColumnName");
						xs.text(parts[1].toUpperCase()); // 列名
						xs.endTag(null, "ColumnName");
						xs.startTag(null, "FileName");
						xs.text(parts[2]); // 文件名
						xs.endTag(null, "FileName");

						xs.endTag(null, "FileEntry");

						continue;
					}

					// 获取实体对应的数据表
					String tableName = row.getValue("TARGET_TYPE").toString();
					
					// 提取实体主键（取第一个主键，默认为OBJ_ID）
					String primaryKey = "OBJ_ID";
					// Only the first key column is used, so a composite key is matched on its
					// first column alone.
					String[] primaryKeys = dam.getPrimaryKeys(tableName);
					if (primaryKeys != null && primaryKeys.length >= 1) {
						primaryKey = primaryKeys[0];
					}

					// A delete entry carries only the primary key element and needs no lookup in
					// the entity table.
					if (opt == BusinessDataOperationType.DELETE) {
						this.addEntity(xs, row.getValue("OPERATOR").toString(), action, tableName);

						xs.startTag(null, primaryKey);
						xs.text(row.getValue("TARGET_ID").toString());
						xs.endTag(null, primaryKey);

						xs.endTag(null, "Entry");
						continue;
					}

					// 获取相关的实体数据
					DataTable result = dam.executeQuery("SELECT * FROM "
							+ tableName + " WHERE " + primaryKey + "=?", row
							.getValue("TARGET_ID").toString());
					if (result.getRows().size() == 0) { // 无法获取实体对应的数据
						LogManager.e("日志表中存在无效数据，业务数据表“"
								+ tableName + "”中无法查找到主键名为“"
								+ primaryKey + "”，值为“"
								+ row.getValue("TARGET_ID") + "”的记录。");
						continue;
					}

					// 写入XML
					this.addEntity(xs, row.getValue("OPERATOR").toString(), action,
							tableName);
					DataRow entryRow = result.getRows().get(0);
					// Each column becomes an element named after it. Null or DbNull values get
					// isEmpty="true" with no text, DATE columns are written via Timestamp.toString
					// (yyyy-mm-dd hh:mm:ss.fffffffff), and all others via toString.
					for (DataColumn column : result.getColumns()) {
						if (column.getColumnName().toUpperCase().endsWith("_DSPVALUE"))// 排除显示字段
							continue;

						xs.startTag(null, column.getColumnName());
						if (entryRow.getValue(column) == null
								|| DbNull.VALUE.equals(entryRow.getValue(column))) {
							xs.attribute(null, "isEmpty", "true");
						} else if (column.getDataType() == DataType.DATE) {	// 时间类型则导出标准格式
							xs.text(((Timestamp) entryRow.getValue(column)).toString());
						} else {
							xs.text(entryRow.getValue(column).toString());
						}
						xs.endTag(null, column.getColumnName());
					}

					xs.endTag(null, "Entry");
				}
			} catch (Exception ex) {
				// The exception is rethrown so the outer handler wraps it, while the finally block
				// still disposes the package database.
				throw ex;
			} finally {
				if (dam != null) {
					dam.dispose();
				}
			}

			// Entries is closed and the document ended only after every row was processed. On
			// failure the stream is still flushed and closed in the outer finally.
			xs.endTag(null, "Entries");

			xs.endDocument();
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
			throw new BusinessRuntimeException("创建增量数据文件时发生错误。请参考: "
					+ e.getMessage(), e);
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					// A close failure raises its own BusinessRuntimeException, which replaces any
					// exception already leaving the try block.
					throw new BusinessRuntimeException("关闭增量数据文件时发生错误。请参考: "
							+ e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * 删除服务端作业包（rest/0/package/delete）
	 */
	public JSONArray deletePackageFromServer(String... p_packageIDs) {
		// Null or empty input returns an empty JSONArray without contacting the server.
		JSONArray resJsonArray = new JSONArray();
		if (p_packageIDs == null || p_packageIDs.length == 0) {
			return resJsonArray;
		}

		IRestClient restClient = null;
		try {
			restClient = MobileService.createBaseClient();
			// Only the Token header is set here; no timeout or X-Cache header is applied, unlike
			// the query methods.
			restClient.addHeader("Token", Platform.getCurrent().getMembership().getToken());
		} catch (URISyntaxException e) {
			throw new BusinessRuntimeException("无法请求服务，请检查“移动应用服务”的地址是否正确。");
		}

		// 入口参数约定：参数1:packageID;参数2:userName
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The IDs go as one JSON array string, followed by the user name, matching the parameter
		// order noted on DELETE_BDPACKAGE_UNDOWNLOAD.
		params.add(new BasicNameValuePair("packageID", JsonUtil.toJSONString(p_packageIDs)));
		params.add(new BasicNameValuePair("userName", Platform.getCurrent().getMembership().getCurrentUser().getUserName()));
		// 服务端业务数据包删除地址：rest/0/package/delete
		RestResult result = restClient.post(DELETE_BDPACKAGE_UNDOWNLOAD, params);
		if (result.isSuccessful()){
			try {
				// The server's JSON array is returned as received, without reading its elements
				// here.
				resJsonArray = result.getJSONArray();
			} catch (JSONException e) {
				throw new BusinessRuntimeException("获取服务端返回结果时发生错误。请参考: " + e.getMessage(), e);
			}
		} else {
			// The failure message carries the raw response text rather than
			// MobileService.getErrorMessage.
			throw new BusinessRuntimeException("删除服务端作业包出错。请参考: " + result.getText());		
		}
		return resJsonArray;
	}
	
	// ------------------------------私有函数------------------------------

	/**
	 * 增加一条实体
	 * 
	 * @param xs
	 * @param modifyUserName
	 * @param action
	 * @param tableName
	 */
	private final void addEntity(XmlSerializer xs, String modifyUserName,
			String action, String tableName) throws IOException {
		// Opens an Entry element with action, tableName and modifyUserName attributes and leaves
		// it open. Callers write the child elements and must then call endTag(null, "Entry").
		xs.startTag(null, "Entry");
		xs.attribute(null, "action", action);
		xs.attribute(null, "tableName", tableName);
		xs.attribute(null, "modifyUserName", modifyUserName);
	}

	// ------------------------------私有类------------------------------

	// 持有器，该类只有在getCurrent()方法才被调用
	private static class Holder {
		// 单例实例
		public final static BDPackageManager instance = new BDPackageManager();
	};

}
