/*
 * Runs a zip compression as a background Task. doInBackground announces its status, deletes
 * whatever is at the destination path, then passes the source map, destination and settings to a
 * new ZipCompressor. Progress from the compressor is relayed through the _listener field, so
 * subscribers see this task as the sender.
 */
package nari.mip.util.zip.tasks;

import java.io.File;
import java.util.HashMap;

import nari.mip.core.util.FileUtil;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.ProgressChangedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;
import nari.mip.util.zip.ZipCompressor;
import nari.mip.util.zip.ZipSettings;

/**
 * 将文件压缩成zip文件的任务
 * 
 */
public class CompressZipTask extends Task {

	/**
	 * 将文件压缩成zip文件的任务
	 * 
	 * @param p_sourceFiles
	 *            压缩前的文件（夹）
	 * @param p_destPath
	 *            压缩后的文件（*.zip）
	 */
	public CompressZipTask(HashMap<String, File[]> p_sourceFiles, String p_destPath)
	{
		// Passes a newly built ZipSettings, so callers who omit settings get that class's default
		// values.
		this(p_sourceFiles, p_destPath, new ZipSettings());
	}

	/**
	 * 将文件压缩成zip文件的任务
	 * 
	 * @param p_sourceFiles
	 *            压缩前的文件（夹）
	 * @param p_destPath
	 *            压缩后的文件（*.zip）
	 * @param p_settings
	 *            压缩参数
	 */
	public CompressZipTask(HashMap<String, File[]> p_sourceFiles, String p_destPath, ZipSettings p_settings)
	{
		_settings = p_settings;
		_destPath = p_destPath;
		_sourceFiles = p_sourceFiles;
	}

	private ZipSettings _settings = null;
	private String _destPath = null;
	private HashMap<String, File[]> _sourceFiles = null;

	@Override
	public String getName()
	{
		return "压缩文件";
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
			// 删除已存在的文件
			FileUtil.delete(_destPath);
			// 压缩
			ZipCompressor compressor = new ZipCompressor();
			compressor.addProgressChangedListener(_listener);
			compressor.compress(_sourceFiles, _destPath, _settings);
		}
		catch (Exception e)
		{
			// Any exception, including one from the delete step, becomes a failure event carrying
			// its message. The method still returns null, so callers must watch the failure event
			// rather than the result.
			onFailed(this, new FailedEventArgs(getName() + "失败, " + e.getMessage()));
		}

		return null;
	}

	private ZipCompressor.OnProgressChangedListener _listener = new ZipCompressor.OnProgressChangedListener()
	{
		@Override
		public void onProgressChanged(Object sender, ProgressChangedEventArgs e)
		{
			// Raises the compressor's progress event again with the task, not the compressor, as
			// sender.
			CompressZipTask.this.onProgressChanged(CompressZipTask.this, e);
		}
	};

}
