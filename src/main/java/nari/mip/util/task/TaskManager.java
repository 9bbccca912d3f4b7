package nari.mip.util.task;

import java.util.ArrayList;

import nari.mip.core.event.EventArgs;

/**
 * 提供对一系列异步任务执行的管理。
 */
public final class TaskManager{
	//region 构造函数
	public TaskManager(Task... p_tasks){
		this(new TaskList(p_tasks));
	}
	
	public TaskManager(TaskList p_taskList){
		// Each manager built without a context gets its own new TaskContext, and every task in the
		// list is executed with that same instance.
		this(new TaskContext(),p_taskList);
	}
	
	public TaskManager(TaskContext p_context, Task... p_tasks){
		this(p_context, new TaskList(p_tasks));
	}
	
	public TaskManager(TaskContext p_context, TaskList p_taskList){
		//初始化。
		_context = p_context;
		_taskList = p_taskList;
		
		//附加事件监听器。
		for(Task task : _taskList){
			// Field initializers run before this body, so the three listener fields are already
			// set here. Each task reports to this manager, which raises the event again with
			// itself as sender.
			task.addCompletedListener(_completedListener);
			task.addStatusChangedListener(_statusChangedListener);
			task.addFailedListener(_failedListener);
		}
	}
	//endregion
	
	//region 公共属性
	
	//region public Task getCurrentTask()
	private Task _currentTask = null;
	
	/**
	 * 获取当前正在执行的 {@link Task Task}。
	 * 
	 * @return 获取当前正在执行的 {@link Task Task}。
	 */
	public Task getCurrentTask(){
		return _currentTask;
	}
	//endregion
	
	//endregion
	
	//region 私有属性
	
	//region private TaskList _taskList
	private TaskList _taskList = null;
	//endregion
	
	//region private TaskContext _context
	/**
	 * 获取当前任务的上下文环境。
	 */
	private TaskContext _context = null;
	//endregion
	//endregion
	
	//region 私有事件
	//region private OnCompletedListener _completedListener
	private Task.OnCompletedListener _completedListener = new Task.OnCompletedListener() {
		@Override
		public void onCompleted(Object sender, EventArgs e) {
			//执行下一个任务；全部执行完毕时触发完成事件。
			int nextIndex = _taskList.indexOf(sender) + 1;
			// Only a completion event advances the chain. A failure is just forwarded, so the
			// tasks after a failed one never run.
			if(nextIndex < _taskList.size()){
				// _currentTask is set before execute so that cancel, pause and resume issued
				// during the call reach the new task.
				_currentTask = _taskList.get(nextIndex);
				_taskList.get(nextIndex).execute(_context);
			}
			else{
				// Raised once, after the last task completes. _currentTask keeps pointing at that
				// last task afterwards.
				TaskManager.this.onCompleted(TaskManager.this,EventArgs.Empty);
			}
		}
	};
	//endregion
	
	//region private OnStatusChangedListener _statusChangedListener
	private Task.OnStatusChangedListener _statusChangedListener = new Task.OnStatusChangedListener() {
		@Override
		public void onStatusChanged(Object sender, StatusChangedEventArgs e) {
			//触发状态改变的事件。
			TaskManager.this.onStatusChanged(TaskManager.this, e);
		}
	};
	//endregion
	
	//region private OnFailedListener _failedListener
	private Task.OnFailedListener _failedListener = new Task.OnFailedListener() {
		// Failure does not start the next task. The manager's own failed event is the only signal
		// that the chain stopped.
		@Override
		public void onFailed(Object sender, FailedEventArgs e) {
			//触发异常抛出的事件。
			TaskManager.this.onFailed(TaskManager.this, e);
		}
	};
	//endregion
	//endregion
	
	//region 公共方法
	
	//region public void execute()
	/**
	 * 执行任务。
	 */
	public void execute(){
		// An empty list starts nothing and never raises the completed event. Calling this again
		// restarts from the first task.
		if(_taskList.size() > 0){
			_currentTask = _taskList.get(0);
			_taskList.get(0).execute(_context);
		}
	}
	//endregion
	
	//region public void cancel()
	/**
	 * 取消当前正在执行的任务。
	 */
	public void cancel(){
		// Before execute there is no current task and this does nothing. After completion it still
		// targets the last task.
		if(_currentTask != null){
			_currentTask.cancel(true);
		}
	}
	//endregion
	
	//region public void pause()
	/**
	 * 暂停当前正在执行的任务。
	 */
	public void pause(){
		if(_currentTask != null){
			_currentTask.pause();
		}
	}
	//endregion
	
	//region public void resume()
	/**
	 * 恢复当前任务（如果已暂停）。
	 */
	public void resume(){
		if(_currentTask != null){
			_currentTask.resume();
		}
	}
	//endregion
	
	//endregion
	
	//region 公共事件
	//region OnCompleted
	private ArrayList<Task.OnCompletedListener> _onCompletedListeners = new ArrayList<Task.OnCompletedListener>();
	
	/**
	 * 触发 {@link OnCompletedListener OnCompletedListener} 事件（{@link Task Task} 任务执行完毕时发生）。
	 * 
	 * @param sender 事件源
	 * @param e 事件所携带的参数
	 */
	protected void onCompleted(Object sender, EventArgs e){
		// The lists are iterated directly, so a listener must not add or remove listeners from
		// inside its callback, or the ArrayList iterator throws ConcurrentModificationException.
		for(Task.OnCompletedListener listener : _onCompletedListeners){
			listener.onCompleted(sender, e);
		}
	}
	
	/**
	 * 添加 {@link OnCompletedListener OnCompletedListener} 事件监听者（{@link Task Task} 任务执行完毕时发生）。
	 * 
	 * @param p_listener 事件监听器接口
	 */
	public void addCompletedListener(Task.OnCompletedListener p_listener){
		_onCompletedListeners.add(p_listener);
	}
	
	/**
	 * 移除 {@link OnCompletedListener OnCompletedListener} 事件监听者（{@link Task Task} 任务执行完毕时发生）。
	 * 
	 * @param p_listener 事件监听器接口
	 */
	public void removeCompletedListener(Task.OnCompletedListener p_listener){
		// The same listener may be added more than once. lastIndexOf removes only its most recent
		// registration.
		int index = _onCompletedListeners.lastIndexOf(p_listener);
		if(index != -1){
			_onCompletedListeners.remove(index);
		}
	}
	//endregion
	
	//region OnStatusChanged
	private ArrayList<Task.OnStatusChangedListener> _onStatusChangedListeners = new ArrayList<Task.OnStatusChangedListener>();
	
	/**
	 * 触发 {@link OnStatusChangedListener OnStatusChangedListener} 事件（{@link Task Task} 任务的执行状态发生改变时发生）。
	 * 
	 * @param sender 事件源
	 * @param e 事件所携带的参数
	 */
	protected void onStatusChanged(Object sender, StatusChangedEventArgs e){
		for(Task.OnStatusChangedListener listener : _onStatusChangedListeners){
			listener.onStatusChanged(sender, e);
		}
	}
	
	/**
	 * 添加 {@link OnStatusChangedListener OnStatusChangedListener} 事件监听者（{@link Task Task} 任务的执行状态发生改变时发生）。
	 * 
	 * @param p_listener 事件监听器接口
	 */
	public void addStatusChangedListener(Task.OnStatusChangedListener p_listener){
		_onStatusChangedListeners.add(p_listener);
	}
	
	/**
	 * 移除 {@link OnStatusChangedListener OnStatusChangedListener} 事件监听者（{@link Task Task} 任务的执行状态发生改变时发生）。
	 * 
	 * @param p_listener 事件监听器接口
	 */
	public void removeStatusChangedListener(Task.OnStatusChangedListener p_listener){
		int index = _onStatusChangedListeners.lastIndexOf(p_listener);
		if(index != -1){
			_onStatusChangedListeners.remove(index);
		}
	}
	//endregion
	
	//region OnFailedListener
	private ArrayList<Task.OnFailedListener> _onFailedListeners = new ArrayList<Task.OnFailedListener>();
	
	/**
	 * 触发 {@link OnFailedListener OnFailedListener} 事件（{@link Task Task} 任务执行时抛出异常时发生）。
	 * 
	 * @param sender 事件源
	 * @param e 事件所携带的参数
	 */
	protected void onFailed(Object sender, FailedEventArgs e){
		for(Task.OnFailedListener listener : _onFailedListeners){
			listener.onFailed(sender, e);
		}
	}
	
	/**
	 * 添加 {@link OnFailedListener OnFailedListener} 事件监听者（{@link Task Task} 任务执行时抛出异常时发生）。
	 * 
	 * @param p_listener 事件监听器接口
	 */
	public void addFailedListener(Task.OnFailedListener p_listener){
		_onFailedListeners.add(p_listener);
	}
	
	/**
	 * 移除 {@link OnFailedListener OnFailedListener} 事件监听者（{@link Task Task} 任务执行时抛出异常时发生）。
	 * 
	 * @param p_listener 事件监听器接口
	 */
	public void removeFailedListener(Task.OnFailedListener p_listener){
		int index = _onFailedListeners.lastIndexOf(p_listener);
		if(index != -1){
			_onFailedListeners.remove(index);
		}
	}
	//endregion
	//endregion
}
