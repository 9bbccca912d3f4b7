/*
 * Contract for a bus endpoint: a URI key plus one handling method.
 */
package nari.mip.util.bus;

public interface InvocationHandler {
	
	String getUri();
	
	InvocationResponse handleInvocation(Invocation invocation);
}
