/*
 * Downloads one URL into a local file, possibly split into up to three byte ranges that separate
 * DownloadSubTask instances fetch. doInBackground first sends a probe GET to learn the total
 * length. It then reads the MS_DOWNLOAD_INFO rows saved for that URL and either resumes the
 * recorded ranges or deletes them and splits the length again. Each part is wired through
 * _executeSubTask so its progress, completion and failure roll up into this task: progress is
 * summed over _subTasks and broadcast, completion needs every expected part to report DOWLOADED,
 * and a failing part cancels the rest. _state and _contentLength are shared with those listeners.
 */
package nari.mip.util.net.tasks;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

import nari.mip.core.Platform;
import nari.mip.core.event.EventArgs;
import nari.mip.core.util.StringUtil;
import nari.mip.util.net.DownloadException;
import nari.mip.util.net.DownloadState;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataRow;
import nari.mip.util.orm.model.DataRowCollection;
import nari.mip.util.orm.model.DataTable;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.ProgressChangedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskCollection;
import nari.mip.util.task.TaskContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * 类型：DownloadTask
 * </p>
 * <p>
 * 功能：下载文件任务
 * </p>
 */

public class DownloadTask extends Task
{
	private static final int TIMEOUT = 120000;
	/**
	 * Eight-second connect and read timeout applied to the length probe in doInBackground.
	 */
	private static final int SHORT_TIMEOUT = 8000;
	/**
	 * Action of the Intent broadcast on each whole-percent progress step, carrying "url" and
	 * "progress" extras.
	 */
	private static final String ACTION_DOWNLOAD_TASK_BROADCAST = "android.intent.action.DownloadTaskBroadcast";
	
    public DownloadTask(String p_url, String p_filePath){
        this(p_url, p_filePath, 1,null);
    }
    
    public DownloadTask(String p_url, String p_filePath,int p_threadCount){
        this(p_url, p_filePath, p_threadCount,null);
    }
    
    public DownloadTask(String p_url, String p_filePath,ProgressBar p_progressBar){
        this(p_url, p_filePath, 1,p_progressBar);
    }
    
    /**
     * Clamps the part count into 1..3, so 0 becomes 1 and 5 becomes 3. A string that URI cannot
     * parse is reported as the unchecked DownloadException instead of URISyntaxException.
     */
    public DownloadTask(String p_url, String p_filePath, int p_threadCount,ProgressBar p_progressBar)
    {
    	this._progressBar = p_progressBar;
        try {
			_url = new URI(p_url);
		} catch (URISyntaxException e) {
			throw new DownloadException("无效的资源地址。");
		}
        this._filePath = p_filePath;
        if (p_threadCount < 1) _threadCount = 1;
        else if (p_threadCount > 3) _threadCount = 3;
        else _threadCount = p_threadCount;
        // One Intent is created per task and reused for every progress broadcast, with its extras
        // overwritten each time.
        this._intent = new Intent(ACTION_DOWNLOAD_TASK_BROADCAST);
    }
    
    private URI _url = null;

    private int _threadCount = 1;

    private String _filePath = null;

    private Intent _intent = null;

    /**
     * Stays -1 until doInBackground learns the length; it is the divisor for both the split sizes
     * and the progress percentage.
     */
    private long _contentLength = -1;

    /**
     * Parts started by _executeSubTask; _isCompleted compares its size with _threadCount.
     */
    private TaskCollection _subTasks = new TaskCollection();
    
    private ProgressBar _progressBar = null;
    
    public void setProgressBar(ProgressBar p_progressBar){
    	this._progressBar = p_progressBar; 
    }
    
    public ProgressBar getProgressBar(){
    	return  this._progressBar;
    }

    @Override
    public String getID()
    {
        // The ID is taken lazily from the URL string, and DownloadTaskCollection uses it as the
        // key.
        if (_id == null) {
            _id = _url.toString();
        }
        return _id;
    }

    @Override
    public String getName()
    {
        return "下载文件";
    }

    private DownloadState _state = DownloadState.QUEUED;

    public DownloadState getState()
    {
        return _state;
    }

    public String getURL()
    {
        return _url.toString();
    }

    public String getFilePath()
    {
        return _filePath;
    }

    @Override
    public void cancel()
    {
        // Cancels this task through cancel(true), then each part already in _subTasks.
        this.cancel(true);
        for (Task task : _subTasks) {
            task.cancel();
        }
    }

    @Override
    public void pause()
    {
        // Acts only while downloading, so a queued, paused or finished task is left unchanged;
        // resume mirrors this and acts only from PAUSED.
        if (_state == DownloadState.DOWLOADING) {
            for (Task task : _subTasks) {
                task.pause();
            }
            _state = DownloadState.PAUSED;
        }
    }

    @Override
    public void resume()
    {
        if (_state == DownloadState.PAUSED) {
            for (Task task : _subTasks) {
                task.resume();
            }
            _state = DownloadState.DOWLOADING;
        }
    }

    @Override
    protected Void doInBackground(TaskContext... p_params)
    {
        _state = DownloadState.DOWLOADING;
        this.onStatusChanged(this, new StatusChangedEventArgs("正在" + this.getName() + "…"));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, SHORT_TIMEOUT);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, SHORT_TIMEOUT);
        HttpResponse response = null;
        HttpEntity entity = null;
        String contentType = null;
        try {
            // Probe request. If the reply is typed application/octet-stream, the length is its
            // Content-Length; for any other type, the body text is parsed as the length.
            HttpGet httpGet = new HttpGet(_url + "?readsize=true");
            httpGet.addHeader("Token", Platform.getCurrent().getMembership().getToken());
            httpGet.addHeader("UserName", Platform.getCurrent().getMembership().getCurrentUser().getUserName());
            httpGet.addHeader("X-Cache", "86400000");
            response = httpClient.execute(httpGet);
            entity = response.getEntity();
            // A missing entity is turned into an exception so it reports the same "cannot connect"
            // failure as a network error.
            if (entity == null) throw new Exception();

            Header contentTypeHeader = entity.getContentType();
            if (contentTypeHeader != null) contentType = contentTypeHeader.getValue();
        } catch (Exception ex) {
            this.onFailed(this, new FailedEventArgs(getName() + "失败, 服务器无法连接"));
            return null;
        }

        // Any status of 300 or above fails the task. Code 620 or a non-positive body length is
        // reported as a missing resource, and anything else as a server error; for example, a 404
        // with a non-empty page counts as a server error.
        if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
            if (response.getStatusLine().getStatusCode() == 620 || entity.getContentLength() <= 0) {
                this.onFailed(this, new FailedEventArgs(getName() + "失败, 资源文件不存在"));
            } else {
                this.onFailed(this, new FailedEventArgs(getName() + "失败, 服务器内部异常"));
            }
            httpClient.getConnectionManager().shutdown();
            return null;
        } else if (StringUtil.isEqual(contentType, "application/octet-stream", true)) {
            _contentLength = entity.getContentLength();
        } else {
            try {
                // Body text such as "1048576" becomes the length; text that is not a number fails
                // the task and closes the connection.
                _contentLength = Long.valueOf(EntityUtils.toString(entity, "UTF-8"));
            } catch (Exception ex) {
                this.onFailed(this, new FailedEventArgs(getName() + "失败, 解析文件长度异常"));
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        }
        // The probe connection is closed here, and the parts below do not use httpClient.
        httpClient.getConnectionManager().shutdown();

        // Status is below 300 at this point, so only 200 or 206 counts as range support; any other
        // 2xx code forces a single part.
        boolean acceptRange = response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        if (!acceptRange) {
            _threadCount = 1;
        }

        DataAccessManager dam = null;
        try {
            dam = DataAccessManager.getDefault();
            // Saved rows, one per part, are keyed by URL and hold START_POSITION, END_POSITION,
            // COMPLETED_SIZE and THREAD_ID.
            DataTable table = dam.executeQuery("SELECT * FROM MS_DOWNLOAD_INFO WHERE URL=?", _url.toString());
            DataRowCollection rows = table.getRows();
            int rowsCount = rows.size();
            if (acceptRange) {
                // Saved ranges are resumed only when their row count equals the current part
                // count; otherwise they are deleted and the file is split again.
                if (rowsCount == _threadCount) {
                    long startPosition = 0;
                    long endPosition = 0;
                    long completedSize = 0;
                    for (DataRow item : rows) {
                        startPosition = Long.parseLong(item.getValue("START_POSITION").toString());
                        endPosition = Long.parseLong(item.getValue("END_POSITION").toString());
                        completedSize = Long.parseLong(item.getValue("COMPLETED_SIZE").toString());
                        DownloadSubTask task = new DownloadSubTask(_url, _filePath, _contentLength, startPosition, endPosition, completedSize);
                        task.setID(item.getValue("THREAD_ID").toString());
                        _executeSubTask(task);
                    }
                } else {
                    if (rowsCount > 0) {
                        dam.executeNonQuery("DELETE FROM MS_DOWNLOAD_INFO WHERE URL=?", _url.toString());
                    }
                    long startPosition = 0;
                    long endPosition = 0;
                    // Worked split: a length of 10 with 3 parts gives partSize 3 and remainder 1,
                    // so the ranges are 0-2, 3-5 and 6-9. Ends are inclusive, and the last part
                    // takes the leftover bytes.
                    long remainderSize = _contentLength % _threadCount;
                    long partSize = _contentLength / _threadCount;
                    for (long i = 0; i < _threadCount; i++) {
                        startPosition = i * partSize;
                        endPosition = (i + 1) * partSize - 1;
                        if (i == _threadCount - 1) {
                            endPosition = endPosition + remainderSize;
                        }
                        _executeSubTask(new DownloadSubTask(_url, _filePath, _contentLength, startPosition, endPosition));
                    }
                }
            } else {//不支持断点续传
                if (rowsCount > 0) {
                    dam.executeNonQuery("DELETE FROM MS_DOWNLOAD_INFO WHERE URL=?", _url.toString());
                }                
                // Without range support, one part is built from only the URL, path and length.
                _executeSubTask(new DownloadSubTask(_url, _filePath, _contentLength));
            }
        } catch (Exception e) {
            // A database error or a failure while creating parts fails the whole task; the finally
            // block still disposes the DataAccessManager.
            this.onFailed(this, new FailedEventArgs(getName() + "失败, " + e.getMessage()));
            return null;
        } finally {
            if (dam != null) {
                dam.dispose();
            }
        }

        // Completion is also checked in each part's completed listener set up in _executeSubTask.
        if (this._isCompleted()) {
            _state = DownloadState.DOWLOADED;
            this.onCompleted(this, EventArgs.Empty);
        }
        return null;
    }
    
    
    @Override
    protected void onPostExecute(Void p_result) {
    	if(this._progressBar!=null)
    		this._progressBar.setVisibility(View.INVISIBLE); 
	}

	@Override
	protected void onPreExecute() {
		if(this._progressBar!=null)
    		this._progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Every failure path, including part failures forwarded from _executeSubTask, passes through
	 * here, so _state becomes FAILED before the base handler runs.
	 */
	@Override
    protected void onFailed(Object sender, FailedEventArgs e) {
        _state = DownloadState.FAILED;
        super.onFailed(sender, e);
    }

    @Override
	protected void onProgressUpdate(Integer... values) {
		// Receives the percentage that the progress listener passes to publishProgress.
		if(this._progressBar!=null)
    		this._progressBar.setProgress(values[0]);
	}

    private void _executeSubTask(Task p_task)
    {
        // Listeners are attached before the part is stored in _subTasks and executed.
        p_task.addCompletedListener(new OnCompletedListener() {
            public void onCompleted(Object sender, EventArgs e)
            {
                // Each part's completion rechecks the whole set, and only a check that finds every
                // part DOWLOADED marks this task done.
                boolean isCompleted = _isCompleted();
                if (isCompleted) {
                    _state = DownloadState.DOWLOADED;
                    DownloadTask.this.onCompleted(DownloadTask.this, EventArgs.Empty);
                }
            }
        });

        p_task.addProgressChangedListener(new OnProgressChangedListener() {
            // Last percentage reported, so notifications fire only when the whole-percent value
            // rises by at least one.
            private int _lastProgress = 0;
            private int _currentProgress = 0;

            @Override
            public void onProgressChanged(Object sender, ProgressChangedEventArgs e)
            {
                long completedSize = 0;
                Task temp = null;
                for (Iterator<Task> iter = _subTasks.iterator(); iter.hasNext();) {
                    temp = iter.next();
                    completedSize += ((DownloadSubTask) temp).getCompletedSize();
                }
                // Progress is recomputed from all parts, not from this event alone; for example,
                // 250 of 1000 bytes done gives 25.
                _currentProgress = (int) ((completedSize * 100) / _contentLength);
                if ((_currentProgress - _lastProgress) >= 1) {
                    _lastProgress = _currentProgress;
                    _intent.putExtra("url", _url.toString());
                    _intent.putExtra("progress", _currentProgress);
                    Platform.getCurrent().getAppContext().sendBroadcast(_intent);
                    DownloadTask.this.onProgressChanged(DownloadTask.this, new ProgressChangedEventArgs(_currentProgress));
                    DownloadTask.this.publishProgress(_currentProgress);
                }
            }
        });

        p_task.addFailedListener(new OnFailedListener() {
            @Override
            public void onFailed(Object sender, FailedEventArgs e)
            {
                // One failed part cancels this task and every other part, then its failure
                // arguments are reported as this task's failure.
                DownloadTask.this.cancel();
                DownloadTask.this.onFailed(DownloadTask.this, e);
            }
        });

        _subTasks.add(p_task);
        p_task.execute();
    }

    /**
     * True only when all _threadCount parts have been created and each reports DOWLOADED; while
     * parts are still being added, the size check keeps it false.
     */
    private boolean _isCompleted()
    {
        boolean result = true;
        if (_threadCount == _subTasks.size()) {
            for (Task task : _subTasks) {
                if (((DownloadSubTask) task).getState() != DownloadState.DOWLOADED) {
                    result = false;
                    break;
                }
            }
        } else {
            result = false;
        }
        return result;
    }
    
}
