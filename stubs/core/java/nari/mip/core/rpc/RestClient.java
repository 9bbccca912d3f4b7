// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: a REST client over HttpURLConnection.
// "{name}" in a path is filled from the parameter of that name; the others go as query string (GET) or form (POST).
package nari.mip.core.rpc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nari.mip.core.util.JsonUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RestClient implements IRestClient {
	private final String _baseUrl;
	private final Map<String, String> _headers = new LinkedHashMap<String, String>();
	private int _timeout = 30000;

	protected RestClient(String p_baseUrl) {
		_baseUrl = p_baseUrl.endsWith("/") ? p_baseUrl : p_baseUrl + "/";
	}

	public static IRestClient createDefault(String p_baseUrl) {
		return new RestClient(p_baseUrl);
	}

	public static IRestClient createPlatformClient(String p_host, String p_port, boolean p_isSSL) {
		return createPluginRestClient(p_host, p_port, "MIPService", p_isSSL);
	}

	public static IRestClient createPluginRestClient(String p_host, String p_port, String p_plugin, boolean p_isSSL) {
		return new RestClient((p_isSSL ? "https://" : "http://") + p_host + ":" + p_port + "/" + p_plugin + "/");
	}

	public void addHeader(String p_name, String p_value) {
		_headers.put(p_name, p_value);
	}

	public void setTimeout(int p_milliseconds) {
		_timeout = p_milliseconds;
	}

	public RestResult get(String p_path) {
		return get(p_path, new NameValuePair[0]);
	}

	public RestResult get(String p_path, NameValuePair[] p_params) {
		List<NameValuePair> rest = new ArrayList<NameValuePair>();
		String path = fill(p_path, Arrays.asList(p_params), rest);
		String query = encode(rest);
		return send("GET", query.length() == 0 ? path : path + "?" + query, null, null);
	}

	public RestResult post(String p_path, List<NameValuePair> p_params) {
		List<NameValuePair> rest = new ArrayList<NameValuePair>();
		String path = fill(p_path, p_params, rest);
		return send("POST", path, "application/x-www-form-urlencoded; charset=UTF-8", encode(rest));
	}

	public RestResult post(String p_path, NameValuePair[] p_params) {
		return post(p_path, Arrays.asList(p_params));
	}

	public RestResult post(String p_serviceID, String p_methodName, Object... p_params) {
		return post("proxy", new NameValuePair[] { new BasicNameValuePair("serviceID", p_serviceID),
				new BasicNameValuePair("target", p_methodName),
				new BasicNameValuePair("params", JsonUtil.toJSONString(p_params)) });
	}

	public <T> T postForObject(String p_path, Object p_object, Class<T> p_class) {
		RestResult result = send("POST", p_path, "application/json; charset=UTF-8", JsonUtil.toJSONString(p_object));
		if (!result.isSuccessful())
			throw new IllegalStateException(result.toString());
		return JsonUtil.parseObject(result.getText(), p_class);
	}

	private static String fill(String p_path, List<NameValuePair> p_params, List<NameValuePair> p_rest) {
		String path = p_path;
		for (NameValuePair pair : p_params) {
			String key = "{" + pair.getName() + "}";
			if (path.contains(key))
				path = path.replace(key, urlEncode(pair.getValue()));
			else
				p_rest.add(pair);
		}
		return path;
	}

	private static String encode(List<NameValuePair> p_params) {
		StringBuilder builder = new StringBuilder();
		for (NameValuePair pair : p_params) {
			if (builder.length() > 0)
				builder.append('&');
			builder.append(urlEncode(pair.getName())).append('=').append(urlEncode(pair.getValue()));
		}
		return builder.toString();
	}

	private static String urlEncode(String p_value) {
		try {
			return URLEncoder.encode(p_value == null ? "" : p_value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private RestResult send(String p_method, String p_path, String p_contentType, String p_body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(_baseUrl + p_path).openConnection();
			connection.setRequestMethod(p_method);
			connection.setConnectTimeout(_timeout);
			connection.setReadTimeout(_timeout);
			for (Map.Entry<String, String> header : _headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
			if (p_body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", p_contentType);
				OutputStream output = connection.getOutputStream();
				output.write(p_body.getBytes(StandardCharsets.UTF_8));
				output.close();
			}
			int status = connection.getResponseCode();
			InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (input != null) {
				byte[] buffer = new byte[4096];
				for (int count; (count = input.read(buffer)) != -1;)
					bytes.write(buffer, 0, count);
				input.close();
			}
			return new RestResult(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8), null);
		} catch (Exception e) {
			return new RestResult(0, null, e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
