package nari.mip.util.rpc;

import android.util.Log;

import com.j256.ormlite.table.DatabaseTable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import nari.mip.core.Platform;
import nari.mip.core.exception.MobileRuntimeException;
import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestClient;
import nari.mip.core.rpc.RestResult;
import nari.mip.core.util.EncryptionUtil;
import nari.mip.core.util.JsonUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.core.util.ZipUtil;
import nari.mip.util.exception.BaseException;
import nari.mip.util.exception.ErrorHandler;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.BusinessEntity;
import nari.mip.util.orm.model.DataOperationType;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.sync.PlatformService;
import nari.mip.util.sync.ServiceInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: MobileService
 * @Description: 网络调用服务类
 */
public final class MobileService {

	/**
	 * 版本号 2.0
	 */
	public static final int VERSION_2_0 = 2;

	/**
	 * 版本号 1.0
	 */
	public static final int VERSION_1_0 = 1;

	/**
	 * 默认超时时间
	 */
	public static final int RPC_TIME_OUT = 8000;

	/**
	 * 默认缓存时间
	 */
	public static final int CACHR_TIME = 30 * 1000 ;

	/**
	 * Default row limit for remoteExecuteQuery overloads that take no p_maxRows.
	 */
	public static final int MAX_ROWS = 200;

	/**
	 * -1 means the server version is not known yet; getServerVersion fills it in once a probe
	 * succeeds.
	 */
	private static int version = -1;

	/**
	 * 后台密码加密算法的密钥
	 */
	private static final String KEY_SQL_EXTRA_TEXT = "2H1T5whE5Ius4unsFyMQ2VEYiSEcJZs/33+iaZHSpv548yQUt+C7fv/cjM3Rsa18JqdxeHA1zMc=PIEncrypt";

	/**
	 * @Description:创建平台连接客户端
	 * @return IRestClient 平台连接客户端(RestClient)
	 * @throws URISyntaxException
	 */
	public static IRestClient createPlatformClient()
			throws URISyntaxException {
		// A new client is built on every call, so a changed base service URL takes effect on the
		// next request.
		Server server = getServer();
		return RestClient.createPlatformClient(server.getHost(),
				server.getPort(), server.isSSL());
	}

	/**
	 * @Description:创建基础平台连接客户端
	 * @return IRestClient 平台连接客户端(RestClient)
	 * @throws URISyntaxException
	 */
	public static IRestClient createBaseClient() throws URISyntaxException {
		Server server = getServer();

		return RestClient.createDefault(server.toString());
	}

	/**
	 * @Description:创建业务平台连接客户端
	 * @return IRestClient 平台连接客户端(RestClient)
	 * @throws URISyntaxException
	 */
	public static IRestClient createPluginRestClient(final String p_plugin)
			throws URISyntaxException {
		Server server = getServer();

		return RestClient.createPluginRestClient(server.getHost(),
				server.getPort(), p_plugin, server.isSSL());
	}

	/**
	 * @Description:获取基础服务地址
	 * @return uri 服务地址
	 */
	public static URI getBaseServiceUri() {
		// Returns null instead of throwing when host or port do not form a valid URI.
		Server server = getServer();
		try {
			return new URI(server.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @Description:定义请求服务器的抽象数据
	 */
	static class Server {
		private String host;

		private String port;
		
		private String plugin;
		
		private boolean isSSL = false;

		public boolean isSSL() {
			return isSSL;
		}

		public void setSSL(boolean isSSL) {
			this.isSSL = isSSL;
		}

		public String getPlugin() {
			return plugin;
		}

		public void setPlugin(String plugin) {
			this.plugin = plugin;
		}

		/**
		 * @Description: 构造方法
		 * @param p_host 服务器IP
		 * @param p_port 端口
		 */
		public Server(String p_host, String p_port, boolean p_isSSL) {
			host = p_host;
			port = p_port;
			setSSL(p_isSSL);
		}

		public String getHost() {
			return host;
		}

		public String getPort() {
			return port;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String toString() {
			if (this.isSSL)
				return String
						.format("https://%s:%s/MIPService/", host, port);
			return String
					.format("http://%s:%s/MIPService/", host, port);
		}
	}

	/**
	 * @Description 获得连接服务器的对象 <br/>
	 *              从设备对象中获取连接服务的参数：服务所在机器host和服务端口号
	 */
	private static Server getServer() {
		// These defaults are used only when the device has no base service URL.
		String host = "127.0.0.1";
		String port = "8080";
		boolean isSSL = false;
		URI uri = Platform.getCurrent().getDevice().getServiceStatus()
				.getBaseServiceUrl();
		if (uri != null) {
			host = uri.getHost();
			try {
				isSSL = "https".equalsIgnoreCase(uri.getScheme());
			} catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
				isSSL = false;
			}
			port = String.valueOf(uri.getPort() != -1 ? uri.getPort() : isSSL ? 443 : 80);
		}

		Server server = new Server(host, port, isSSL);
		return server;
	}

	/**
	 * @Description 同步方式的服务请求 <br/>
	 *              它通过一个请求对象 Request 发送请求，服务端返回一个
	 *              Response 参数： p_request :请求对象，封装了远程访问所需要的信息
	 *              返回： p_response 封装了服务器反馈的信息 。<br/>
	 *              示例：查询卡关停参数 Request request =
	 *              Request.newInstance();<br/>
	 *              request.setService("RPCService_Facter");<br/>
	 *              request.setAttribute("method", "execute");<br/>
	 *              request.setAttribute("params", new
	 *              String[]{""}); <br/>
	 *              Response response = MobileService .invokeService(request); <br/>
	 *              String
	 *              xml=response.getAttribute("return"); <br/>
	 *              @param p_request <b>Request</b> 参数
	 *              @return <b>Response</b> 返回
	 * @throws RpcException
	 */
	public static Response invokeService(Request p_request)
			throws RpcException {
		// A null reply is turned into an exception, so a successful return is never null.
		Response beanResponse = null;
		try {
			beanResponse = sendRequest(p_request);
			if (beanResponse == null) {
				throw new RuntimeException("未知网络调用错误!");
			}
		} catch (Exception e) {
			Log.d("nari.mip.util", e.getMessage(), e);
			throw new RpcException(
					MobileService.class.getName(),
					"invokeService",
					new Object[] {
							"Service being Invoked=" + p_request.getService(),
							"Exception=" + e.toString(),
							"Message=" + e.getMessage() });
		}
		return beanResponse;
	}

	/***
	 * 网络服务调用
	 * 
	 * @param p_serviceID
	 *            服务编号
	 * @param p_methodName
	 *            方法名称
	 * @param p_timeout
	 *            请求时间(单位:毫秒)
	 * @param p_isFormat
	 *            是否格式化返回结果
	 * @param p_isEncrypt
	 *            是否加密
	 * @param p_cacheTime
	 *            缓存时间
	 * @param p_params
	 *            参数数组
	 * @see #invokeWebService(String, String, Object...)
	 * @see #invokeWebService(String, String, int, Object...)
	 * @return RestResult
	 * @throws RpcException
	 */
	public static RestResult invokeWebServiceForResult(final String p_serviceID,
			final String p_methodName, final int p_timeout, final boolean p_isFormat,final boolean p_isEncrypt,
			final long p_cacheTime,final Object... p_params) throws RpcException {

		// Checked before any network call, so a missing login fails fast with no request sent.
		String token = Platform.getCurrent().getMembership().getToken();
		if (StringUtil.isNullOrEmpty(token)) {
			throw new RpcException("令牌为空，请登录后再试。");
		}
		boolean isV2 = getServerVersion() == VERSION_2_0 ;
		try{
			// Pre-2.0 servers get a plain post of the raw parameters; timeout, cache time, format
			// and encrypt are ignored on this path.
			if(!isV2){
				IRestClient client = createPlatformClient();
				client.addHeader("Token", token);
				return client.post(p_serviceID,p_methodName,p_params);
			}
			/**
			 * 加密密钥
			 */
			String key = getKey(token);
			// Parameters travel as one JSON string; when p_isEncrypt is set it is AES-encrypted
			// before being sent as the "params" field.
			String params = JsonUtil.toJSONString(p_params);
			params = p_isEncrypt ? EncryptionUtil.aesEncrypt(params, key):params ;
			
			// A timeout of zero or less falls back to RPC_TIME_OUT (8000 ms).
			final int timeout = p_timeout <= 0 ? RPC_TIME_OUT:p_timeout ;
			return  callWebService(p_serviceID, p_methodName, timeout,
					p_cacheTime, p_isFormat, p_isEncrypt, params,token);
		} catch (Exception e) {
			Log.d("nari.mip.util", e.getMessage(), e);
			throw new RpcException(
					MobileService.class.getName(),
					"invokeWebService",
					new Object[] {
							"Service being Invoked=" + p_serviceID,
							"Exception=" + e.toString(),
							"Message=" + e.getMessage() });
			
		}
	}

	/***
	 * 网络服务调用
	 * 
	 * @param p_serviceID
	 *            服务编号
	 * @param p_methodName
	 *            方法名称
	 * @param p_timeout
	 *            请求时间(单位:毫秒)
	 * @param p_isFormat
	 *            是否格式化返回结果
	 * @param p_isEncrypt
	 *            是否加密
	 * @param p_cacheTime
	 *            缓存时间
	 * @param p_params
	 *            参数数组
	 * @see #invokeWebService(String, String, Object...)
	 * @see #invokeWebService(String, String, int, Object...)
	 * @return String
	 * @throws RpcException
	 */
	public static String invokeWebService(final String p_serviceID,
			final String p_methodName, final int p_timeout, final boolean p_isFormat,final boolean p_isEncrypt,
			final long p_cacheTime,final Object... p_params) throws RpcException {
		
		// A failed result becomes an RpcException carrying the response text, or the status
		// message if the text is empty.
		RestResult result = MobileService.invokeWebServiceForResult(p_serviceID, p_methodName, p_timeout, p_isFormat, p_isEncrypt, p_cacheTime, p_params);
		if (result.isSuccessful()) {
			return result.getText();
		}
		throw new RpcException(getErrorMessage(result));
	}

	/***
	 * 网络服务调用
	 * 
	 * @param p_serviceID
	 *            服务编号
	 * @param p_methodName
	 *            方法名称
	 * @param p_timeout
	 *            请求时间(单位:毫秒)
	 * @param p_cacheTime
	 *            缓存时间
	 * @param p_params
	 *            参数数组
	 * @see #invokeWebService(String, String, Object...)
	 * @see #invokeWebService(String, String, int, boolean, boolean, long, Object...)
	 * @return String
	 * @throws RpcException
	 */
	public static String invokeWebService(final String p_serviceID,
			final String p_methodName, final int p_timeout, final long p_cacheTime,final Object... p_params) throws RpcException {
		// Format and encrypt are always true in this and the shorter overloads.
		return MobileService.invokeWebService(p_serviceID, p_methodName, p_timeout, true, true, p_cacheTime, p_params);
	}
	
	/***
	 * 网络服务调用
	 * 
	 * @param p_serviceID
	 *            服务编号
	 * @param p_methodName
	 *            方法名称
	 * @param p_cacheTime
	 *            缓存时间
	 * @param p_params
	 *            参数数组
	 * @see #invokeWebService(String, String, Object...)
	 * @see #invokeWebService(String, String, int, boolean, boolean, long, Object...)
	 * @return String
	 * @throws RpcException
	 */
	public static String invokeWebService(final String p_serviceID,
			final String p_methodName, final long p_cacheTime,final Object... p_params) throws RpcException {
		return MobileService.invokeWebService(p_serviceID, p_methodName, RPC_TIME_OUT, true, true, p_cacheTime, p_params);
	}
	
	/***
	 * 网络服务调用
	 * @param p_serviceID
	 *            服务编号
	 * @param p_methodName
	 *            方法名称
	 * @param p_timeout
	 *            请求时间(单位:毫秒)
	 * @param p_params
	 *            参数数组
	 * @see #invokeWebService(String, String, Object...)
	 * @see #invokeWebService(String, String, int, boolean, boolean, long, Object...)
	 * @return String
	 * @throws RpcException
	 */
	public static String invokeWebService(final String p_serviceID,
			final String p_methodName, final int p_timeout,final Object... p_params) throws RpcException {
		// Cache time -1 means no X-Cache header is sent.
		return MobileService.invokeWebService(p_serviceID, p_methodName, p_timeout, true, true, -1, p_params);
	}

	/***
	 * 网络服务调用
	 * 
	 * @param p_serviceID
	 *            服务编号
	 * @param p_methodName
	 *            方法名称
	 * @param p_params
	 *            参数数组
	 * 
	 * @return String
	 * @throws RpcException
	 */
	public static String invokeWebService(final String p_serviceID,
			final String p_methodName, final Object... p_params) throws RpcException {
		return MobileService.invokeWebService(p_serviceID, p_methodName, RPC_TIME_OUT, true, true, -1, p_params);
	}

	/**
	 * 构造服务请求参数并发送到代理服务
	 * 
	 * @param p_serviceID
	 *            服务标识
	 * @param p_methodName
	 *            方法名称
	 * @param p_timeout
	 *            请求超时时间(单位:毫秒)
	 * @param p_cacheTime
	 *            缓存时间(单位:毫秒)
	 * @param p_isFormat
	 *            是否格式化返回结果
	 * @param p_isEncrypt
	 *            是否加密
	 * @param p_params
	 *            服务参数
	 * @param p_token
	 *            令牌
	 * @return RestResult 请求结果.<br/>
	 * @throws URISyntaxException
	 * 
	 */
	@SuppressWarnings("unchecked")
	private static RestResult callWebService(final String p_serviceID,
			final String p_methodName, final int p_timeout, final long p_cacheTime, boolean p_isFormat,boolean p_isEncrypt,
			final String p_params, final String p_token) throws URISyntaxException {

		IRestClient client = createPlatformClient();
		client.addHeader("Token", p_token);
		// Cache times under one second are dropped; 500 sends no header, while 30000 sends
		// "X-Cache: 30000".
		if(p_cacheTime >= 1000){
			client.addHeader("X-Cache", p_cacheTime + "");
		}
		client.setTimeout(p_timeout);
		List params = new ArrayList();
		params.add(new BasicNameValuePair("serviceID", p_serviceID));
		params.add(new BasicNameValuePair("target", p_methodName));
		params.add(new BasicNameValuePair("format", String.valueOf(p_isFormat)));
		params.add(new BasicNameValuePair("encrypt", String.valueOf(p_isEncrypt)));
		params.add(new BasicNameValuePair("version", Platform.getCurrent().getVersion()));
		// When encrypt is "true", this value is the ciphertext, and the "encrypt" field tells the
		// proxy to decrypt it.
		params.add(new BasicNameValuePair("params", p_params));
		return client.post("proxy", params);
	}

	/**
	 * 获取加密密钥
	 * 
	 * @return
	 */
	private final static String getKey(String p_token) {
		return EncryptionUtil.piDecrypt(KEY_SQL_EXTRA_TEXT);
	}

	/**
	 * 
	 * @param p_sysID
	 *            数据源编号
	 * @param p_sql
	 *            select开头的sql查询语句
	 * @param p_maxRows
	 *            返回结果行数限制
	 * @param p_timeout
	 *            服务请求超时时间(单位：毫秒)
	 * @param p_cacheTime
	 *            缓存时间(单位：毫秒)
	 * @return DataTable
	 */
	public final static DataTable remoteExecuteQuery(final String p_sysID,
			final String p_sql, final int p_maxRows, final int p_timeout,
			final long p_cacheTime) {
		return DataAccessManager.remoteExecuteQuery(p_sysID, p_sql, p_maxRows,
				p_timeout, p_cacheTime);
	}
	
	/**
	 * 
	 * @param p_sysID
	 *            数据源编号
	 * @param p_sql
	 *            select开头的sql查询语句
	 * @param p_maxRows
	 *            返回结果行数限制
	 * @param p_timeout
	 *            服务请求超时时间(单位：毫秒)
	 * @return DataTable
	 */
	public final static DataTable remoteExecuteQuery(final String p_sysID,
			final String p_sql, final int p_maxRows, final int p_timeout) {
		// Cache time defaults to CACHR_TIME, 30000 ms.
		return DataAccessManager.remoteExecuteQuery(p_sysID, p_sql, p_maxRows,
				p_timeout, CACHR_TIME);
	}

	/**
	 * 
	 * @param p_sysID
	 *            数据源编号
	 * @param p_sql
	 *            select开头的sql查询语句
	 * @param p_maxRows
	 *            返回结果行数限制
	 * @param p_cacheTime
	 *            缓存时间(单位：毫秒)
	 * @return DataTable
	 */
	public final static DataTable remoteExecuteQuery(final String p_sysID,
			final String p_sql, final int p_maxRows, final long p_cacheTime) {
		// With an int literal as the fourth argument, Java picks the (int, int) overload as the
		// timeout; pass a long such as 30000L to mean cache time.
		return DataAccessManager.remoteExecuteQuery(p_sysID, p_sql, p_maxRows,
				RPC_TIME_OUT, p_cacheTime);
	}

	/**
	 * 
	 * @param p_sysID
	 *            数据源编号
	 * @param p_sql
	 *            select开头的sql查询语句
	 * @param p_cacheTime
	 *            缓存时间(单位：毫秒)
	 * @return DataTable
	 */
	public final static DataTable remoteExecuteQuery(final String p_sysID,
			final String p_sql, final long p_cacheTime) {
		// With an int third argument, Java picks the p_maxRows overload; only a long reaches this
		// one.
		return DataAccessManager.remoteExecuteQuery(p_sysID, p_sql, MAX_ROWS,
				RPC_TIME_OUT, p_cacheTime);
	}

	/**
	 * 
	 * @param p_sysID
	 *            数据源编号
	 * @param p_sql
	 *            select开头的sql查询语句
	 * @param p_maxRows
	 *            返回结果行数限制
	 * @return DataTable
	 */
	public final static DataTable remoteExecuteQuery(final String p_sysID,
			final String p_sql, final int p_maxRows) {
		return DataAccessManager.remoteExecuteQuery(p_sysID, p_sql, p_maxRows,
				RPC_TIME_OUT, CACHR_TIME);
	}

	/**
	 * 
	 * @param p_sysID
	 *            数据源编号
	 * @param p_sql
	 *            select开头的sql查询语句
	 * @return DataTable
	 */
	public final static DataTable remoteExecuteQuery(final String p_sysID,
			final String p_sql) {
		return DataAccessManager.remoteExecuteQuery(p_sysID, p_sql, MAX_ROWS,
				RPC_TIME_OUT, CACHR_TIME);
	}

	/****************************************************************************************
	 ******************************** JSON 形式的请求、响应******************************************
	 ****************************************************************************************
	 */

	/**
	 * @Description:同步方式的服务请求
	 * @param p_request
	 *            远程请求对象
	 * @return Response
	 */
	private static Response sendRequest(Request p_request) {
		try {
			IRestClient client = createPlatformClient();

			client.setTimeout(RPC_TIME_OUT);
			
			// In debug mode no Token header is sent.
			if(!PlatformService.getInstance().isDebugModel()){
				client.addHeader("Token", Platform.getCurrent().getMembership()
						.getToken());
			}
			
			return client.postForObject("rpc/service", p_request,
					Response.class);
		} catch (Exception e) {
			// The error is reported here and again by invokeService after rewrapping.
			ErrorHandler.getInstance().handle(e);
			throw new BaseException(e);
		}
	}

	/**
	 * @Description 序列化实体对象为JSON字符串
	 * @return String JSON 字符串
	 */
	public static String serialize(Request p_request) {
		return JsonUtil.toJSONString(p_request);
	}

	/**
	 * @Description 将JSON字符串反序列化为Response实体对象
	 * @return Response 远程响应对象
	 */
	public static Response parse(String p_response) throws Exception {
		Response response = JsonUtil.parseObject(p_response, Response.class);
		return response;
	}

	/**
	 * @Description 根据一定条件查询实体信息
	 * @param p_clazz
	 *            实体类型
	 * @param p_entityIDs
	 *            实体编号数组
	 * @return List<T extends BusinessEntity> 实体信息列表
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T extends BusinessEntity> List<T> queryEntity(
			Class<T> p_clazz, Object... p_entityIDs) throws URISyntaxException {
		// Returned empty if the server sends an empty array.
		List<T> list = new ArrayList<T>();
		int i = 0,size = 0;
		IRestClient client = createPlatformClient();
		client.setTimeout(RPC_TIME_OUT);
		if(!PlatformService.getInstance().isDebugModel()){
			client.addHeader("Token", Platform.getCurrent().getMembership()
					.getToken());
		}
		try {
			/*************************** 构建请求队列对象 ***************************************/
			SyncRequest req = SyncRequest.newInstance();
			// The action is the READ code sent as a one-character string.
			req.setAction(String.valueOf((char) DataOperationType.READ.value()));
			if (Platform.getCurrent().getMembership().getCurrentUser() != null) {
				req.setModifyUserName(Platform.getCurrent().getMembership()
						.getCurrentUser().getUserName());
			}
			// A missing varargs list arrives as an empty array and is sent as "[]"; only an
			// explicit null sends no entity IDs.
			req.setEntityID(p_entityIDs == null ? null : JsonUtil
					.toJSONString(p_entityIDs));
			// p_clazz must carry both DatabaseTable and ServiceInfo annotations; a missing one
			// throws inside the try and comes out as RpcException.
			req.setTableName(p_clazz.getAnnotation(DatabaseTable.class)
					.tableName());
			req.setService(p_clazz.getAnnotation(ServiceInfo.class).service());
			req.setPlugin(p_clazz.getAnnotation(ServiceInfo.class).plugin());
			// The single request is wrapped in an array and compressed; the reply is always
			// decompressed, whatever the gzip setting in bulkinvoke.
			NameValuePair param = new BasicNameValuePair("data",
					ZipUtil.compress(JsonUtil
							.toJSONString(new SyncRequest[] { req })));
			RestResult result = client.post("rpc/sync/offline/entities",
					new NameValuePair[] { param });
			if (result.isSuccessful()) {
				String jsonStr = ZipUtil.decompress(result.getText());
				JSONArray arr = new JSONArray(jsonStr);
				for (i = 0,size = arr.length(); i < size; i++) {
					JSONObject jsonObject = arr.getJSONObject(i);
					T entity = JsonUtil.parseObject(jsonObject.toString(),
							p_clazz);
					list.add(entity);
				}
			} else {
				throw new RpcException(getErrorMessage(result));

			}

		} catch (Exception e) {
			// Every failure, including the RpcException for an unsuccessful result, is reported
			// and wrapped in a new RpcException.
			ErrorHandler.getInstance().handle(e);
			throw new RpcException(e);
		}
		return list;
	}

	/**
	 * @Description 同步方式单个实体生命周期调用
	 * @see #bulkinvoke(SyncRequest...)
	 * @param p_request
	 *            单个远程请求队列对象
	 * @return SyncResponse 响应队列对象
	 */
	public static SyncResponse invoke(SyncRequest p_request)
			throws URISyntaxException {
		// Only the first response is returned; an empty reply array raises
		// ArrayIndexOutOfBoundsException.
		SyncResponse[] responses = bulkinvoke(p_request);
		if (responses != null) {
			return responses[0];
		}
		return null;
	}

	/**
	 * @Description 同步方式多个实体批量生命周期调用
	 * @param p_requests
	 *            远程请求队列对象
	 * @return SyncResponse[] 响应队列对象
	 */
	public static SyncResponse[] bulkinvoke(SyncRequest... p_requests)
			throws URISyntaxException {
		// No requests means no network call and an empty array, not null.
		if (p_requests == null || p_requests.length == 0) {
			return new SyncResponse[0];
		}
		IRestClient client = createPlatformClient();
		client.setTimeout(RPC_TIME_OUT);
		
		if(!PlatformService.getInstance().isDebugModel()){
			client.addHeader("Token", Platform.getCurrent().getMembership()
					.getToken());
		}

		String requestStr = JsonUtil.toJSONString(p_requests);
		// The same setting is read again for the reply, so request compression and response
		// decompression always agree; "zip: false" tells the server to answer uncompressed.
		if (PlatformService.getInstance().isRpcAcceptEncodingGzip()) {
			requestStr = ZipUtil.compress(JsonUtil.toJSONString(p_requests));
		} else {
			client.addHeader("zip", "false");
		}
		NameValuePair param = new BasicNameValuePair("data", requestStr);

		RestResult result = client.post("rpc/invoke", new NameValuePair[] { param });
		if (result.isSuccessful()) {
			String value = result.getText();
			if (PlatformService.getInstance().isRpcAcceptEncodingGzip()) {
				value = ZipUtil.decompress(result.getText());
			}
			SyncResponse[] syncResponse = JsonUtil.parseObject(value,
					new SyncResponse[0].getClass());
			return syncResponse;
		} else {
			// Unlike the other calls, failure here is a MobileRuntimeException, which is
			// unchecked.
			throw new MobileRuntimeException(getErrorMessage(result));
		}
	}

	/**
	 * 获取服务异常处理信息
	 * @return errorMessage;
	 */
	public final static String getErrorMessage(RestResult p_result) {
		// Has a side effect: every call reports the failed result to ErrorHandler before building
		// the message.
		ErrorHandler.getInstance().handle(new RpcException(p_result.toString()));
		return StringUtil.isNullOrEmpty(p_result.getText())?p_result.getMessage():p_result.getText();
	}
	
	
	/**
	 * 获取服务端启动版本号{@link #version}
	 * @return
	 */
	public final static int getServerVersion(){
		// The result is cached only after a successful probe. An unsuccessful reply leaves version
		// at -1, and callers comparing against VERSION_2_0 treat that as 1.0. The probe then runs
		// again on the next call.
		if(version == -1){
			try{
				IRestClient client = createBaseClient();
				// The probe uses its own 5 s timeout and asks for a 20 s server cache.
				client.setTimeout(5*1000);
				client.addHeader("X-Cache","20000");
				RestResult result = client.get("rest/0/state");
				if(result.isSuccessful()){
					// Only the exact text "2.0" selects version 2; any other body counts as 1.0.
					version = StringUtil.isEqual("2.0", result.getText())? VERSION_2_0 :VERSION_1_0;
				}
			}catch(Exception ex){
				ErrorHandler.getInstance().handle(ex);
				// Exceptions return 1.0 without caching, so a later call retries the probe.
				return VERSION_1_0 ;
			}
		}
		return version ;
	}
	
}
