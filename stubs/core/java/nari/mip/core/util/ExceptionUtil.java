// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the stack trace of a throwable as text.
package nari.mip.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionUtil {
	public static String getStackTraceString(Throwable p_throwable) {
		if (p_throwable == null)
			return null;
		StringWriter writer = new StringWriter();
		p_throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
