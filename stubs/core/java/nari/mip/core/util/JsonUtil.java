// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: JSON through fastjson.
package nari.mip.core.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
	public static String toJSONString(Object p_object) {
		return JSON.toJSONString(p_object);
	}

	public static <T> T parseObject(String p_text, Class<T> p_class) {
		return JSON.parseObject(p_text, p_class);
	}

	public static <T> List<T> parseArray(String p_text, Class<T> p_class) {
		return JSON.parseArray(p_text, p_class);
	}
}
