/*
 * Background task that refreshes the user's menu from the base service and falls back to the
 * locally cached menu file. When the device reports the base service as valid, it sends a GET with
 * the membership token for the user's apps on this device. A successful response is loaded into
 * UserMenuManager and then written to the menu file; any other outcome loads the menu from that
 * file. Progress and errors go out through the Task status and failure callbacks, and the result
 * is always null.
 */
package nari.mip.util.app.tasks;

import nari.mip.core.Platform;
import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestClient;
import nari.mip.core.rpc.RestResult;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.app.UserMenuManager;
import nari.mip.util.task.FailedEventArgs;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SyncUserMenuTask extends Task
{
    public SyncUserMenuTask(String p_userName)
    {
        // Null or empty names are rejected up front with NullPointerException, so doInBackground
        // never runs with an empty user name.
        if (StringUtil.isNullOrEmpty(p_userName))
            throw new NullPointerException("指定的用户名不能为 null 或空字符串。");
        _userName = p_userName;
    }

    private String _userName = null;

    @Override
    public String getName() { return "同步用户菜单"; }

    @Override
    protected Void doInBackground(TaskContext... p_params)
    {
        onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

        try
        {
            if (Platform.getCurrent().getDevice().getServiceStatus().isBaseServiceValid())
            {
                IRestClient restClient = RestClient.createDefault(Platform.getCurrent().getDevice().getServiceStatus().getBaseServiceUrl().toString());
                // Every request from this client carries the membership token in a "Token" header.
                restClient.addHeader("Token", Platform.getCurrent().getMembership().getToken());
                // The userName and deviceID pairs match the placeholders in the path template;
                // sysID carries the system ID alongside them.
                RestResult result = restClient.get("user/{userName}/device/{deviceID}/apps",
                        new NameValuePair[] {
                            new BasicNameValuePair("userName", _userName),
                            new BasicNameValuePair("deviceID", Platform.getCurrent().getDevice().getDeviceID()),
                            new BasicNameValuePair("sysID", Platform.getCurrent().getMembership().getSystemID())
                        });
                if (result.isSuccessful())
                {
                    // The menu is parsed before the file is written, so a response that fails to
                    // load throws into the catch and leaves the cached file untouched.
                    UserMenuManager.getCurrent().loadFromJSONString(result.getText());
                    FileUtil.writeAllText(UserMenuManager.getCurrent().getCurrentUserMenuFilePath(), result.getText());
                }
                else
                {
                    // An unsuccessful response still yields a menu, taken from the last cached
                    // copy.
                    UserMenuManager.getCurrent().loadFromFile();
                }
            }
            else
            {
                UserMenuManager.getCurrent().loadFromFile();
            }
        }
        catch (Exception e)
        {
            // Any exception, including a failure while reading the fallback file, becomes a
            // failure event instead of propagating; the method still returns null.
            onFailed(this, new FailedEventArgs(getName() + "时发生错误，" + e.getMessage()));
        }

        return null;
    }

    @Override
    public void cancel() { }

    @Override
    public void pause() { }

    @Override
    public void resume() { }
}
