/*
 * Holds DownloadWithoutTokenTask items keyed by their getID value. add(int, item) and a successful
 * remove also keep a static map in step. That map is shared by every instance of this class and is
 * separate from the map in DownloadTaskCollection, so getAllItems covers tasks from all instances
 * of this collection only.
 */
package nari.mip.util.net.tasks;

import java.util.HashMap;

import nari.mip.core.KeyedCollection;

/**
 * <p>
 * 类型：DownloadWithoutTokenTaskCollection
 * </p>
 * <p>
 * 功能：下载任务集合
 * </p>
 */

public class DownloadWithoutTokenTaskCollection extends KeyedCollection<String, DownloadWithoutTokenTask>
{
    private static final long serialVersionUID = 9003008178843824127L;

    @Override
    protected String getKeyForItem(DownloadWithoutTokenTask p_item)
    {
        return p_item.getID();
    }
    
    private static HashMap<String, DownloadWithoutTokenTask> _all = new HashMap<String, DownloadWithoutTokenTask>();

    protected static HashMap<String, DownloadWithoutTokenTask> getAllItems()
    {
        return _all;
    }
    
    @Override
    public void add(int p_index, DownloadWithoutTokenTask p_item)
    {
        super.add(p_index, p_item);
        _all.put(p_item.getID(), p_item);
    }
    
    @Override
    public boolean remove(DownloadWithoutTokenTask p_item)
    {
        boolean result = super.remove(p_item);
        // The shared map loses an entry only when removal from this instance's list succeeded.
        if(result) _all.remove(p_item.getID());
        return result;
    }
}
