/*
 * Process-wide started flag plus listeners: setServerStarted sets the flag and runs every
 * registered listener on the calling thread, in registration order.
 */
package de.seldelia.wwt.logic.ejb.general.server;

import java.util.ArrayList;
import java.util.List;

public class ServerStartedUtil {

	private static final ServerStartedUtil instance = new ServerStartedUtil();

	private final List<Runnable> listeners = new ArrayList<Runnable>();
	private volatile boolean serverStarted;

	public static ServerStartedUtil getInstance() {
		return instance;
	}

	public boolean isServerStarted() {
		return serverStarted;
	}

	public synchronized void addServerStartedListener(Runnable listener) {
		listeners.add(listener);
	}

	public synchronized void setServerStarted() {
		serverStarted = true;
		// Listeners stay registered, so a second call to setServerStarted runs them all again.
		for (Runnable listener : listeners) {
			listener.run();
		}
	}
}
