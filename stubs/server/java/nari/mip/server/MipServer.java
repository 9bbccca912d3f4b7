// Stand-in for the MIP server ("移动应用服务", paths under /MIPService/), which can't be had: a small working
// replacement on the JDK's HttpServer at 127.0.0.1 and a free port. It keeps its data in memory and in H2 databases
// and computes every answer from what it holds and what it is sent. The tests give it data through its few
// host-side members (a database per system, entity services, service methods, Request services, published
// packages, menus). Package files are served to anyone who names them; every other request needs a Token.
package nari.mip.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import nari.mip.core.util.EncryptionUtil;
import nari.mip.core.util.ZipUtil;

public class MipServer {
	/** The server's secrets: the key of the SQL and parameter cipher, and the text of the SQL digest. */
	private static final String KEY_SQL_TEXT = "2H1T5whE5Ius4unsFyMQ2VEYiSEcJZs/33+iaZHSpv548yQUt+C7fv/cjM3Rsa18JqdxeHA1zMc=PIEncrypt";
	private static final String KEY_INTEGRITY_TEXT = "kJOqsAYpRgO6qsjsRRNBAA==PIEncrypt";

	private final HttpServer server;
	private final Map<String, Map<String, JSONObject>> entities = new ConcurrentHashMap<String, Map<String, JSONObject>>();
	private final Map<String, Function<JSONArray, String>> methods = new ConcurrentHashMap<String, Function<JSONArray, String>>();
	private final Map<String, Function<JSONObject, JSONObject>> services = new ConcurrentHashMap<String, Function<JSONObject, JSONObject>>();
	private final Map<String, Set<String>> lastHeaders = new ConcurrentHashMap<String, Set<String>>();
	private final Map<String, Map<String, JSONObject>> published = new ConcurrentHashMap<String, Map<String, JSONObject>>();
	private final Map<String, byte[]> packageFiles = new ConcurrentHashMap<String, byte[]>();
	private final List<Map<String, Object>> uploads = new ArrayList<Map<String, Object>>();
	private final Map<String, String> menus = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> bytesServed = new ConcurrentHashMap<String, Integer>();

	public MipServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/MIPService/", this::handle);
		server.start();
	}

	// ---------------------------------------------------------------- host side

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The H2 database of a system, for seeding. */
	public Connection database(String p_sysID) throws SQLException {
		return DriverManager.getConnection("jdbc:h2:mem:sys_" + p_sysID + ";DB_CLOSE_DELAY=-1");
	}

	/** Hosts an entity service; returns its entities by id. */
	public Map<String, JSONObject> entityService(String p_service) {
		entities.putIfAbsent(p_service, new LinkedHashMap<String, JSONObject>());
		return entities.get(p_service);
	}

	/** A method of a web service (proxy) or an extension (serviceID may be null), called with its parameters. */
	public void method(String p_serviceID, String p_name, Function<JSONArray, String> p_method) {
		methods.put((p_serviceID == null ? "" : p_serviceID) + "/" + p_name, p_method);
	}

	/** A Request service (rpc/service): request attributes in, response attributes out. */
	public void service(String p_name, Function<JSONObject, JSONObject> p_service) {
		services.put(p_name, p_service);
	}

	/** Publishes a package zip to a user; what the package is comes from the zip's META-INF/META.MF. */
	public void publish(String p_userName, byte[] p_zip) throws IOException {
		JSONObject info = new JSONObject();
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(p_zip));
		for (java.util.zip.ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			if (!entry.getName().equals("META-INF/META.MF"))
				continue;
			for (String line : new String(readAll(zip), StandardCharsets.UTF_8).split("\r?\n")) {
				String[] pair = line.split("=", 2);
				if (pair.length == 2)
					info.put(META_KEYS.getOrDefault(pair[0].trim(), pair[0].trim()), pair[1].trim());
			}
		}
		info.put("isReusable", Boolean.parseBoolean(info.getString("isReusable")));
		published.computeIfAbsent(p_userName, k -> new LinkedHashMap<String, JSONObject>()).put(info.getString("packageID"), info);
		packageFiles.put(info.getString("packageID"), p_zip);
	}

	private static final Map<String, String> META_KEYS = new LinkedHashMap<String, String>();
	static {
		META_KEYS.put("templateID", "regulationID");
		META_KEYS.put("handler", "appUrl");
	}

	/** The user's published packages by id. */
	public Map<String, JSONObject> published(String p_userName) {
		return published.computeIfAbsent(p_userName, k -> new LinkedHashMap<String, JSONObject>());
	}

	/** The multipart uploads received: each its fields, and its files under their part names. */
	public synchronized List<Map<String, Object>> uploads() {
		return new ArrayList<Map<String, Object>>(uploads);
	}

	/** How many bytes of a package file have been served. */
	public int bytesServed(String p_packageID) {
		return bytesServed.getOrDefault(p_packageID, 0);
	}

	/** The menu document a user's devices get. */
	public void menu(String p_userName, String p_document) {
		menus.put(p_userName, p_document);
	}

	/** The header names (lower case) of the last request to a path. */
	public Set<String> lastHeaders(String p_path) {
		return lastHeaders.get(p_path);
	}

	// ---------------------------------------------------------------- requests

	private void handle(HttpExchange p_exchange) throws IOException {
		String path = p_exchange.getRequestURI().getPath().substring("/MIPService/".length());
		Map<String, String> form = new LinkedHashMap<String, String>();
		parseForm(p_exchange.getRequestURI().getRawQuery(), form);
		byte[] body = readAll(p_exchange.getRequestBody());
		String contentType = p_exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded"))
			parseForm(new String(body, StandardCharsets.UTF_8), form);
		Set<String> headers = new HashSet<String>();
		for (String name : p_exchange.getRequestHeaders().keySet())
			headers.add(name.toLowerCase());
		lastHeaders.put(path, headers);
		String token = p_exchange.getRequestHeaders().getFirst("Token");
		try {
			if (path.equals("rest/0/state")) {
				reply(p_exchange, 200, "2.0");
			} else if (path.equals("state") || path.equals("rest/mobile/state")) {
				reply(p_exchange, 200, "OK");
			} else if (path.startsWith("rest/0/package/") && p_exchange.getRequestMethod().equals("GET")) {
				download(p_exchange, path.substring("rest/0/package/".length()), form);
			} else if (token == null || token.isEmpty()) {
				reply(p_exchange, 401, "令牌为空。");
			} else if (path.matches("user/[^/]+/device/[^/]+/apps")) {
				String menu = menus.get(URLDecoder.decode(path.split("/")[1], "UTF-8"));
				reply(p_exchange, menu == null ? 404 : 200, menu == null ? "" : menu);
			} else if (path.matches("rest/1/user/[^/]+/packages")) {
				JSONArray packages = new JSONArray();
				for (JSONObject info : published(URLDecoder.decode(path.split("/")[3], "UTF-8")).values())
					if (matches(form.get("appURL"), info.getString("appUrl")) && matches(form.get("regulationID"), info.getString("regulationID"))
							&& matches(form.get("filter"), info.getString("packageID")))
						packages.add(info);
				reply(p_exchange, 200, ZipUtil.compress(new JSONObject().fluentPut("packages", packages).toJSONString()));
			} else if (path.equals("rest/0/user/package/details") || path.equals("rest/0/package/delete")) {
				Map<String, JSONObject> mine = published(form.get("userName"));
				JSONArray answer = new JSONArray();
				for (Object id : JSON.parseArray(form.get("packageID"))) {
					if (path.endsWith("details") && mine.containsKey(id))
						answer.add(mine.get(id));
					else if (path.endsWith("delete"))
						answer.add(new JSONObject().fluentPut("packageID", id).fluentPut("successful", mine.remove(id) != null));
				}
				reply(p_exchange, 200, answer.toJSONString());
			} else if (path.equals("rest/0/package/upload")) {
				upload(contentType, body);
				reply(p_exchange, 200, "");
			} else if (path.equals("rest/0/table/query")) {
				reply(p_exchange, 200, ZipUtil.compress(tableQuery(form, token).toJSONString()));
			} else if (path.equals("proxy")) {
				String params = form.get("params");
				if ("true".equals(form.get("encrypt")))
					params = aesDecrypt(params, EncryptionUtil.piDecrypt(KEY_SQL_TEXT));
				reply(p_exchange, 200, call(form.get("serviceID"), form.get("target"), JSON.parseArray(params)));
			} else if (path.equals("rest/0/extension")) {
				reply(p_exchange, 200, call(form.get("serviceID"), form.get("methodName"), JSON.parseArray(form.get("params"))));
			} else if (path.equals("rpc/service")) {
				JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
				Function<JSONObject, JSONObject> service = services.get(request.getString("service"));
				if (service == null)
					throw new IllegalArgumentException("服务不存在: " + request.getString("service"));
				JSONObject attributes = request.getJSONObject("attribute").getJSONObject("attributes");
				JSONObject response = new JSONObject();
				response.put("attribute", new JSONObject().fluentPut("attributes", service.apply(attributes)));
				reply(p_exchange, 200, response.toJSONString());
			} else if (path.equals("rpc/invoke")) {
				boolean zip = !"false".equals(p_exchange.getRequestHeaders().getFirst("zip"));
				String data = zip ? ZipUtil.decompress(form.get("data")) : form.get("data");
				JSONArray responses = new JSONArray();
				for (Object request : JSON.parseArray(data))
					responses.add(invoke((JSONObject) request));
				reply(p_exchange, 200, zip ? ZipUtil.compress(responses.toJSONString()) : responses.toJSONString());
			} else if (path.equals("rpc/sync/offline/entities")) {
				JSONArray answers = new JSONArray();
				for (Object item : JSON.parseArray(ZipUtil.decompress(form.get("data")))) {
					JSONObject request = (JSONObject) item;
					if ("R".equals(request.getString("action")))
						answers.addAll(read(request));
					else
						answers.add(applyLog(request));
				}
				reply(p_exchange, 200, ZipUtil.compress(answers.toJSONString()));
			} else {
				reply(p_exchange, 404, "请求的资源不存在: " + path);
			}
		} catch (Exception e) {
			reply(p_exchange, 500, String.valueOf(e.getMessage()));
		}
	}

	private String call(String p_serviceID, String p_name, JSONArray p_params) {
		Function<JSONArray, String> method = methods.get(p_serviceID + "/" + p_name);
		if (method == null)
			throw new IllegalArgumentException("方法不存在: " + p_serviceID + "/" + p_name);
		return method.apply(p_params);
	}

	/** Runs the decrypted SQL on the system's database, up to maxRows rows. */
	private JSONObject tableQuery(Map<String, String> p_form, String p_token) throws Exception {
		String esql = p_form.get("sql");
		String integrity = EncryptionUtil.md5EncryptToString(EncryptionUtil.piDecrypt(KEY_INTEGRITY_TEXT) + esql + p_token);
		if (!integrity.equals(p_form.get("integrity")))
			throw new SecurityException("摘要校验失败。");
		String sql = aesDecrypt(esql, EncryptionUtil.piDecrypt(KEY_SQL_TEXT));
		JSONObject answer = new JSONObject();
		Connection connection = database(p_form.get("sysID"));
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			statement.setMaxRows(Integer.parseInt(p_form.get("maxRows")));
			ResultSet resultSet = statement.executeQuery();
			ResultSetMetaData meta = resultSet.getMetaData();
			String table = meta.getTableName(1);
			Set<String> keys = new HashSet<String>();
			ResultSet keySet = connection.getMetaData().getPrimaryKeys(null, meta.getSchemaName(1), table);
			while (keySet.next())
				keys.add(keySet.getString("COLUMN_NAME"));
			JSONArray columns = new JSONArray();
			for (int i = 1; i <= meta.getColumnCount(); i++)
				columns.add(new JSONObject().fluentPut("columnName", meta.getColumnLabel(i))
						.fluentPut("isPrimaryKey", keys.contains(meta.getColumnName(i))));
			JSONArray rows = new JSONArray();
			while (resultSet.next()) {
				JSONArray row = new JSONArray();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.add(resultSet.getObject(i));
				rows.add(row);
			}
			answer.put("isSuccessful", true);
			answer.put("resultValue", new JSONObject().fluentPut("tableName", table).fluentPut("columns", columns).fluentPut("rows", rows));
		} catch (SQLException e) {
			answer.put("isSuccessful", false);
			answer.put("resultHint", e.getMessage());
		} finally {
			connection.close();
		}
		return answer;
	}

	/** One SyncRequest of rpc/invoke. */
	private JSONObject invoke(JSONObject p_request) throws Exception {
		Map<String, JSONObject> kept = entities.get(p_request.getString("service"));
		String action = p_request.getString("action");
		String id = p_request.getString("entityID");
		JSONObject response = new JSONObject().fluentPut("entityID", id).fluentPut("tableName", p_request.getString("tableName"));
		if (kept == null)
			return response.fluentPut("successful", false).fluentPut("status", "404");
		synchronized (kept) {
			if ("save".equals(action)) {
				kept.put(id, JSON.parseObject(p_request.getString("value")));
			} else if ("delete".equals(action)) {
				if (kept.remove(id) == null)
					return response.fluentPut("successful", false).fluentPut("status", "404");
			} else if ("get".equals(action)) {
				if (!kept.containsKey(id))
					return response.fluentPut("successful", false).fluentPut("status", "404");
				response.put("value", kept.get(id).toJSONString());
			} else if ("getAll".equals(action)) {
				response.put("value", JSON.toJSONString(kept.values()));
			} else if ("query".equals(action)) {
				response.put("value", JSON.toJSONString(query(kept, JSON.parseObject(p_request.getString("value")))));
			} else {
				return response.fluentPut("successful", false).fluentPut("status", "400");
			}
		}
		return response.fluentPut("successful", true).fluentPut("status", "200");
	}

	/**
	 * Selects the entities that a query (fullWhere, params, limit) names, through a table of them in H2, with its
	 * parameters bound. A grouped query selects the first entity of each group.
	 */
	private static List<JSONObject> query(Map<String, JSONObject> p_entities, JSONObject p_query) throws SQLException {
		List<JSONObject> all = new ArrayList<JSONObject>(p_entities.values());
		Map<String, Boolean> numeric = new LinkedHashMap<String, Boolean>();
		for (JSONObject entity : all)
			for (Map.Entry<String, Object> field : entity.entrySet())
				if (field.getKey().matches("\\w+"))
					numeric.put(field.getKey(), field.getValue() instanceof Number && !Boolean.FALSE.equals(numeric.get(field.getKey())));
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:");
		try {
			StringBuilder create = new StringBuilder("CREATE TABLE ENTITIES (ROW_INDEX INT");
			for (Map.Entry<String, Boolean> column : numeric.entrySet())
				create.append(", \"").append(column.getKey().toUpperCase()).append(numeric.get(column.getKey()) ? "\" DECIMAL" : "\" VARCHAR");
			connection.createStatement().execute(create.append(")").toString());
			for (int i = 0; i < all.size(); i++) {
				StringBuilder insert = new StringBuilder("INSERT INTO ENTITIES VALUES (?");
				for (int j = 0; j < numeric.size(); j++)
					insert.append(", ?");
				PreparedStatement statement = connection.prepareStatement(insert.append(")").toString());
				statement.setInt(1, i);
				int j = 2;
				for (String column : numeric.keySet())
					statement.setObject(j++, all.get(i).get(column) == null ? null : numeric.get(column) ? all.get(i).getBigDecimal(column) : all.get(i).getString(column));
				statement.execute();
			}
			String clause = p_query.getString("fullWhere") == null ? "" : p_query.getString("fullWhere");
			JSONArray bound = p_query.getJSONArray("params") == null ? new JSONArray() : p_query.getJSONArray("params");
			StringBuilder sql = new StringBuilder(clause.contains(" GROUP BY ") ? "SELECT MIN(ROW_INDEX) FROM ENTITIES " : "SELECT ROW_INDEX FROM ENTITIES ").append(clause);
			if (p_query.getIntValue("limit") > 0)
				sql.append(" LIMIT ").append(p_query.getIntValue("limit"));
			PreparedStatement statement = connection.prepareStatement(sql.toString());
			for (int i = 0; i < bound.size(); i++) {
				if (bound.getJSONObject(i).getIntValue("sqlType") == Types.DECIMAL)
					statement.setBigDecimal(i + 1, new BigDecimal(bound.getJSONObject(i).getString("value")));
				else
					statement.setString(i + 1, bound.getJSONObject(i).getString("value"));
			}
			ResultSet resultSet = statement.executeQuery();
			List<JSONObject> result = new ArrayList<JSONObject>();
			while (resultSet.next())
				result.add(all.get(resultSet.getInt(1)));
			return result;
		} finally {
			connection.close();
		}
	}

	/** A DataLogVO: I and U keep the entity, D removes it. */
	private JSONObject applyLog(JSONObject p_log) {
		JSONObject answer = new JSONObject().fluentPut("logID", p_log.getString("logID"));
		Map<String, JSONObject> kept = entities.get(p_log.getString("service"));
		if (kept == null)
			return answer.fluentPut("successful", "false").fluentPut("status", "404");
		synchronized (kept) {
			String action = p_log.getString("action");
			if ("D".equals(action)) {
				kept.remove(p_log.getString("entityID"));
			} else if ("I".equals(action) || "U".equals(action)) {
				kept.put(p_log.getString("entityID"), JSON.parseObject(p_log.getString("value")));
			} else {
				return answer.fluentPut("successful", "false").fluentPut("status", "400");
			}
		}
		return answer.fluentPut("successful", "true").fluentPut("status", "200");
	}

	/** A SyncRequest with action R: the entities with the ids it names (all of them when it names none). */
	private List<JSONObject> read(JSONObject p_request) {
		Map<String, JSONObject> kept = entities.get(p_request.getString("service"));
		List<JSONObject> result = new ArrayList<JSONObject>();
		if (kept == null)
			return result;
		String ids = p_request.getString("entityID");
		synchronized (kept) {
			if (ids == null || JSON.parseArray(ids).isEmpty())
				result.addAll(kept.values());
			else
				for (Object id : JSON.parseArray(ids))
					if (kept.containsKey(String.valueOf(id)))
						result.add(kept.get(String.valueOf(id)));
		}
		return result;
	}

	/** Whether a JSON array of wanted values (none: all) holds the value. */
	private static boolean matches(String p_wanted, String p_value) {
		return p_wanted == null || JSON.parseArray(p_wanted).contains(p_value);
	}

	/** A package's length (readsize=true), the bytes of a Range (206), or the whole file. */
	private void download(HttpExchange p_exchange, String p_packageID, Map<String, String> p_form) throws IOException {
		byte[] file = packageFiles.get(p_packageID);
		if (file == null) {
			reply(p_exchange, 404, "");
			return;
		}
		if ("true".equals(p_form.get("readsize"))) {
			reply(p_exchange, 200, String.valueOf(file.length));
			return;
		}
		String range = p_exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		int to = file.length - 1;
		if (range != null) {
			String[] bounds = range.substring("bytes=".length()).split("-", 2);
			from = Integer.parseInt(bounds[0]);
			to = bounds[1].isEmpty() ? to : Math.min(to, Integer.parseInt(bounds[1]));
		}
		p_exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		p_exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
		p_exchange.getResponseBody().write(file, from, to - from + 1);
		bytesServed.merge(p_packageID, to - from + 1, Integer::sum);
		p_exchange.close();
	}

	/** Keeps a multipart form's fields and files. */
	private synchronized void upload(String p_contentType, byte[] p_body) throws IOException {
		String boundary = "--" + p_contentType.substring(p_contentType.indexOf("boundary=") + "boundary=".length());
		String text = new String(p_body, StandardCharsets.ISO_8859_1);
		Map<String, Object> upload = new LinkedHashMap<String, Object>();
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (headerEnd < 0 || !name.find() || name.start() > headerEnd)
				continue;
			String content = part.substring(headerEnd + 4, part.length() - 2);
			if (part.substring(0, headerEnd).contains("filename="))
				upload.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			else
				upload.put(name.group(1), URLDecoder.decode(content, "UTF-8"));
		}
		uploads.add(upload);
	}

	// ---------------------------------------------------------------- plumbing

	static String aesDecrypt(String p_text, String p_key) throws Exception {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(
				java.security.MessageDigest.getInstance("MD5").digest(p_key.getBytes(StandardCharsets.UTF_8)), "AES"));
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(p_text)), StandardCharsets.UTF_8);
	}

	private static void parseForm(String p_text, Map<String, String> p_form) throws IOException {
		if (p_text == null || p_text.isEmpty())
			return;
		for (String pair : p_text.split("&")) {
			int index = pair.indexOf('=');
			p_form.put(URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8"),
					index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
		}
	}

	static byte[] readAll(InputStream p_input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = p_input.read(buffer)) != -1;)
			bytes.write(buffer, 0, count);
		return bytes.toByteArray();
	}

	private static void reply(HttpExchange p_exchange, int p_status, String p_text) throws IOException {
		byte[] bytes = p_text.getBytes(StandardCharsets.UTF_8);
		p_exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		p_exchange.sendResponseHeaders(p_status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0)
			p_exchange.getResponseBody().write(bytes);
		p_exchange.close();
	}
}
