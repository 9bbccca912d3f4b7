/*
 * Builds a ZIP archive from groups of files keyed by a base directory, and extracts an archive
 * into a target directory. compress first scans every group, keeping only entries that exist,
 * expanding each folder into its listed files (or keeping the folder itself when it has none) and
 * summing byte sizes. It then writes one entry per kept item, with a path relative to the group's
 * key, and reports integer percentages to registered progress listeners. decompress reads entries
 * in order, rejects any entry whose resolved path leaves the target directory, and writes files or
 * creates folders.
 */
package nari.mip.util.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.task.ProgressChangedEventArgs;

/**
 * 提供使用 ZIP 存档的功能。
 */
public final class ZipCompressor {

	/**
	 * 缓冲区的大小。以 字节（Byte） 为单位。
	 */
	public static final int BUFFER_SIZE = 1024;

	//region 公共方法

	//region public void compress(HashMap<String, File[]> p_sourceFiles, String p_destPath, ZipSettings p_settings)

	/**
	 * 压缩指定的文件或文件夹列表。
	 * 
	 * @param p_sourceFiles 源文件列表。
	 * @param p_destPath 要生成的压缩文件的路径（包括扩展名）。
	 * @throws IOException
	 */
	public void compress(HashMap<String, File[]> p_sourceFiles, String p_destPath, ZipSettings p_settings) throws IOException{
		//验证。先验证一次；稍后构造真正要压缩的文件时再验证一次；最终用于控制进度。
		if(StringUtil.isNullOrEmpty(p_destPath)){
			throw new NullPointerException("\u6307\u5b9a\u7684\u538b\u7f29\u8def\u5f84\u4e0d\u80fd\u4e3a null \u6216\u7a7a\u5b57\u7b26\u4e32\u3002");
		}
		
		// A null map fails here with NullPointerException from size(); an empty map is rejected
		// explicitly.
		if(p_sourceFiles.size() == 0){
			throw new NullPointerException("\u6307\u5b9a\u7684\u6e90\u6587\u4ef6\u5217\u8868\u4e0d\u80fd\u4e3a null \u6216\u7a7a\u5b57\u7b26\u4e32\u3002");
		}
		
		// Missing settings fall back to a default ZipSettings, whose level is NORMAL (5) and whose
		// comment is null.
		if(p_settings == null){
			p_settings = new ZipSettings();
		}
		
		//存放基准目录与其下实际存在的待压缩文件的对应关系。以便在生成压缩包时使用。
		HashMap<String,List<File>> existsFiles = new HashMap<String,List<File>>();
		
		//统计最终需要压缩文件的大小（除去无效文件后）。
		long totalSize = 0;
		// Counts kept items across all groups, empty folders included, so a source made only of
		// empty folders passes the check below even though totalSize stays 0.
		int fileCount = 0;
		
		//构造真正要压缩的文件。
		for(String baseDirectory : p_sourceFiles.keySet()){
			File[] filesArray = p_sourceFiles.get(baseDirectory);
			ArrayList<File> list = new ArrayList<File>();
			
			for(File file : filesArray){
				// Null or nonexistent items are skipped silently rather than reported.
				if(file == null || file.exists() == false){
					continue;
				}
				
				if(file.isFile()){//文件。
					list.add(file);
					totalSize += file.length();
				}
				else if(file.isDirectory()){//文件夹。
					File[] subFiles = FileUtil.getFiles(file.getPath(),true);//获取当前文件夹下所有的子文件。
					// A folder with no listed subfiles is kept as its own item so that it later
					// becomes a directory entry; otherwise its subfiles take its place.
					if(subFiles.length == 0){
						list.add(file);
					}
					else{
						list.addAll(Arrays.asList(FileUtil.getFiles(file.getPath(), true)));
					}
					// The folder's size is added to the total, which later serves as the
					// denominator of the progress percentage.
					totalSize += FileUtil.getDirectorySize(file.getPath());
				}
			}
			// One list per base key; it may be empty if every item in that group was missing.
			existsFiles.put(baseDirectory, list);
			fileCount += list.size();
		}
		
		// Thrown after the scan but before the destination is deleted, so an existing file at
		// p_destPath is left untouched.
		if(fileCount == 0){
			throw new FileNotFoundException("\u6e90\u6587\u4ef6\u5217\u8868\u6240\u6307\u5b9a\u7684\u6587\u4ef6\u4e0d\u5b58\u5728\u3002");
		}
		
		//记录已处理的数据量。
		long completedSize = 0;
		//记录上次压缩的进度百分比。
		int lastProgress = 0;
		//当前进度百分比。
		int currentProgress = 0;
		
		//首先删除目标文件（如果存在）。
		FileUtil.delete(p_destPath);
		
		//生成目标存档文件。
		File destFile = FileUtil.createFile(p_destPath);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destFile));
		try{
	    
			//设置工作压缩文件的属性
			zos.setLevel(p_settings.getLevel().value());
			zos.setComment(p_settings.getComment());

			int count = -1;
			ZipEntry entry = null;
		
			//缓冲区，用于 Read 和 Write 时临时存放读取到的数据块。
			byte[] buffer = new byte[BUFFER_SIZE];
		
			String fileName = null;
			String filePath = null;
			String relativePath = null;
		
			for(String baseDirectory : existsFiles.keySet()){

				List<File> filesArray = existsFiles.get(baseDirectory);
			
				for(File file : filesArray){
					//获取文件名。
					fileName = file.getName();
					//获取文件路径。
					filePath = file.getPath();
					//压缩包内文件的相对路径。
					relativePath = fileName;
					// Case-insensitive prefix match, then cut by the key's length. Example: base
					// "/data", file "/data/a/b.txt" gives "/a/b.txt", which becomes "a/b.txt"
					// below. Files outside their base keep only their name and land at the archive
					// root.
					if(filePath.toUpperCase().startsWith(baseDirectory.toUpperCase())){
						relativePath = filePath.substring(baseDirectory.length());	
					}
					//去除路径开头的分隔符。
					if(relativePath.startsWith(File.separator)){
						// Only one leading separator is removed; a base key ending in a separator
						// leaves none to remove.
						relativePath = relativePath.substring(1);
					}
				
					//触发进度改变的事件。
					onProgressChanged(this, new ProgressChangedEventArgs(currentProgress, fileName));
				
					if(file.isDirectory() == false){//如果是文件，读取文件并压缩存档。
						entry = new ZipEntry(relativePath);
						zos.putNextEntry(entry);
					
						//读取文件的内容，并写入到压缩文件中去。
						BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
						try{
							while((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1){
								zos.write(buffer, 0, count);
						
								//累计已经处理的数据量。
								completedSize += count;
						
								// The product is computed as a long before narrowing. Example:
								// totalSize 2048, after one 1024-byte read gives 1024*100/2048 =
								// 50.
								currentProgress = (int)(completedSize * 100 / totalSize);
					
								//如果进度发生改变，则触发进度改变的事件。
								if(((currentProgress - lastProgress) >= 1)){
									//触发进度改变的事件。
									onProgressChanged(this, new ProgressChangedEventArgs(currentProgress, fileName));
									// Updated only when an event fires, so a jump of several
									// points raises one event carrying the new value.
									lastProgress = currentProgress;
								}
							}
						}
						finally{
							//完成后关闭流，开启下一个流。
							bis.close();
						}
					}
					else{//如果是文件夹（空文件夹）。
						//为空文件夹添加一个目录条目。
						relativePath += File.separator;
						// Folders reach this branch only when they were kept as empty; the entry
						// gets a trailing separator and no data.
						entry = new ZipEntry(relativePath);
						zos.putNextEntry(entry);
					}
					zos.flush();
				}
			}
		}
		finally{
			zos.close();//关闭流。
		}
		
		// Sends 100 to listeners when no bytes were counted, because the percentage inside the
		// read loop never advanced in that case.
		if(totalSize == 0){//如果所有的文件长度均为 0（或文件夹为空），则手动触发进度改变事件。
			onProgressChanged(this, new ProgressChangedEventArgs(100,null));
		}
	}
	
	/**
	 * 解压指定的文件列表。
	 * 
	 * @param p_sourcePath 要解压的存档文件的路径（包括扩展名）。
	 * @param p_destPath 解压后存放到的目标路径。
	 * @throws IOException
	 */
	public void decompress(String p_sourcePath, String p_destPath) throws IOException{
		//验证是否存在。
		if(FileUtil.exists(p_sourcePath) == false){
			throw new FileNotFoundException("\u6307\u5b9a\u7684 Zip \u6587\u4ef6\u4e0d\u5b58\u5728\u3002");
		}
		
		//验证路径合法性。
		if(StringUtil.isNullOrEmpty(p_destPath)){
			throw new NullPointerException("\u6307\u5b9a\u7684\u89e3\u538b\u8def\u5f84\u4e0d\u80fd\u4e3a null \u6216\u7a7a\u5b57\u7b26\u4e32\u3002");
		}
	    
		//生成源文件。
		File sourceFile = new File(p_sourcePath);
		
		// zis reads through cis, and closing zis at the end also closes the underlying file
		// stream.
		CheckedInputStream cis = new CheckedInputStream(new FileInputStream(sourceFile), new CRC32());

		ZipInputStream zis = new ZipInputStream(cis);
		try{
		
			int count = -1;
			ZipEntry entry = null;
			String destFilePath = null;
		
			//缓冲区，用于 Read 和 Write 时临时存放读取到的数据块。
			byte[] buffer = new byte[BUFFER_SIZE];
		
			File destDirectory = new File(p_destPath);
		
			while((entry = zis.getNextEntry()) != null){
				//获取目标文件路径。
				destFilePath = PathUtil.combine(p_destPath,entry.getName());
			
				//条目必须位于解压目录之内。
				if(isInsideDirectory(destDirectory, new File(destFilePath)) == false){
					// Canonical-path resolution means a name such as "../x" aborts the whole
					// extraction; files already written stay in place.
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
			
				if(entry.isDirectory() == false){//如果是文件，读取文件并解压。
					//解压文件。
				
					//生成文件，并创建目标文件的父路径。
					File destFile = new File(destFilePath);
					// The parent is created first so that nested entries extract without needing
					// separate directory entries.
					FileUtil.createDirectory(destFile.getParent());
								
					// An existing file at this path is overwritten.
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile));
					try{
				
						//读取 Zip 包内的文件内容，并写入到解压后的文件中。
						while((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1){
							bos.write(buffer,0,count);
						}
				
					}
					finally{
						//完成后关闭流，开启下一个流。
						bos.close();
					}
				}
				else{//如果是文件夹。
					//创建对应的目录。
					FileUtil.createDirectory(destFilePath);
				}
				zis.closeEntry();
			}
		}
		finally{
			zis.close();
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Example: directory "/out"
	 * and file "/out/../etc/x" become "/etc/x", which lacks the prefix "/out/", so the result is
	 * false.
	 */
	private static boolean isInsideDirectory(File p_directory, File p_file) throws IOException{
		String directoryPath = p_directory.getCanonicalPath();
		String filePath = p_file.getCanonicalPath();
		if(filePath.equals(directoryPath)){
			return true;
		}
		// The appended separator keeps "/outside/x" from matching directory "/out".
		String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
		return filePath.startsWith(prefix);
	}

	//endregion
	
	//endregion
	
	//region 公共事件
	
	//region ProgressChanged
	private ArrayList<OnProgressChangedListener> _onProgressChangedListeners = new ArrayList<OnProgressChangedListener>();
	
	/**
	 * Listeners run synchronously in registration order; one that throws aborts compress, and its
	 * finally blocks still close the streams.
	 */
	protected void onProgressChanged(Object sender,ProgressChangedEventArgs e){
		for(OnProgressChangedListener listener : _onProgressChangedListeners){
			listener.onProgressChanged(sender, e);
		}
	}
	
	public void addProgressChangedListener(OnProgressChangedListener p_listener){
		_onProgressChangedListeners.add(p_listener);
	}
	
	public void removeProgressChangedListener(OnProgressChangedListener p_listener){
		// Removes only the last registration of the listener, so a listener added twice needs two
		// removals.
		int index = _onProgressChangedListeners.lastIndexOf(p_listener);
		if(index != -1){
			_onProgressChangedListeners.remove(index);
		}
	}
	//endregion
	
	//endregion
	
	//region 事件
	
	//region OnProgressChangedListener
	public static interface OnProgressChangedListener{
		/**
		 * sender is the compressor; e carries the percentage and the current file name, which is
		 * null in the final 100 event.
		 */
		void onProgressChanged(Object sender, ProgressChangedEventArgs e);
	}
	//endregion
	
	//endregion

}
