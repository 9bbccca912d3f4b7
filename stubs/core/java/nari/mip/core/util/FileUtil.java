// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: file and folder helpers.
package nari.mip.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public final class FileUtil {
	public static File createDirectory(String p_path) {
		File directory = new File(p_path);
		directory.mkdirs();
		return directory;
	}

	/** Creates the file, and its folders, unless it exists. */
	public static File createFile(String p_path) {
		File file = new File(p_path);
		try {
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("无法创建文件: " + p_path, e);
		}
		return file;
	}

	/** Deletes a file, or a folder with all it holds. */
	public static boolean delete(String p_path) {
		return p_path != null && delete(new File(p_path));
	}

	private static boolean delete(File p_file) {
		File[] children = p_file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		return p_file.delete();
	}

	public static boolean exists(String p_path) {
		return p_path != null && new File(p_path).exists();
	}

	public static long getDirectorySize(String p_path) {
		long size = 0;
		for (File file : getFiles(p_path, true))
			size += file.isFile() ? file.length() : 0;
		return size;
	}

	/** The files and folders below the folder; with p_recursive, those of every level. */
	public static File[] getFiles(String p_path, boolean p_recursive) {
		ArrayList<File> result = new ArrayList<File>();
		File[] children = new File(p_path).listFiles();
		if (children != null) {
			for (File child : children) {
				result.add(child);
				if (p_recursive && child.isDirectory())
					result.addAll(java.util.Arrays.asList(getFiles(child.getPath(), true)));
			}
		}
		return result.toArray(new File[0]);
	}

	public static String readAllText(String p_path) {
		if (!exists(p_path))
			return null;
		try {
			return new String(Files.readAllBytes(new File(p_path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("无法读取文件: " + p_path, e);
		}
	}

	public static void writeAllText(String p_path, String p_text) {
		try {
			Files.write(createFile(p_path).toPath(), p_text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("无法写入文件: " + p_path, e);
		}
	}
}
