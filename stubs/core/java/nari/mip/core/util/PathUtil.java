// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: joins path parts.
package nari.mip.core.util;

import java.io.File;

public final class PathUtil {
	public static String combine(String... p_parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : p_parts) {
			if (StringUtil.isNullOrEmpty(part))
				continue;
			if (builder.length() > 0 && builder.charAt(builder.length() - 1) != File.separatorChar)
				builder.append(File.separatorChar);
			builder.append(builder.length() > 0 && part.startsWith(File.separator) ? part.substring(1) : part);
		}
		return builder.toString();
	}
}
