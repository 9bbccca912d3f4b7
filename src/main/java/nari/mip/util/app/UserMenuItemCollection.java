/*
 * Holds a menu item's child items, keyed by item ID. add(index, item) sets the child's parent to
 * the owning item and records it in one static ID map shared by every collection. A successful
 * remove undoes both steps.
 */
package nari.mip.util.app;

import java.util.HashMap;

import nari.mip.core.KeyedCollection;

/**
 * 表示一个用户菜单项目集合。
 * 
 *
 */
public class UserMenuItemCollection extends KeyedCollection<String, UserMenuItem>
{
	/**
	 * 序列化版本 id。
	 */
	private static final long serialVersionUID = 9003008178843824127L;
	
	/**
	 * 创建一个用户菜单项目集合实例。
	 * 
	 * @param p_owner 集合是属于哪个项目的。
	 */
	public UserMenuItemCollection(UserMenuItem p_owner)
	{
		_owner = p_owner;
	}
	
	/**
	 * 集合项的所有者。
	 */
	private UserMenuItem _owner = null;
	
	/**
	 * 所有项目的列表。
	 */
	private static HashMap<String, UserMenuItem> _all = new HashMap<String, UserMenuItem>();
	
	/**
	 * 获取所有项目的列表。
	 * 
	 * @return 返回所有项目的列表。
	 */
	protected static HashMap<String, UserMenuItem> getAllItems()
	{
		return _all;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getKeyForItem(UserMenuItem p_item)
	{
		return p_item.getID();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(int p_index, UserMenuItem p_item)
	{
		super.add(p_index, p_item);
		p_item.setParent(_owner);
		
		// The shared map is keyed only by ID, so an item with an ID already present replaces the
		// earlier entry.
		_all.put(p_item.getID(), p_item);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(UserMenuItem p_item)
	{
		boolean result = super.remove(p_item);
		// Parent and shared map change only when the base collection actually removed the item.
		if (result)
		{
			p_item.setParent(null);
			_all.remove(p_item.getID());
		}
		
		return result;
	}
}
