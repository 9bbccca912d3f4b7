/*
 * Checks that LogManager.e writes a message and its exception's stack trace into a single .log
 * file in the current app log directory; the test disposes LogManager before and after writing and
 * reads the file only after the second dispose.
 */
package nari.mip.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.util.PlatformTestCase;

import org.junit.Test;

public class LogManagerTest extends PlatformTestCase {
	@Test
	public void anErrorIsWrittenWithItsStackTraceToTheAppLog() {
		LogManager.dispose();
		LogManager.e("上传失败", new IllegalStateException("no network"));
		LogManager.dispose();

		File[] logs = new File(Platform.getCurrent().getEnvironment().getCurrentAppLogDirectory()).listFiles();
		assertEquals(1, logs.length);
		assertTrue(logs[0].getName().endsWith(".log"));
		String text = FileUtil.readAllText(logs[0].getPath());
		// The level label is followed by a CRLF line break and then the message.
		assertTrue(text.contains("错误: \r\n上传失败"));
		assertTrue(text.contains("java.lang.IllegalStateException: no network"));
		assertTrue(text.contains("at nari.mip.util.log.LogManagerTest"));
	}
}
