/*
 * Event data for a task status change, carrying the status text given at construction.
 */
package nari.mip.util.task;

import nari.mip.core.event.EventArgs;

public class StatusChangedEventArgs extends EventArgs {
	
	public StatusChangedEventArgs(String p_status) {
		_status = p_status;
	}
	
	private String _status = null;
	public String getStatus() {
		return _status;
	}

}
