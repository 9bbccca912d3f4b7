// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: fills {name} in a URL path.
package nari.mip.core.util;

import java.net.URLEncoder;
import java.util.Map;

public final class UrlUtil {
	public static String mapUrl(String p_url, Map<String, String> p_params) {
		String result = p_url;
		try {
			for (Map.Entry<String, String> entry : p_params.entrySet())
				result = result.replace("{" + entry.getKey() + "}", URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}
}
