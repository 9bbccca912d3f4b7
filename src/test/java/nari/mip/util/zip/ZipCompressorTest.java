/*
 * Round-trips a folder tree through ZipCompressor and checks two refusals. An entry whose name
 * climbs out of the target folder, and a source file that does not exist, both raise IOException
 * naming the problem. The map given to compress keys each file array by the folder that entry
 * names are taken relative to. Here that is source, so pkg/a.txt comes out under target/pkg.
 */
package nari.mip.util.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.util.PlatformTestCase;

import org.junit.Test;

public class ZipCompressorTest extends PlatformTestCase {
	@Test
	public void aFolderIsZippedAndUnzippedToTheSameTree() throws Exception {
		String root = context.getFilesDir().getPath();
		String source = PathUtil.combine(root, "source");
		FileUtil.writeAllText(PathUtil.combine(source, "pkg", "a.txt"), "alpha");
		FileUtil.writeAllText(PathUtil.combine(source, "pkg", "docs", "b.txt"), "beta");
		// An empty folder is included to check that empty directories survive the round trip.
		FileUtil.createDirectory(PathUtil.combine(source, "pkg", "empty"));
		HashMap<String, File[]> files = new HashMap<String, File[]>();
		files.put(source, new File[] { new File(source, "pkg") });
		// Nothing creates the out folder beforehand, so compress has to produce the archive there
		// itself.
		String zip = PathUtil.combine(root, "out", "pkg.zip");

		ZipCompressor compressor = new ZipCompressor();
		compressor.compress(files, zip, null);
		compressor.decompress(zip, PathUtil.combine(root, "target"));

		assertEquals("alpha", FileUtil.readAllText(PathUtil.combine(root, "target", "pkg", "a.txt")));
		assertEquals("beta", FileUtil.readAllText(PathUtil.combine(root, "target", "pkg", "docs", "b.txt")));
		assertTrue(new File(PathUtil.combine(root, "target", "pkg", "empty")).isDirectory());
	}

	@Test
	public void anEntryOutsideTheTargetIsRefused() throws Exception {
		String root = context.getFilesDir().getPath();
		File zip = FileUtil.createFile(PathUtil.combine(root, "evil.zip"));
		ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip));
		// A hand-built archive whose single entry resolves one level above any target folder.
		output.putNextEntry(new ZipEntry("../escaped.txt"));
		output.write("x".getBytes());
		output.close();

		try {
			new ZipCompressor().decompress(zip.getPath(), PathUtil.combine(root, "target"));
			fail();
		} catch (IOException e) {
			// The message must name the offending entry.
			assertTrue(e.getMessage().contains("../escaped.txt"));
		}
		// Nothing was written next to target, in root.
		assertFalse(new File(root, "escaped.txt").exists());
	}

	@Test
	public void missingSourcesAreRefused() {
		HashMap<String, File[]> files = new HashMap<String, File[]>();
		// The listed file does not exist, so compress must refuse with a message containing the
		// expected fragment.
		files.put("/", new File[] { new File(context.getFilesDir(), "none") });
		try {
			new ZipCompressor().compress(files, PathUtil.combine(context.getFilesDir().getPath(), "x.zip"), null);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("不存在"));
		}
	}
}
