/*
 * Worker thread that accepts connections on the given server socket and passes each one in turn to
 * its connection handler until stopped. The handler, the MBean and the timeout must be set before
 * the thread starts.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.Worker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreamWorker extends Worker {

	private static final Log log = LogFactory.getLog(StreamWorker.class);

	private final ServerSocket serverSocket;
	private int socketTimeout;
	private EventInterfaceMBean eventInterfaceMBean;
	private AbstractTCPConnectionHandler connectionHandler;

	public StreamWorker(ThreadGroup threadGroup, String name, ServerSocket serverSocket) {
		super(threadGroup, name);
		this.serverSocket = serverSocket;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setConnectionHandler(AbstractTCPConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
	}

	@Override
	public void run() {
		while (isWorking() && !serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				// While the interface is disabled, each connection is accepted and closed at once,
				// so the client sees an immediate end of stream.
				if (eventInterfaceMBean.isEventInterfaceDisabled()) {
					socket.close();
					continue;
				}
				// A socketTimeout of 0, the default, lets reads block indefinitely.
				socket.setSoTimeout(socketTimeout);
				connectionHandler.handleConnection(socket);
			} catch (IOException ex) {
				// Exceptions caused by stopWorking or a closed socket are not logged; only those
				// raised while the worker is still running are logged.
				if (isWorking() && !serverSocket.isClosed()) {
					log.warn(getName() + " accept", ex);
				}
			}
		}
	}
}
