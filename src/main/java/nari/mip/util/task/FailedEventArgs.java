/*
 * Event data for a task failure, carrying the message given at construction.
 */
package nari.mip.util.task;

import nari.mip.core.event.EventArgs;

public class FailedEventArgs extends EventArgs {

	public FailedEventArgs(String p_message) {
		_message = p_message;
	}

	private String _message = null;
	public String getMessage() {
		return _message;
	}

}
