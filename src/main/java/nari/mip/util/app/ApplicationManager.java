package nari.mip.util.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import nari.mip.core.Platform;
import nari.mip.core.util.StringUtil;

/**
 * 应用程序管理类。
 * 
 *
 */
public class ApplicationManager
{
	/**
	 * 
	 * 
	 * Summary：
	 * 		构造函数，请不要直接实例化此类的对象。
	 *
	 */
	private ApplicationManager()
	{
		// Do nothing.
	}
	
	/**
	 * 静态持有者实例，实现延迟加载。
	 *
	 */
	private static class Holder
	{
		/**
		 * The nested holder is initialised by the JVM on the first getCurrent call, which gives
		 * lazy, thread-safe creation without locking.
		 */
		public static final ApplicationManager instance = new ApplicationManager();
	}
	
	/**
	 * 获取当前的应用程序管理实例。
	 * 
	 * @return 返回当前的应用程序管理实例。
	 */
	public static ApplicationManager getCurrent()
	{
		return Holder.instance;
	}
	
	/**
	 * 执行指定的应用程序。
	 * 
	 * @param p_appUrl 字符串形式的 AppUrl，应用程序标识。
	 * @param p_args 应用程序执行参数。
	 */
	public void execute(String p_appUrl, String ... p_args)
	{
		execute(AppUrl.parse(p_appUrl), p_args);
	}
	
	/**
	 * 执行指定的应用程序。
	 * 
	 * @param p_appUrl AppUrl 实例，应用程序标识。
	 * @param p_args 应用程序执行参数。
	 */
	public void execute(AppUrl p_appUrl, String ... p_args)
	{
		// Fails unless the package is installed and declares exactly this entry activity.
		if (!exists(p_appUrl))
			throw new ApplicationRuntimeException("没有在本地查找到应用“" + p_appUrl + "”");
		
		Intent intent = new Intent();
		// NEW_TASK is needed because the activity is started from the application context rather
		// than from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The target activity reads the arguments as a String array under the "args" extra.
		intent.putExtra("args", p_args);
		intent.setComponent(new ComponentName(p_appUrl.getPackageName(), p_appUrl.getEntryActivityFullName()));
		Platform.getCurrent().getAppContext().startActivity(intent);
	}
	
	/**
	 * 判断 AppUrl 所标识的应用是否已经安装在终端上。
	 * 
	 * @param p_appUrl 指定的 AppUrl 实例。
	 * @return 如果 AppUrl 所标识的应用已经安装在终端上，则返回 true，否则返回 false。
	 */
	public boolean exists(AppUrl p_appUrl)
	{
		boolean result = false;
		
		if (StringUtil.notNullOrEmpty(p_appUrl))
		{
			// Any failure, such as a missing package or a package with no activities (where
			// activities is null), leaves the result false.
			try
			{
				// 获取应用信息，只包含 activities 信息。
				PackageInfo packageInfo = Platform.getCurrent().getAppContext().getPackageManager().getPackageInfo(p_appUrl.getPackageName(), PackageManager.GET_ACTIVITIES);
				for (ActivityInfo activityInfo : packageInfo.activities)
				{
					if (StringUtil.isEqual(activityInfo.name, p_appUrl.getEntryActivityFullName()))
					{
						result = true;
						break;
					}
				}
			}
			catch (Exception ex)
			{
				// Do nothing.
			}
		}
		
		return result;
	}
}
