/*
 * Runs one GET on rest/mobile/state, resolved against the console service URL, in the background
 * and records in isValid() whether it succeeded. Cancel, pause and resume are ignored, so the
 * probe always runs to the end. Before returning it sleeps for half of whatever is left of a 6000
 * ms window.
 */
package nari.mip.util.rpc;

import java.net.URI;

import nari.mip.core.rpc.IRestClient;
import nari.mip.core.rpc.RestClient;
import nari.mip.util.task.StatusChangedEventArgs;
import nari.mip.util.task.Task;
import nari.mip.util.task.TaskContext;

public class ValidateRESTServiceTask extends Task {

    public ValidateRESTServiceTask(URI p_consoleServiceUrl) {
        _consoleServiceUrl = p_consoleServiceUrl;
    }

    private URI _consoleServiceUrl = null;

    @Override
    public String getName() {
        return "检查服务器配置";
    }

    @Override
    public void cancel() {
        // 不响应取消操作
    }

    @Override
    public void pause() {
        // 不响应暂停操作
    }

    @Override
    public void resume() {
        // 不响应恢复操作
    }

    private boolean _isValid = false;

    public boolean isValid() {
        return _isValid;
    }

    @Override
    protected Void doInBackground(TaskContext... params) {
        onStatusChanged(this, new StatusChangedEventArgs("正在" + getName() + "…"));

        long start = System.nanoTime();

        try {
            IRestClient restClient = RestClient.createDefault(_consoleServiceUrl.toString());
            restClient.setTimeout(6000);
            // Any exception, including a timeout or a null URL, is swallowed and leaves _isValid
            // false.
            _isValid = restClient.get("rest/mobile/state").isSuccessful();
        } catch (Exception e) {
            // 忽略异常，视为服务不可用
        }

        long end = System.nanoTime();
        // This is the number of milliseconds left in the window: a probe taking 1000 ms gives
        // 5000, so the thread sleeps 2500 ms, while a probe of 6000 ms or more skips the sleep.
        long delta = 6000 - ((end - start) / 1000 / 1000);

        if (delta > 0) {
            try {
                Thread.sleep(delta / 2);
            } catch (Exception exception) {
                // 忽略异常
            }
        }

        return null;
    }
}
