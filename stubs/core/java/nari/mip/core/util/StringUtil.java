// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: string helpers.
package nari.mip.core.util;

public final class StringUtil {
	public static boolean isNullOrEmpty(Object p_value) {
		return p_value == null || p_value.toString().length() == 0;
	}

	public static boolean notNullOrEmpty(Object p_value) {
		return !isNullOrEmpty(p_value);
	}

	public static boolean isEqual(String p_left, String p_right) {
		return isEqual(p_left, p_right, false);
	}

	public static boolean isEqual(String p_left, String p_right, boolean p_ignoreCase) {
		if (p_left == null || p_right == null)
			return p_left == p_right;
		return p_ignoreCase ? p_left.equalsIgnoreCase(p_right) : p_left.equals(p_right);
	}

	public static String join(String p_separator, String... p_values) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < p_values.length; i++) {
			if (i > 0)
				builder.append(p_separator);
			builder.append(p_values[i]);
		}
		return builder.toString();
	}

	public static int getIndex(String p_value, String[] p_values, boolean p_ignoreCase) {
		for (int i = 0; i < p_values.length; i++) {
			if (isEqual(p_value, p_values[i], p_ignoreCase))
				return i;
		}
		return -1;
	}
}
