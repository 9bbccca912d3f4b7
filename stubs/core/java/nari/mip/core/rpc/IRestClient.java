// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: a client of a REST service.
package nari.mip.core.rpc;

import java.util.List;

import org.apache.http.NameValuePair;

public interface IRestClient {
	void addHeader(String p_name, String p_value);

	void setTimeout(int p_milliseconds);

	RestResult get(String p_path);

	RestResult get(String p_path, NameValuePair[] p_params);

	RestResult post(String p_path, List<NameValuePair> p_params);

	RestResult post(String p_path, NameValuePair[] p_params);

	RestResult post(String p_serviceID, String p_methodName, Object... p_params);

	<T> T postForObject(String p_path, Object p_object, Class<T> p_class);
}
