/*
 * Starts the Telic TCP endpoint when its configuration flag is set. init opens the server socket,
 * creates a thread group, sizes the worker pool, looks up the monitoring beans and traffic
 * monitoring, registers the pool with EndpointStatus and starts the pool last. The anonymous
 * pool's createWorker reads those fields to build a StreamWorker on the shared socket with a new
 * TelicConnectionHandler, so every field must be set before workerPool.start. The event interface
 * stays disabled until the application server reports it has started. Any init failure closes the
 * socket and is rethrown as ServletException; destroy stops the pool, then closes the socket.
 */
package de.seldelia.event.telic;

import de.seldelia.event.util.raw.AbstractRawEndpointInitServlet;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.StreamWorker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.IOException;
import java.net.ServerSocket;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
	parameters:
		infoman.event.telic					= true / false
		infoman.event.telic.port			= listen port
		infoman.event.telic.bindAddr		= listen address 
		infoman.event.telic.backLog			= backlog
		infoman.event.telic.threadCount		= number of workers
		infoman.event.telic.socketTimeout	= socket timeout
		infoman.event.telic.reportFailuresToMonitoring	= true / false
		infoman.event.telic.acceptFaultyEvents			= true / false
 */

public class TelicEndpointInitServlet extends AbstractRawEndpointInitServlet {

	private static final Log log = LogFactory.getLog(TelicEndpointInitServlet.class);
	
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;

	private MonitoringMBean rawEventMonitoringMBean;
	private MonitoringMBean efmEventMonitoringMBean;
	/**
	 * volatile makes the bean assigned in init visible to any thread that later calls
	 * appplicationServerStarted or createWorker.
	 */
	private volatile EventInterfaceMBean eventInterfaceMBean;

	private MonitoringMBean groovyFailuresMontoringMBean;
	private TrafficMonitoringLocal trafficMonitoring;
	private ThreadGroup threadGroup;
	
	public TelicEndpointInitServlet() {
		super(log);
	}

	/**
	 * Built at construction, while the fields it reads are still unset; workers may only be
	 * created after init has assigned them.
	 */
	private final WorkerPool workerPool = new WorkerPool(log) {

		// Adds a rising suffix to each worker's thread name, for example prefix-0, prefix-1.
		int index = 0;

		/**
		 * create a worker and initialize with facade, monitoring beans and unit cache
		 */
		@Override
		protected Worker createWorker() {
			// All workers accept on the same server socket.
			StreamWorker worker = new StreamWorker(threadGroup, getThreadNamePrefix() + "-" + index++, serverSocket);
			worker.setSocketTimeout(socketTimeout);
			worker.setEventInterfaceMBean(eventInterfaceMBean);

			// Each worker gets its own handler because the handler keeps per-connection state such
			// as its buffer and identification sequence.
			TelicConnectionHandler handler = new TelicConnectionHandler();

			handler.setEventMapping(getEventMapping());
			handler.setUnitFacade(getUnitFacade());
			handler.setUnitSerialNumberCache(getUnitSerialNumberCache());
			handler.setCustomScriptFacade(getCustomScriptFacade());
			handler.setTcpBeginConnectionMonitoringMBean(tcpBeginConnectionMonitoringMBean);
			handler.setTcpEndConnectionMonitoringMBean(tcpEndConnectionMonitoringMBean);
			handler.setEfmEventmonitoringMBean(efmEventMonitoringMBean);
			handler.setRawEventmonitoringMBean(rawEventMonitoringMBean);	
			handler.setEventInterfaceMBean(eventInterfaceMBean);
			handler.setGroovyFailuresMontoringMBean(groovyFailuresMontoringMBean);
			
			handler.setTransmissionDelay(transmissionDelay);
			handler.setTrafficMonitoring(trafficMonitoring);

			worker.setConnectionHandler(handler);

			return worker;
		}
	};

	ServerSocket serverSocket;

	private int socketTimeout;

	private boolean reportFailuresToMonitoring;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		ConfigurationClient configClient = new ConfigurationClient();
		try {

			// When the flag is false nothing is opened or started, and serverSocket stays null.
			if (configClient.getBoolean("infoman.event.telic")) {
				serverSocket = new ServerSocket(configClient.getInteger("infoman.event.telic.port"), 
												configClient.getInteger("infoman.event.telic.backLog"),
												configClient.getInetAddress("infoman.event.telic.bindAddr"));

				this.threadGroup = new ThreadGroup(getServletName());
				
				// The pool size comes from threadCount, so it sets how many workers the pool uses.
				workerPool.setPoolSize(configClient.getInteger("infoman.event.telic.threadCount"));
				this.socketTimeout = configClient.getInteger("infoman.event.telic.socketTimeout");
				this.reportFailuresToMonitoring = configClient.getBoolean("infoman.event.telic.reportFailuresToMonitoring");

				this.tcpBeginConnectionMonitoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "TelicBeginTCPConnections");
				this.tcpEndConnectionMonitoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "TelicEndTCPConnections");
				this.rawEventMonitoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "TelicEvents");
				this.efmEventMonitoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "TelicEFMEvents");
				this.eventInterfaceMBean = (EventInterfaceMBean) ServiceFactory.getInstance().getService(EventInterfaceMBean.class, "TelicEventInterface");
				this.groovyFailuresMontoringMBean = (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "TelicGroovyFailures");

				// Read through getConfiguration rather than configClient, and stored on the bean
				// with its persistent setter.
				eventInterfaceMBean.setAcceptFaultyEventsPersistent(getConfiguration().getBoolean("infoman.event.telic.acceptFaultyEvents"));
				
				InitialContext context = new InitialContext();
				this.trafficMonitoring = (TrafficMonitoringLocal) context.lookup("rts/TrafficMonitoring/local");

				// Must precede any EndpointStatus construction, whose constructor reads this
				// static pool.
				EndpointStatus.setWorkerPool(workerPool);
				// Disabling first and then checking the server state covers both orders: if the
				// server is already up it is re-enabled right away, otherwise it stays off until
				// appplicationServerStarted runs.
				eventInterfaceMBean.setEventInterfaceDisabled(true); // default: disable interface until the application server is started. Enables the interface immediately if that's already started.
				eventInterfaceMBean.setReportFailuresToMonitoring(reportFailuresToMonitoring);
				
				if (ServerStartedUtil.getInstance().isServerStarted()) {
					appplicationServerStarted();
				}
				
				// Started last so createWorker sees every bean, timeout and the thread group
				// already assigned.
				workerPool.start();
			}
		} catch (Exception ex) {
			// Closes the socket opened earlier in this method so a failed start does not keep the
			// port bound.
			closeServerSocketSiletly();
			throw new ServletException(ex);
		}
	}

	void closeServerSocketSiletly() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ex) {
				log.error("close()", ex);
			}
		}
	}

	@Override
	public void destroy() {
		// The pool is stopped before the socket is closed.
		workerPool.stop();
		closeServerSocketSiletly();
		super.destroy();
	}
	
	@Override
	protected void appplicationServerStarted() {
		// The bean is null when the endpoint is disabled or init failed before its lookup, so the
		// call is skipped then.
		if (eventInterfaceMBean != null) {
			eventInterfaceMBean.setEventInterfaceDisabled(false);
		}
	}
}
