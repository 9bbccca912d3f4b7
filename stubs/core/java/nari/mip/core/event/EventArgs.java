// Stand-in for the MIP core SDK (nari.mip.core), which can't be had: the base of event arguments.
package nari.mip.core.event;

public class EventArgs {
	public static final EventArgs Empty = new EventArgs();
}
