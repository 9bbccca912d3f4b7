/*
 * Runs a zip extraction as a background Task. doInBackground announces its status, optionally
 * clears the destination, extracts the archive with a new ZipCompressor, and then optionally
 * removes the archive. Destination cleanup happens before extraction, and source deletion only
 * after decompress returns without throwing.
 */
package nari.mip.util.zip.tasks;

import nari.mip.core.util.FileUtil;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;
import nari.mip.util.zip.ZipCompressor;

/**
 * 解压缩zip文件的任务
 * 
 */
public class DecompressZipTask extends Task {

	/**
	 * 解压缩zip文件的任务
	 * 
	 * @param p_sourcePath
	 *            压缩包（*.zip）
	 * @param p_destPath
	 *            解压目标路径
	 */
	public DecompressZipTask(String p_sourcePath, String p_destPath)
	{
		// Both flags default to false, so neither the destination nor the archive is deleted.
		this(p_sourcePath, p_destPath, false, false);
	}

	/**
	 * 解压缩zip文件的任务
	 * 
	 * @param p_sourcePath
	 *            压缩包（*.zip）
	 * @param p_destPath
	 *            解压目标路径
	 * @param p_deleteSource
	 *            删除压缩包
	 * @param p_deleteDest
	 *            删除解压目标文件
	 */
	public DecompressZipTask(String p_sourcePath, String p_destPath, boolean p_deleteSource, boolean p_deleteDest)
	{
		_sourcePath = p_sourcePath;
		_destPath = p_destPath;
		_deleteSource = p_deleteSource;
		_deleteDest = p_deleteDest;
	}

	private String _sourcePath = null;
	private String _destPath = null;
	private boolean _deleteSource = false;
	private boolean _deleteDest = false;

	@Override
	public String getName()
	{
		return "解压缩文件";
	}

	@Override
	public void cancel()
	{

	}

	@Override
	public void pause()
	{

	}

	@Override
	public void resume()
	{

	}

	@Override
	protected Void doInBackground(TaskContext... params)
	{
		onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

		try
		{
			if (_deleteDest)
				FileUtil.delete(_destPath);

			ZipCompressor compressor = new ZipCompressor();
			compressor.decompress(_sourcePath, _destPath);

			// Reached only if decompress did not throw, so the archive is kept whenever extraction
			// fails.
			if (_deleteSource)
				FileUtil.delete(_sourcePath);
		}
		catch (Exception e)
		{
			// No progress listener is attached here, so this method raises only status and failure
			// events.
			onFailed(this, new FailedEventArgs(getName() + "失败, " + e.getMessage()));
		}

		return null;
	}

}
