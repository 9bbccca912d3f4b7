/*
 * Routes an Invocation to the registered handler whose Uri equals the invocation's target, and
 * returns that handler's response. The bus is a container service, so callers reach it through
 * getInstance. Handlers stay registered until stop.
 */
package nari.mip.util.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nari.mip.util.service.IService;
import nari.mip.util.service.ServiceManager;

/**
 * 服务总线：将调用交给地址（Uri）与调用目标相同的处理者。
 */
public final class Bus extends IService {
	/**
	 * A copy-on-write list lets invokeService iterate without a lock while register adds handlers.
	 */
	private final List<InvocationHandler> handlers = new CopyOnWriteArrayList<InvocationHandler>();

	public static Bus getInstance() {
		// This returns null if the active container holds no Bus.
		return (Bus) ServiceManager.getActiveInstance().lookup(Bus.class);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		// Stopping the bus drops every handler, so each one must register again after a restart.
		handlers.clear();
	}

	public synchronized void register(InvocationHandler handler) {
		handlers.add(handler);
	}

	/**
	 * The handlers are checked in registration order, so the first handler whose Uri matches wins
	 * over any later duplicate.
	 */
	public InvocationResponse invokeService(Invocation invocation) {
		for (InvocationHandler handler : handlers) {
			if (handler.getUri().equals(invocation.getTarget())) {
				return handler.handleInvocation(invocation);
			}
		}
		// An unknown target fails at once, with the target in the message, and no response is
		// returned.
		throw new IllegalArgumentException("未找到服务: " + invocation.getTarget());
	}
}
