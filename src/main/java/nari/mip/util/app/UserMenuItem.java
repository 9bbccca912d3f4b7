package nari.mip.util.app;

import nari.mip.core.SimpleObject;
import nari.mip.core.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 用户菜单项类。
 * 
 *
 */
public class UserMenuItem extends SimpleObject
{
	/**
	 * 序列化版本 id。
	 */
	private static final long serialVersionUID = -2301676630767662859L;

	/**
	 * 
	 * 
	 * 说明：
	 * 		默认构造函数。
	 *
	 */
	private UserMenuItem()
	{
		// The collection is created with this item as owner, so items added to it get this item as
		// their parent.
		_items = new UserMenuItemCollection(this);
	}
	
	/**
	 * 
	 * 
	 * Summary：
	 * 		从指定参数创建 UserMenuItem 类的实例。
	 *
	 * @param p_jsonString 以 JSON 表示的用户菜单项。
	 * @throws JSONException JSON 字符串格式不正确，无法创建。
	 */
	private UserMenuItem(String p_jsonString) throws JSONException
	{
		// The constructors are private, so fromJSONString is the only way to create items.
		super(p_jsonString);
		_items = new UserMenuItemCollection(this);
	}
	
	//#region ID

	/**
	 * 获取用户菜单项目的标识。
	 * 
	 * @return 返回用户菜单项目标识。
	 */
	public String getID()
	{
		return optString("id", null);
	}

	//#endregion ID

	//#region Name

	/**
	 * 获取用户菜单项目的名称。
	 * 
	 * @return 返回用户菜单项目名称。
	 */
	public String getName()
	{
		return optString("name", null);
	}
	
	/**
	 * 设置用户菜单项目的名称。
	 * 
	 * @param p_name 要设置的用户菜单项目的名称。
	 */
	public void setName(String p_name)
	{
		set("name", p_name);
	}

	//#endregion Name
	
	//#region Url
	
	/**
	 * 获取当前用户菜单项目的 url。
	 * 
	 * @return 返回当前用户菜单项目的 url。
	 */
	public String getUrl()
	{
		return optString("url", null);
	}
	
	/**
	 * 设置当前用户菜单项目的 url。
	 * 
	 * @param p_url 要设置的用户菜单项目的 url。
	 */
	public void setUrl(String p_url)
	{
		set("url", p_url);
	}
	
	//#endregion Url
	
	/**
	 * 获取指示当前用户菜单项目是否为分组节点的值。
	 * 
	 * @return 如果当前用户菜单项目是分组节点，则返回 <b>true</b>；
	 * 			否则，返回 <b>false</b>。
	 */
	public boolean isGroup()
	{
		// A missing "isGroup" key reads as false, which also means the item's "menu" is never
		// parsed.
		return optBoolean("isGroup");
	}
	
	/**
	 * 获取当前菜单项是否为分隔符。
	 * 
	 * @return 如果当前菜单项为分隔符，则返回 true，否则返回 false。
	 */
	public boolean isSeperator()
	{
		// An item is a separator only when its name is exactly "-".
		return StringUtil.isEqual(getName(), "-");
	}
	
	/**
	 * 父级项。
	 */
	private UserMenuItem _parent = null;
	
	/**
	 * 获取父级项。
	 * 
	 * @return 返回父级项。
	 */
	public UserMenuItem getParent()
	{
		return _parent;
	}
	
	/**
	 * 设置父级项。
	 * 此方法仅供系统内部使用，应用程序不要调用此方法。
	 * 
	 * @param p_parent 要设置的父级项。
	 */
	protected void setParent(UserMenuItem p_parent)
	{
		_parent = p_parent;
	}
	
	//#region Items
	
	/**
	 * 子级项集合。
	 */
	private UserMenuItemCollection _items = null;
	
	/**
	 * 获取子级项集合。
	 * 
	 * @return 返回子级项集合。
	 */
	public UserMenuItemCollection getItems()
	{
		return _items;
	}
	
	//#endregion Items
	
	//#region FromJSONString
	
	/**
	 * 从 JSON 字符串创建一个 UserMenuItem 实例。
	 * 
	 * @param p_jsonString 以 JSON 表示的用户菜单项。
	 * @return 返回新创建的 UserMenuItem 实例。
	 */
	public static UserMenuItem fromJSONString(String p_jsonString)
	{
		try
		{
			UserMenuItem result = new UserMenuItem(p_jsonString);
			// An item without "name" yields null, and its parent silently skips it.
			if (result.getName() == null)
				return null;
			
			// 是分组节点，需要继续遍历子级节点。
			if (result.isGroup())
			{
				JSONArray menus = result.optJSONArray("menu");
				if (menus != null)
				{
					String jsonString = null;
					UserMenuItem item = null;

					for (int i = 0, length = menus.length(); i < length; i++)
					{
						// optString turns a JSONObject element into its JSON text, which the
						// recursive call then parses again. Nesting depth sets recursion depth.
						jsonString = menus.optString(i, null);
						if (jsonString != null)
						{
							item = UserMenuItem.fromJSONString(jsonString);
							if (item != null)
								result.getItems().add(item);
						}
					}
				}
			}

			return result;
		}
		catch (Exception ex)
		{
			// Any parse failure yields null instead of throwing, so one bad child only drops that
			// child.
			return null;
		}
	}
	
	//#end-region FromJSONString
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see nari.mip.core.SimpleObject#toString()
	 */
	@Override
	public String toString()
	{
		return getName();
	}
}
