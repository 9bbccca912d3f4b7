/*
 * Downloads one byte range of a remote file over HTTP into the matching offset of a local file, as
 * a background task that other threads can pause, resume and cancel. doInBackground sends a Range
 * header starting at the resume position, seeks the file there, and copies 1024-byte blocks while
 * raising progress, completion or failure events. The shared _state field drives the pause
 * handshake: pause sets it and the copy loop waits on this object until resume resets it and
 * notifies. Resume data lives in MS_DOWNLOAD_INFO, written on pause or error and deleted on
 * completion or cancel.
 */
package nari.mip.util.net.tasks;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import nari.mip.core.Platform;
import nari.mip.core.event.EventArgs;
import nari.mip.core.util.FileUtil;
import nari.mip.util.net.DownloadState;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataAccessException;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.ProgressChangedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 下载子任务。
 */
class DownloadSubTask extends Task {

	/**
	 * 连接超时毫秒数。
	 */
	private static final int TIMEOUT = 2 * 60 * 1000;

	/**
	 * 缓存大小。
	 */
	private static final int BUFFER_SIZE = 1024;

	/**
	 * @param p_url
	 *            下载位置路径。
	 * @param p_filePath
	 *            文件保存路径。
	 * @param p_contentLength
	 *            内容长度。
	 */
	public DownloadSubTask(URI p_url, String p_filePath, long p_contentLength) {
		// An end position of 0 is resolved in doInBackground to the last byte of the content, so
		// this form downloads from offset 0 to the end.
		this(p_url, p_filePath, p_contentLength, 0, 0, 0);
	}

	/**
	 * @param p_url
	 *            下载位置路径。
	 * @param p_filePath
	 *            文件保存路径。
	 * @param p_contentLength
	 *            内容长度。
	 * @param p_startPosition
	 *            内容开始位置。
	 * @param p_endPosition
	 *            内容结束位置。
	 */
	public DownloadSubTask(URI p_url, String p_filePath, long p_contentLength, long p_startPosition,
			long p_endPosition) {
		this(p_url, p_filePath, p_contentLength, p_startPosition, p_endPosition, 0);
	}

	/**
	 * @param p_url
	 *            下载位置路径。
	 * @param p_filePath
	 *            文件保存路径。
	 * @param p_contentLength
	 *            内容长度。
	 * @param p_startPosition
	 *            内容开始位置。
	 * @param p_endPosition
	 *            内容结束位置。
	 * @param p_completedSize
	 *            已经完成的大小。
	 */
	public DownloadSubTask(URI p_url, String p_filePath, long p_contentLength, long p_startPosition,
			long p_endPosition, long p_completedSize) {
		_url = p_url;
		_filePath = p_filePath;
		_contentLength = p_contentLength;
		_startPosition = p_startPosition;
		_endPosition = p_endPosition;
		_completedSize = p_completedSize;
		// Resuming starts after the bytes already written: start 1000 with 200 completed reads
		// from offset 1200.
		_currentPosition = _startPosition + _completedSize;
		// Holds the full length of the range, not what remains; with start 1000 and end 1999 it is
		// 1000, and it divides the completed size to give the percentage.
		_uncompletedSize = _endPosition - _startPosition + 1;
	}

	/**
	 * 下载位置。
	 */
	private URI _url = null;

	/**
	 * 存放路径。
	 */
	private String _filePath = null;

	/**
	 * 内容大小。
	 */
	private long _contentLength = -1;

	/**
	 * 开始位置。
	 */
	private long _startPosition = 0;

	/**
	 * 结束位置。
	 */
	private long _endPosition = 0;

	/**
	 * 当前位置。
	 */
	private long _currentPosition = 0;

	/**
	 * 未完成任务大小。
	 */
	private long _uncompletedSize = 0;

	/**
	 * 设置任务ID。
	 */
	@Override
	public void setID(String p_id) {
		_id = p_id;
	}

	@Override
	public String getName() {
		return "下载文件";
	}

	/**
	 * 已完成的大小。
	 */
	private long _completedSize = 0;

	/**
	 * 获取已经完成的大小。
	 */
	public long getCompletedSize() {
		return _completedSize;
	}

	/**
	 * 状态。
	 */
	private volatile DownloadState _state = DownloadState.QUEUED;

	/**
	 * 状态。
	 */
	public DownloadState getState() {
		return _state;
	}

	/**
	 * 取消任务。
	 */
	public void cancel() {
		// The stored resume row is removed only when the task's cancel(true) returns true.
		if (cancel(true)) {
			_clearDownloadInfo();
		}
	}

	/**
	 * 暂停任务。
	 */
	public void pause() {
		// Only a running download can pause; the row saved here records state PAUSED so the range
		// can be resumed later.
		if (_state == DownloadState.DOWLOADING) {
			_state = DownloadState.PAUSED;
			_recordDownloadInfo();
		}
	}

	/**
	 * 恢复任务。
	 */
	public void resume() {
		if (_state == DownloadState.PAUSED) {
			try {
				// notifyAll must be called while holding this object's monitor, the same lock the
				// copy loop waits on.
				synchronized (this) {
					_state = DownloadState.DOWLOADING;
					this.notifyAll();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 下载指定范围的内容并写入本地文件。
	 */
	@Override
	protected Void doInBackground(TaskContext... p_params) {
		String errorMessage = null;
		_state = DownloadState.DOWLOADING;

		onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
		HttpResponse response = null;
		HttpEntity entity = null;
		InputStream is = null;
		RandomAccessFile raf = null;
		BufferedInputStream bis = null;
		byte[] buffer = new byte[BUFFER_SIZE];
		int length = -1;
		int lastProgress = 0;
		int currentProgress = 0;

		try {
			HttpGet httpGet = new HttpGet(_url);
			httpGet.addHeader("Token", Platform.getCurrent().getMembership().getToken());
			httpGet.addHeader("UserName", Platform.getCurrent().getMembership().getCurrentUser().getUserName());
			httpGet.addHeader("X-Cache", "" + (24 * 60 * 60 * 1000));

			// With content length 5000 and nothing completed from start 0, the end becomes 4999,
			// the range length 5000, and the header is the open-ended bytes=0-.
			if (_endPosition == 0) {
				_endPosition = _contentLength - 1;
				_uncompletedSize = _endPosition - _startPosition + 1;
				httpGet.addHeader("Range", "bytes=" + _currentPosition + "-");
			} else {
				httpGet.addHeader("Range", "bytes=" + _currentPosition + "-" + _endPosition);
			}

			response = httpClient.execute(httpGet);
			entity = response.getEntity();
			// A response without a body counts as a connection failure and fails the task before
			// any local file is opened.
			if (entity == null) {
				throw new Exception();
			}

			is = entity.getContent();
		} catch (Exception e) {
			errorMessage = getName() + "失败, 服务器无法连接";
			onFailed(this, new FailedEventArgs(errorMessage));
			return null;
		}

		try {
			// Mode rwd writes each block's content straight to storage, and seeking to the resume
			// offset makes the range land at its own place in the file.
			raf = new RandomAccessFile(FileUtil.createFile(_filePath), "rwd");
			raf.seek(_currentPosition);
		} catch (Exception e) {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e1) {

			}
			httpClient.getConnectionManager().shutdown();
			onFailed(this, new FailedEventArgs(getName() + "失败, 无法保存到本地"));
			return null;
		}

		try {
			bis = new BufferedInputStream(is);

			while (true) {
				// The loop ends once the position passes the range end or the task is cancelled; a
				// cancelled download raises no failure event.
				if (_currentPosition > _endPosition || isCancelled()) {
					break;
				}

				if (_state == DownloadState.PAUSED) {
					// The inner loop guards against waking while still paused; _state being
					// volatile lets this thread see the change made by pause or resume.
					synchronized (this) {
						while (_state == DownloadState.PAUSED) this.wait();
						_state = DownloadState.DOWLOADING;
					}
				}

				length = bis.read(buffer, 0, BUFFER_SIZE);
				// End of stream before the range is complete is treated as a dropped connection
				// and reported as a failure.
				if (length == -1) {
					throw new Exception("服务器连接已断开");
				}

				raf.write(buffer, 0, length);

				_currentPosition += length;
				_completedSize += length;
				// Percentages are whole numbers over the full range and count bytes from earlier
				// sessions: 250 of 1000 gives 25, and an event fires only when the whole percent
				// grows.
				currentProgress = (int) ((_completedSize * 100) / _uncompletedSize);
				if (currentProgress - lastProgress >= 1) {
					lastProgress = currentProgress;
					this.onProgressChanged(this, new ProgressChangedEventArgs(currentProgress));
				}

				if (currentProgress == 100) {
					onCompleted(this, EventArgs.Empty);
				}
			}
		} catch (Exception e) {
			errorMessage = getName() + "失败, " + e.getMessage();
			// Saving the position lets a later sub-task resume from the bytes already written.
			_recordDownloadInfo();
			onFailed(this, new FailedEventArgs(errorMessage));
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (Exception e) {

			}
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (Exception e) {

			}
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * 任务完成事件。
	 */
	@Override
	protected void onPostExecute(Void p_result) {
	}

	@Override
	protected void onFailed(Object sender, FailedEventArgs e) {
		_state = DownloadState.FAILED;
		super.onFailed(sender, e);
	}

	@Override
	protected void onCompleted(Object sender, EventArgs e) {
		_state = DownloadState.DOWLOADED;
		_clearDownloadInfo();
		super.onCompleted(sender, e);
	}

	/**
	 * 清空下载信息。
	 */
	private void _clearDownloadInfo() {
		DataAccessManager dam = null;

		try {
			dam = DataAccessManager.getDefault();
			// Only the row for this thread ID and URL is removed; database errors are ignored.
			dam.executeNonQuery("DELETE FROM MS_DOWNLOAD_INFO WHERE THREAD_ID=? AND URL=?",
					this.getID(), _url.toString());
		} catch (DataAccessException e) {

		} finally {
			if (dam != null) {
				dam.dispose();
			}
		}
	}

	/**
	 * 将下载信息记录到数据库中。
	 */
	private void _recordDownloadInfo() {
		DataAccessManager dam = null;

		try {
			dam = DataAccessManager.getDefault();

			dam.beginTransaction();

			try {
				// Deleting before inserting inside one transaction keeps a single row per thread
				// ID; errors are swallowed so pause and failure handling go on.
				dam.executeNonQuery("DELETE FROM MS_DOWNLOAD_INFO WHERE THREAD_ID=?", this.getID());
				dam.executeNonQuery(
						"INSERT INTO MS_DOWNLOAD_INFO (THREAD_ID, URL, START_POSITION, END_POSITION, COMPLETED_SIZE, CONTENT_LENGTH, FILE_PATH, STATE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						this.getID(), _url.toString(), _startPosition, _endPosition, _completedSize,
								_contentLength, _filePath, _state.value());
				dam.setTransactionSuccessful();
			} catch (Exception e) {

			} finally {
				dam.endTransaction();
			}
		} catch (Exception e) {

		} finally {
			if (dam != null) {
				dam.dispose();
			}
		}
	}
}
