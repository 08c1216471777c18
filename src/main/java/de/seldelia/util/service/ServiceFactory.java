/*
 * Process-wide registry that creates one MBean object per name. It finds the implementation class
 * by dropping the trailing "MBean" from the interface name. It then registers the object as
 * de.seldelia:service=name.
 */
package de.seldelia.util.service;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.ObjectName;

public class ServiceFactory {

	private static final ServiceFactory instance = new ServiceFactory();

	private final Map<String, Object> services = new HashMap<String, Object>();

	public static ServiceFactory getInstance() {
		return instance;
	}

	public synchronized Object getService(Class<?> type, String name) throws Exception {
		// Lookup is by name alone, so a later call with another type but the same name returns the
		// first object.
		Object service = services.get(name);
		if (service == null) {
			service = Class.forName(type.getName().replaceAll("MBean$", "")).getDeclaredConstructor().newInstance();
			ManagementFactory.getPlatformMBeanServer().registerMBean(service, new ObjectName("de.seldelia:service=" + name));
			services.put(name, service);
		}
		return service;
	}
}
