/*
 * Base for background jobs built on Android's AsyncTask with TaskContext parameters, reporting
 * completion, status, progress and failure to listeners on the main thread. The protected
 * onCompleted, onStatusChanged, onProgressChanged and onFailed methods may be called from any
 * thread: each posts a message to a Handler bound to the main Looper, which then calls the
 * matching listeners. Once a task has completed or failed, later events of every kind are ignored,
 * so listeners see at most one of those two final events. Subclasses supply the name, cancel,
 * pause and resume.
 */
package nari.mip.util.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

import nari.mip.core.event.EventArgs;
import nari.mip.core.util.GuidUtil;

public abstract class Task extends AsyncTask<TaskContext, Integer, Void> {

	public Task() {}


	public static final int MESSAGE_COMPLETED = 1;
	public static final int MESSAGE_STATUS_CHANGED = 2;
	public static final int MESSAGE_PROGRESS_CHANGED = 3;
	public static final int MESSAGE_FAILED = 4;


	protected String _id = null;
	public String getID() {
		// A GUID is made on the first request and then kept, so the TaskCollection key stays
		// stable unless setID replaces it.
		if(_id == null){
			_id = GuidUtil.newGuid();
		}
		return _id;
	}
	public void setID(String p_ID) {
		_id = p_ID;
	}

	public abstract String getName();


	public abstract void cancel();
	public abstract void pause();
	public abstract void resume();
	/**
	 * Set by the first completion or failure; all four event methods check it before posting.
	 */
	private boolean _isFailedOrCompleted = false;

	/**
	 * AsyncTask calls this on the main thread after the background work returns; it raises
	 * completion unless the task has already failed.
	 */
	@Override
	protected void onPostExecute(Void result) {
		// 任务完成
		this.onCompleted(this,EventArgs.Empty);
	}

	public interface OnCompletedListener {
		public void onCompleted(Object sender, EventArgs e);
	}
	private ArrayList<OnCompletedListener> _onCompletedListeners = new ArrayList<OnCompletedListener>();
	protected void onCompleted(Object sender, EventArgs e) {
		if(!_isFailedOrCompleted) {
			_isFailedOrCompleted = true;
			// The event args travel as the message object and are cast back in the Handler
			// according to the message type.
			_handler.obtainMessage(Task.MESSAGE_COMPLETED, e).sendToTarget();
		}
	}
	public void addCompletedListener(OnCompletedListener p_listener) {
		_onCompletedListeners.add(p_listener);
	}
	public void removeCompletedListener(OnCompletedListener p_listener) {
		// Only the last registration is removed when a listener was added more than once; matching
		// uses the listener's equals.
		int index = _onCompletedListeners.lastIndexOf(p_listener);
		if(index != -1) {
			_onCompletedListeners.remove(index); 
		}
	}

	public interface OnStatusChangedListener {
		void onStatusChanged(Object sender, StatusChangedEventArgs e);
	}
	private ArrayList<OnStatusChangedListener> _onStatusChangedListeners = new ArrayList<OnStatusChangedListener>();
	protected void onStatusChanged(Object sender, StatusChangedEventArgs e) {
		if(!_isFailedOrCompleted) {
			// Status events leave the final flag unset, so any number may be sent before
			// completion or failure.
			_handler.obtainMessage(Task.MESSAGE_STATUS_CHANGED, e).sendToTarget();
		}
	}
	public void addStatusChangedListener(OnStatusChangedListener p_listener) {
		_onStatusChangedListeners.add(p_listener);
	}
	public void removeStatusChangedListener(OnStatusChangedListener p_listener) {
		int index = _onStatusChangedListeners.lastIndexOf(p_listener);
		if(index != -1) {
			_onStatusChangedListeners.remove(index); 
		}
	}

	public interface OnProgressChangedListener {
		void onProgressChanged(Object sender, ProgressChangedEventArgs e);
	}
	private ArrayList<OnProgressChangedListener> _onProgressChangedListeners = new ArrayList<OnProgressChangedListener>();
	protected void onProgressChanged(Object sender, ProgressChangedEventArgs e) {
		if(!_isFailedOrCompleted) {
			_handler.obtainMessage(Task.MESSAGE_PROGRESS_CHANGED, e).sendToTarget();
		}
	}
	public void addProgressChangedListener(OnProgressChangedListener p_listener) {
		_onProgressChangedListeners.add(p_listener);
	}
	public void removeProgressChangedListener(OnProgressChangedListener p_listener) {
		int index = _onProgressChangedListeners.lastIndexOf(p_listener);
		if(index != -1) {
			_onProgressChangedListeners.remove(index); 
		}
	}

	public interface OnFailedListener {
		void onFailed(Object sender, FailedEventArgs e);
	}
	private ArrayList<OnFailedListener> _onFailedListeners = new ArrayList<OnFailedListener>();
	protected void onFailed(Object sender, FailedEventArgs e) {
		if(!_isFailedOrCompleted) {
			_isFailedOrCompleted = true;
			_handler.obtainMessage(Task.MESSAGE_FAILED, e).sendToTarget();
		}
	}
	public void addFailedListener(OnFailedListener p_listener) {
		_onFailedListeners.add(p_listener);
	}
	public void removeFailedListener(OnFailedListener p_listener) {
		int index = _onFailedListeners.lastIndexOf(p_listener);
		if(index != -1) {
			_onFailedListeners.remove(index); 
		}
	}

	public String toString(){
		return getName();
	}
	/**
	 * Bound to the main Looper, so listeners always run on the UI thread, and because every event
	 * goes through one message queue they arrive in the order they were raised.
	 */
	protected Handler _handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message p_message) {
			// This method is running on the UI thread.
			// Raise events on the UI thread.
			switch(p_message.what) {
			case Task.MESSAGE_COMPLETED :
				// Each loop walks a copy of the listener list, so a listener can add or remove
				// listeners during dispatch without a ConcurrentModificationException.
				for(OnCompletedListener listener : new ArrayList<OnCompletedListener>(_onCompletedListeners)) {
					listener.onCompleted(Task.this, (EventArgs)p_message.obj);
				}
				break;
			case Task.MESSAGE_STATUS_CHANGED :
				for(OnStatusChangedListener listener : new ArrayList<OnStatusChangedListener>(_onStatusChangedListeners)) {
					listener.onStatusChanged(Task.this, (StatusChangedEventArgs)p_message.obj);
				}
				break;
			case Task.MESSAGE_PROGRESS_CHANGED :
				for(OnProgressChangedListener listener : new ArrayList<OnProgressChangedListener>(_onProgressChangedListeners)) {
					listener.onProgressChanged(Task.this, (ProgressChangedEventArgs)p_message.obj);
				}
				break;
			case Task.MESSAGE_FAILED :
				for(OnFailedListener listener : new ArrayList<OnFailedListener>(_onFailedListeners)) {
					listener.onFailed(Task.this, (FailedEventArgs)p_message.obj);
				}
				break;
			}
		}
	};
}
