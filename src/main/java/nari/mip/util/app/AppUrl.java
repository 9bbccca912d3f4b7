package nari.mip.util.app;

import nari.mip.core.util.StringUtil;

/**
 * App 地址类。
 * 
 *
 */
public class AppUrl
{
	/**
	 * 
	 * 
	 * 说明：
	 * 		构造函数。
	 *
	 * @param p_packageName 以全限定名表示的包名，如 nari.mip.benv.cncert。
	 * @param p_entryActivityFullName 以全限定名表示的入口 Activity 名称，如 nari.mip.benv.cncert.EntryActivity。
	 */
	public AppUrl(String p_packageName, String p_entryActivityFullName)
	{
		_packageName = p_packageName;
		_entryActivityFullName = p_entryActivityFullName;
	}
	
	/**
	 * 包名。
	 */
	private String _packageName = null;
	
	/**
	 * 获取包名。
	 * 
	 * @return 返回以全限定名表示的包名，如 nari.mip.benv.cncert。
	 */
	public String getPackageName()
	{
		return _packageName;
	}
	
	/**
	 * 固定的入口 Activity 名称。
	 */
	private static final String ENTRY_ACTIVITY_NAME = "EntryActivity";
	
	/**
	 * 入口 Activity 的全限定名。
	 */
	private String _entryActivityFullName = null;
	
	/**
	 * 获取入口 Activity 的全限定名。
	 * 
	 * @return 返回以全限定名表示的入口 Activity 名称，如 nari.mip.benv.cncert.EntryActivity。
	 */
	public String getEntryActivityFullName()
	{
		return _entryActivityFullName;
	}
	
	/**
	 * 解析字符串形式的应用地址。
	 * 
	 * @param p_urlString 输入字符串。支持以下几种形式：
	 * 							app://appid
	 * 							app://appid/path
	 * 							app://appid/path1/path2
	 * @return 
	 * 		返回字符串所标识的应用地址实例。
	 */
	public static AppUrl parse(String p_urlString)
	{
		// 参数合法性判断。
		if (StringUtil.isNullOrEmpty(p_urlString))
			throw new IllegalArgumentException("参数“p_urlString”不能为 null 或空字符串。");
		if (!p_urlString.toLowerCase().startsWith("app://"))
			throw new ApplicationRuntimeException("参数“p_urlString”不是一个有效的 AppUrl 地址。必须以“app://”开头。");
		
		// 统一斜杠方向。
		p_urlString = p_urlString.replace('\\', '/');
		// 去掉末尾的斜杠字符。
		while (p_urlString.endsWith("/"))
			p_urlString = p_urlString.substring(0, p_urlString.length() - 1);
		
		String path = null;		// 路径部分
		String packageName = p_urlString.substring(6);
		int firstIndex = packageName.indexOf('/');
		if (firstIndex != -1)
		{
			path = packageName.substring(firstIndex + 1);
			// Collapses runs of two or three slashes so that the dotted entry name has no empty
			// segments.
			path = path.replace("///", "/").replace("//", "/");
			packageName = packageName.substring(0, firstIndex);
		}
		
		String entryActivity = null;
		// Every path segment becomes a package segment, and the entry class is always named
		// EntryActivity.
		if (path != null)
			entryActivity = packageName + "." + path.replace("/", ".") + "." + ENTRY_ACTIVITY_NAME;
		else
			entryActivity = packageName + "." + ENTRY_ACTIVITY_NAME;
		
		return new AppUrl(packageName, entryActivity);
	}
	
	@Override
	public String toString()
	{
		return _entryActivityFullName;
	}
}
