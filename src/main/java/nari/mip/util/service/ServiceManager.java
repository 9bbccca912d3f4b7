/*
 * Holds the current service container for an Android Context. It registers the given services with
 * their class name as id, starts them, and finds a service by type. A static field holds the
 * active container, and getActiveInstance hands it to the services that look each other up.
 */
package nari.mip.util.service;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

/**
 * 服务容器：为服务分配键值、启动服务，并按类型查找服务。
 */
public final class ServiceManager {
	private static ServiceManager activeInstance;

	private final Context context;
	private final List<IService> services = new ArrayList<IService>();

	private ServiceManager(Context context) {
		this.context = context;
	}

	public static synchronized ServiceManager getInstance(Context context) {
		// A different Context replaces the container, and the new one starts with no services.
		if (activeInstance == null || activeInstance.context != context) {
			activeInstance = new ServiceManager(context);
		}
		return activeInstance;
	}

	/**
	 * This call fails until getInstance has created a container.
	 */
	public static ServiceManager getActiveInstance() {
		if (activeInstance == null) {
			throw new IllegalStateException("ServiceManager 尚未启动!");
		}
		return activeInstance;
	}

	/**
	 * All services get their id and are registered before any of them starts, so a service's start
	 * can already find the others through lookup.
	 */
	public synchronized void start(List<IService> references) {
		for (IService service : references) {
			service.setId(service.getClass().getName());
			services.add(service);
		}
		for (IService service : references) {
			service.start();
		}
	}

	public synchronized IService lookup(Class<?> type) {
		for (IService service : services) {
			// The first registered service of the type or of a subtype is returned, and null when
			// none matches.
			if (type.isInstance(service)) {
				return service;
			}
		}
		return null;
	}
}
