/*
 * Keyed collection of tasks in which each task's key is its getID value, so taking a key gives a
 * task without an ID a new GUID.
 */
package nari.mip.util.task;

import nari.mip.core.KeyedCollection;

public class TaskCollection extends KeyedCollection<String, Task> {

	private static final long serialVersionUID = -7600679586951504626L;

	public TaskCollection() {
		super();
	}
	
	public TaskCollection(int p_initialCapacity) {
		super(p_initialCapacity);
	}

	@Override
	protected String getKeyForItem(Task p_item) {
		return p_item.getID();
	}

}
