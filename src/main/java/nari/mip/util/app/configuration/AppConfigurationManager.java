/*
 * Builds per-application setting keys for the base service address and writes the IP, port and SSL
 * flag into the current application's default settings. Each key is the current app ID plus a
 * fixed suffix, e.g. app ID "demo" gives "demo.baseServicePort". Each key is cached in a static
 * field on first use, so it keeps the app ID that was current at that moment. Each setter looks up
 * the writable default settings for the current app ID, stores a string under its key and calls
 * acceptChanges; when no settings object is found, the call does nothing.
 */
package nari.mip.util.app.configuration;

import nari.mip.core.Platform;
import nari.mip.core.configuration.base.DefaultSettingsManager;
import nari.mip.core.configuration.base.WritableDefaultSettings;
import nari.mip.core.util.StringUtil;
import nari.mip.util.exception.BaseException;

public class AppConfigurationManager
{
    private static String _appBaseServiceUrlKey;

    public String getAppBaseServiceUrlKey()
    {
        if (_appBaseServiceUrlKey == null)
        {
            _appBaseServiceUrlKey = Platform.getCurrent().getEnvironment().getCurrentAppID() + ".baseServiceUrl";
        }
        return _appBaseServiceUrlKey;
    }

    private static String _appBaseServiceIPKey;

    public static String getAppBaseServiceIPKey()
    {
        if (_appBaseServiceIPKey == null)
        {
            _appBaseServiceIPKey = Platform.getCurrent().getEnvironment().getCurrentAppID() + ".baseServiceIP";
        }
        return _appBaseServiceIPKey;
    }

    private static String _appBaseServiceSSLKey;

    public static String getAppBaseServiceSSLKey()
    {
        if (_appBaseServiceSSLKey == null)
        {
            _appBaseServiceSSLKey = Platform.getCurrent().getEnvironment().getCurrentAppID() + ".baseServiceSSL";
        }
        return _appBaseServiceSSLKey;
    }

    private static String _appBaseServicePortKey;

    public static String getAppBaseServicePortKey()
    {
        if (_appBaseServicePortKey == null)
        {
            _appBaseServicePortKey = Platform.getCurrent().getEnvironment().getCurrentAppID() + ".baseServicePort";
        }
        return _appBaseServicePortKey;
    }

    /**
     * 设置基础服务应用级别的 Port。
     * @param p_port 指定的 port。
     */
    public static void setAppBaseServicePort(String p_port)
    {
        // A null or empty port is rejected before any setting is looked up, so nothing is written.
        if (StringUtil.isNullOrEmpty(p_port)) throw new BaseException("port 不能为空。");
        WritableDefaultSettings wds = DefaultSettingsManager.getCurrent().getDefaultAppSettings(
                Platform.getCurrent().getEnvironment().getCurrentAppID());
        // When there is no settings object for the current app, the value is dropped without any
        // error.
        if (wds != null)
        {
            wds.setValue(getAppBaseServicePortKey(), p_port);
            // acceptChanges follows each setValue directly, so each setter commits its own single
            // value rather than leaving it for a later call.
            wds.acceptChanges();
        }
    }

    /**
     * 设置是否为安全链接
     * @param p_isSSL true:表示https, false:表示http
     */
    public static void setAppBaseServiceSSL(boolean p_isSSL)
    {
        WritableDefaultSettings wds = DefaultSettingsManager.getCurrent().getDefaultAppSettings(
                Platform.getCurrent().getEnvironment().getCurrentAppID());
        if (wds != null)
        {
            // The flag is stored as the text "true" or "false", as produced by String.valueOf.
            wds.setValue(getAppBaseServiceSSLKey(), String.valueOf(p_isSSL));
            wds.acceptChanges();
        }
    }

    /**
     * 设置基础服务应用级别的 IP。
     * @param p_host 指定的 ip 地址。
     */
    public static void setAppBaseServiceIP(String p_host)
    {
        if (StringUtil.isNullOrEmpty(p_host)) throw new BaseException("host 不能为空。");
        WritableDefaultSettings wds = DefaultSettingsManager.getCurrent().getDefaultAppSettings(
                Platform.getCurrent().getEnvironment().getCurrentAppID());
        if (wds != null)
        {
            wds.setValue(getAppBaseServiceIPKey(), p_host);
            wds.acceptChanges();
        }
    }
    /**
     * 设置基础服务应用级别的 IP 和 Port。
     * @param p_host 指定的 ip 地址。
     * @param p_port 指定的 port。
     */
    public static void setAppBaseService(String p_host,String p_port){
        // The IP is written before the port is checked, so an empty port throws only after the IP
        // has already been stored and committed.
        setAppBaseServiceIP(p_host);
        setAppBaseServicePort(p_port);
    }
}
