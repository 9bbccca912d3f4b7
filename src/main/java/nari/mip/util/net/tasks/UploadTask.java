/*
 * Uploads local files, plus optional text fields, to a URL as one multipart/form-data POST over
 * HttpURLConnection. doInBackground writes each usable field and existing file as a part,
 * separated by a GUID boundary, and closes the body. It then reads the status code, and any reply
 * other than 200 reports the server's error text through onFailed. Both lists hold name/value
 * pairs; for files, the name is the form field and the value is a local path. cancel, pause and
 * resume do nothing, so an upload runs until it completes or fails.
 */
package nari.mip.util.net.tasks;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.GuidUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.net.UploadException;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

import org.apache.http.NameValuePair;

/**
 * <p>
 * 类型：UploadTask
 * </p>
 * <p>
 * 功能：上传文件数据
 * </p>
 */

public class UploadTask extends Task
{    
	/**
	 * Two-minute limit applied to both connecting and reading the response.
	 */
	private static final int TIMEOUT = 2 * 60 * 1000;

    public UploadTask(String p_url, List<NameValuePair> p_files)
    {
        this(p_url, p_files, null);
    }

    /**
     * p_params may be null. A null p_files is accepted here, but doInBackground then fails with
     * "no upload file specified".
     */
    public UploadTask(String p_url, List<NameValuePair> p_files, List<NameValuePair> p_params)
    {
        try {
            _url = new URL(p_url);
        } catch (MalformedURLException e) {
            throw new UploadException("无效的上传地址。");
        }
        _files = p_files;
        _params = p_params;
    }

    private URL _url = null;

    private List<NameValuePair> _files = null;

    private List<NameValuePair> _params = null;

    @Override
    public String getName()
    {
        return "上传文件";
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
    protected Void doInBackground(TaskContext... p_params)
    {
        if (_files != null) {
            String PREFIX = "--";
            String LINE_END = "\r\n";
            // A new GUID is the part boundary. Each part starts with "--" plus the boundary, and
            // the body ends with the boundary followed by "--".
            String BOUNDARY = GuidUtil.newGuid();

            HttpURLConnection connection = null;
            DataOutputStream dos = null;
            try {
                connection = (HttpURLConnection) _url.openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Charsert", "UTF-8");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                connection.setRequestProperty("Token", Platform.getCurrent().getMembership().getToken());
                connection.setRequestProperty("UserName",
                        Platform.getCurrent().getMembership().getCurrentUser().getUserName());
                // Opening the output stream connects, so every setRequestProperty call has to come
                // before this line.
                dos = new DataOutputStream(connection.getOutputStream());
                if (_params != null) {
                    String paramName = null;
                    String paramValue = null;
                    for (NameValuePair pair : _params) {
                        paramName = pair.getName();
                        paramValue = pair.getValue();
                        // Fields with a null or empty name or value are skipped. writeBytes keeps
                        // only the low byte of each char, and URL-encoding the value first keeps
                        // non-ASCII text intact; for example, "a b" is sent as "a+b".
                        if (StringUtil.notNullOrEmpty(paramName) && StringUtil.notNullOrEmpty(paramValue)) {
                            dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
                            dos.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\";" + LINE_END);
                            dos.writeBytes(LINE_END);
                            dos.writeBytes(URLEncoder.encode(paramValue, "UTF-8"));
                            dos.writeBytes(LINE_END);
                        }
                    }
                }

                String fileName = null;
                String filePath = null;
                for (NameValuePair file : _files) {
                    fileName = file.getName();
                    filePath = file.getValue();
                    // Entries with an empty name or a path that does not exist are skipped with no
                    // error. The filename attribute carries the URL-encoded full path.
                    if (StringUtil.notNullOrEmpty(fileName) && FileUtil.exists(filePath)) {
                        dos.writeBytes(PREFIX + BOUNDARY + LINE_END);
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\""
                                + URLEncoder.encode(filePath, "UTF-8") + "\";" + LINE_END);
                        dos.writeBytes(LINE_END);
                        int count = -1;
                        byte[] buffer = new byte[1024];
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(filePath);
                            // Copies the file in 1 KB chunks. The inner finally closes the file
                            // even if the copy throws, and the rethrow passes the error to the
                            // outer handler.
                            while ((count = fis.read(buffer, 0, 1024)) != -1) {
                                dos.write(buffer, 0, count);
                            }
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            if (fis != null) fis.close();
                        }
                        dos.writeBytes(LINE_END);
                    }
                }
                dos.writeBytes(PREFIX + BOUNDARY + PREFIX + LINE_END);
                dos.writeBytes(LINE_END);
            } catch (Exception e) {
                // A failure while writing the body disconnects and returns before any response is
                // read.
                if (connection != null) connection.disconnect();
                this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。请参考: " + e.getMessage()));
                return null;
            } finally {
                // Flush and close errors are ignored; closing the body completes the request
                // before getResponseCode reads the reply.
                if (dos != null) {
                    try {
                        dos.flush();
                        dos.close();
                    } catch (Exception e) {
                    }
                }
            }

            InputStreamReader reader = null;
            try {
                // getResponseCode waits for the server's reply. On any code other than 200, the
                // error stream is read as UTF-8 in 1 KB chunks and appended to the failure
                // message.
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                	// 错误处理
                	int count = -1;
                    char[] buffer = new char[1024];
                    StringBuilder result = new StringBuilder();
                    reader = new InputStreamReader(connection.getErrorStream(), "UTF-8");
                    while ((count = reader.read(buffer, 0, 1024)) != -1) {
                        result.append(buffer, 0, count);
                    }
                    this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。" +result));
                }
            } catch (Exception e) {
                this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。请参考: " + e.getMessage()));
            } finally {
                if (reader != null) {
                    try {
						reader.close();
					} catch (IOException e) {
					}
                }
                // The connection is disconnected after the response is checked; on a 200 reply
                // this method raises no event of its own.
                connection.disconnect();
            }
        } else {
            // Reached only when the file list is null; an empty list still sends a body containing
            // only the closing boundary.
            this.onFailed(this, new FailedEventArgs(getName() + "时发生错误。未指定上传文件"));
        }
        return null;
    }
}
