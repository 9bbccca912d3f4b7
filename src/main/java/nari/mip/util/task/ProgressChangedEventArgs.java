/*
 * Event data for a task progress update: a percentage and an optional message, which is null when
 * the one-argument constructor is used.
 */
package nari.mip.util.task;

import nari.mip.core.event.EventArgs;

public class ProgressChangedEventArgs extends EventArgs {

	public ProgressChangedEventArgs(int p_progressPercentage) {
		this(p_progressPercentage, null);
	}

	public ProgressChangedEventArgs(int p_progressPercentage, String p_message) {
		_progressPercentage = p_progressPercentage;
		_message = p_message;
	}

	/**
	 * Stored exactly as passed; nothing here limits it to 0–100.
	 */
	private int _progressPercentage = 0;
	public int getProgressPercentage() {
		return _progressPercentage;
	}

	private String _message = null;
	public String getMessage() {
		return _message;
	}
	
}
