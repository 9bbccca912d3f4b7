/*
 * Downloads a URL over plain HTTP GET into a local file on the task's background thread. It
 * reports a status event when it starts, percentage progress while copying, and a failure event on
 * any error. The state moves from QUEUED to DOWLOADING, then to DOWLOADED or FAILED. No Token or
 * UserName headers are sent with the request.
 */
package nari.mip.util.net.tasks;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import nari.mip.core.util.FileUtil;
import nari.mip.util.net.DownloadState;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.ProgressChangedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * 下载文件的任务（与 DownloadTask 相同，但不发送 Token 与 UserName 请求头）。
 */
public class DownloadWithoutTokenTask extends Task
{
    /**
     * The timeout is 120000 ms, or two minutes. It is applied to the connection and also to each
     * socket read.
     */
    private static final int TIMEOUT = 120000;

    /**
     * The file is copied in 1024-byte chunks, and progress is checked once per chunk.
     */
    private static final int BUFFER_SIZE = 1024;

    public DownloadWithoutTokenTask(String p_url, String p_filePath)
    {
        _url = p_url;
        _filePath = p_filePath;
    }

    private String _url = null;

    private String _filePath = null;

    private DownloadState _state = DownloadState.QUEUED;

    @Override
    public String getID()
    {
        // The ID is set lazily to the URL, so two tasks for the same URL report the same ID.
        if (_id == null) {
            _id = _url;
        }
        return _id;
    }

    @Override
    public String getName()
    {
        return "下载文件";
    }

    public DownloadState getState()
    {
        return _state;
    }

    public String getURL()
    {
        return _url;
    }

    public String getFilePath()
    {
        return _filePath;
    }

    @Override
    public void cancel()
    {
        // The no-argument cancel calls cancel(true). The copy loop checks isCancelled() before
        // each new read, so copying stops at the next chunk.
        this.cancel(true);
    }

    /**
     * Pause and resume do nothing for this task.
     */
    @Override
    public void pause()
    {
    }

    @Override
    public void resume()
    {
    }

    @Override
    protected Void doInBackground(TaskContext... p_params)
    {
        _state = DownloadState.DOWLOADING;
        this.onStatusChanged(this, new StatusChangedEventArgs("正在" + this.getName() + "…"));
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, TIMEOUT);
        httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, TIMEOUT);
        try {
            HttpResponse response = httpClient.execute(new HttpGet(_url));
            HttpEntity entity = response.getEntity();
            // Any status of 300 or above, or a response with no body, counts as a failure. For
            // example, a 404 reply fails with "服务器返回 404".
            if (response.getStatusLine().getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES || entity == null) {
                throw new Exception("服务器返回 " + response.getStatusLine().getStatusCode());
            }
            // The length is -1 when the server sends none, and then no progress events are raised.
            long contentLength = entity.getContentLength();
            InputStream input = entity.getContent();
            OutputStream output = new FileOutputStream(FileUtil.createFile(_filePath));
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long completedSize = 0;
                // The loop ends at end of stream or once the task is cancelled.
                for (int count; (count = input.read(buffer)) != -1 && !isCancelled();) {
                    output.write(buffer, 0, count);
                    completedSize += count;
                    if (contentLength > 0) {
                        // The count is multiplied before it is divided, in long arithmetic. For
                        // example, 512 of 2048 bytes gives 51200 / 2048 = 25.
                        this.onProgressChanged(this, new ProgressChangedEventArgs((int) (completedSize * 100 / contentLength)));
                    }
                }
            } finally {
                output.close();
                input.close();
            }
        } catch (Exception ex) {
            // Every error, from the network or from file I/O, sets FAILED and raises onFailed. The
            // method then returns before the final state line runs.
            _state = DownloadState.FAILED;
            this.onFailed(this, new FailedEventArgs(getName() + "失败, " + ex.getMessage()));
            return null;
        } finally {
            // The connection manager is shut down on success and on failure alike.
            httpClient.getConnectionManager().shutdown();
        }
        // A cancelled download ends as FAILED, but no onFailed event is raised for it.
        _state = isCancelled() ? DownloadState.FAILED : DownloadState.DOWLOADED;
        return null;
    }
}
