/*
 * Named, ordered list of tasks that can be built from varargs and grown by merging more tasks or
 * another list; merging appends in the given order and keeps duplicates.
 */
package nari.mip.util.task;

import java.util.ArrayList;
import java.util.Arrays;

public class TaskList extends ArrayList<Task> {

	private static final long serialVersionUID = -5702845485371941325L;

	public TaskList() {
		super();
	}

	/**
	 * The name stays null when a list is built this way.
	 */
	public TaskList(Task... p_tasks) {
		this(null, p_tasks); 
	}

	public TaskList(String p_name, Task... p_tasks) {
		super();
		
		_name = p_name;
		
		this.merge(p_tasks);
	}

	private String _name = null;
	public String getName() {
		return _name;
	}
	public void setName(String p_name) {
		_name = p_name;
	}

	public void merge(Task... p_tasks) {
		this.addAll(Arrays.asList(p_tasks));
	}

	public void merge(TaskList p_taskList) {
		this.addAll(p_taskList);
	}
}
