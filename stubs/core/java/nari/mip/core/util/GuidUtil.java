// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: unique ids.
package nari.mip.core.util;

import java.util.UUID;

public final class GuidUtil {
	private static long _last = 0;

	public static String newGuid() {
		return UUID.randomUUID().toString();
	}

	/** A unique id that grows with each call, in time order. */
	public static synchronized String nextSequence() {
		_last = Math.max(_last + 1, System.currentTimeMillis() * 1000);
		return String.valueOf(_last);
	}
}
