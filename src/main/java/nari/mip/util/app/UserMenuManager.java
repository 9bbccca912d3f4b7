/*
 * Keeps the current user's menu tree as one static root item and finds items by ID. loadFromFile
 * reads menu.json from the user's apps directory and passes the text to loadFromJSONString. That
 * method reads the user's SYS_ID from the local MS_USER table and finds the entry in the apps
 * array whose id matches it. It then clears the shared ID map and parses that entry into the new
 * root. getUserMenu and getChildMenus then read from the root and from the ID map that
 * UserMenuItemCollection keeps.
 */
package nari.mip.util.app;

import nari.mip.core.IPlatformEnvironment;
import nari.mip.core.Platform;
import nari.mip.core.util.FileUtil;
import nari.mip.core.util.PathUtil;
import nari.mip.core.util.StringUtil;
import nari.mip.util.orm.DataAccessManager;
import nari.mip.util.orm.model.DataTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户菜单管理类。
 * 
 *
 */
public class UserMenuManager
{
	/**
	 * 
	 * 
	 * 说明：
	 * 		构造函数，请不要直接实例化此类的对象。
	 *
	 */
	private UserMenuManager()
	{
		// Do nothing.
	}
	
	/**
	 * 静态保持者实例，实现延迟加载。
	 *
	 */
	private static class Holder
	{
		public static final UserMenuManager instance = new UserMenuManager();
	}
	
	/**
	 * 获取当前用户菜单管理实例。
	 * 
	 * @return 返回当前用户菜单管理实例。
	 */
	public static UserMenuManager getCurrent()
	{
		return Holder.instance;
	}
	
	//#region ROOT User Menu
	
	/**
	 * 全局用户菜单项。此用户菜单项不显示在菜单中，是所有菜单项的父级节点。
	 */
	private static UserMenuItem _rootUserMenu = null;
	
	/**
	 * 获取全局用户菜单项。此用户菜单项不显示在菜单中，是所有菜单项的父级节点。
	 * 
	 * @return 当前的全局用户菜单项。
	 */
	public UserMenuItem getRootUserMenu()
	{
		return _rootUserMenu;
	}
	
	/**
	 * 设置当前的全局用户菜单项。
	 * 
	 * @param p_rootUserMenu 要设置的全局用户菜单项。
	 */
	public void setRootUserMenu(UserMenuItem p_rootUserMenu)
	{
		_rootUserMenu = p_rootUserMenu;
	}
	
	//#end-region ROOT User Menu
	
	//#region 根据ID获取UserMenuItem
	
	/**
	 * 根据菜单项目标识从所有的菜单项中返回指定的用户菜单项。
	 * 
	 * @param p_id 要查找的菜单项的标识；"root"（不区分大小写）表示获取根节点，<b>null</b> 或者空字符串返回 null。
	 * @return 返回指定 id 的用户菜单项，如果未找到，则返回 null。
	 */
	public UserMenuItem getUserMenu(String p_id)
	{
		if (StringUtil.notNullOrEmpty(p_id))
		{
			// "root" in any letter case returns the root item itself. Other IDs go to the shared
			// map, which yields null when the ID is absent.
			if (StringUtil.isEqual(p_id, "root", true))
				return _rootUserMenu;
			else
				return UserMenuItemCollection.getAllItems().get(p_id);
		}
		
		return null;
	}
	
	//#endregion 根据ID获取UserMenuItem
	
	/**
	 * 获取指定菜单项目的所有子级项目。
	 * 
	 * @param p_id 要获取子级项目的项目标识。
	 * @return 返回指定菜单项目的所有子级项目。
	 */
	public UserMenuItem[] getChildMenus(String p_id)
	{
		UserMenuItem parent = getUserMenu(p_id);
		
		// An unknown, null or empty ID gives an empty array rather than null.
		return parent == null
				? (new UserMenuItem[0])
				: parent.getItems().toArray(new UserMenuItem[] {});
	}
	
	/**
	 * 获取当前用户菜单文件路径。
	 * 
	 * @return 返回当前用户菜单文件路径。
	 */
	public String getCurrentUserMenuFilePath()
	{
		return PathUtil.combine(
				Platform.getCurrent().getEnvironment().getCurrentUserSpecialDirectory(IPlatformEnvironment.UserDirectoryType.APPS),
				"menu.json");
	}
	
	/**
	 * 加载当前用户的菜单项。
	 */
	public void loadFromFile()
	{
		loadFromJSONString(FileUtil.readAllText(getCurrentUserMenuFilePath()));
	}
	
	/**
	 * 加载指定的 JSON 字符串形式的菜单项。
	 * <p>
	 * 系统中可能会有多个子系统的菜单项，此函数取当前用户所属子系统的菜单项。
	 * </p>
	 * 
	 * @param p_jsonString 要加载的 JSON 字符串形式的菜单。
	 */
	public void loadFromJSONString(String p_jsonString)
	{
		// Null input leaves the current root unchanged.
		if (p_jsonString != null)
		{
			JSONArray apps = null;
			try
			{
				// Malformed JSON, or a missing apps array, is reported as
				// ApplicationRuntimeException.
				apps = new JSONObject(p_jsonString).getJSONArray("apps");
			}
			catch (JSONException e)
			{
				throw new ApplicationRuntimeException("用户菜单格式不正确。");
			}
			
			// 搜索当前系统的菜单信息。
			UserMenuItem item = null;
			int appsLength = apps.length();
			DataAccessManager dam = null;
			String systemID = null;
			try
			{
				dam = DataAccessManager.getDefault();
				DataTable table = dam.executeQuery("SELECT SYS_ID FROM MS_USER WHERE USER_NAME=?", Platform.getCurrent().getMembership().getCurrentUser().getUserName());
				// With no MS_USER row for the user, systemID stays null and nothing is loaded, so
				// the previous root stays in place.
				if(table.getRows().size() != 0){
					systemID = table.getRows().get(0).getValue(0).toString();
				}
				
			}
			catch (Exception e)
			{
				throw new ApplicationRuntimeException("访问本地数据库时发生错误。");
			}
			finally
			{
				// The data access manager is disposed whether or not the query succeeded.
				if (dam != null)
					dam.dispose();
			}
			
			if (StringUtil.notNullOrEmpty(systemID))
			{
				for (int i = 0; i < appsLength; i++)
				{
					JSONObject jsonObject = apps.optJSONObject(i);
					if (jsonObject != null)
					{
						if (StringUtil.isEqual(systemID, jsonObject.optString("id", null)))
						{
							// The map is cleared just before a matching entry is parsed, so IDs
							// from an earlier load do not remain.
							UserMenuItemCollection.getAllItems().clear();
							item = UserMenuItem.fromJSONString(jsonObject.toString());
							if (item != null)
							{
								setRootUserMenu(item);
								// The first matching entry that parses to a named item becomes the
								// root. If a matching entry yields null, the search goes on.
								break;
							}
						}
					}
				}
			}
		}
	}
}
