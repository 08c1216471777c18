/*
 * Keeps the state of one TCP connection at a time in its fields. handleConnection opens the
 * streams and lets the subclass protocol loop in processData read and reply. It always closes the
 * socket and counts the start and end of the connection. handleRawEvent takes one event and runs
 * the parser script that the subclass names. It then asks the subclass to put matching unit ids
 * into the meta info. Finally it passes one EFM event per unit to the monitoring facade, or a
 * single easyInstall event when no unit matches. All collaborators arrive through setters and must
 * be set before the first connection, since none is checked for null.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.Worker;
import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;

public abstract class AbstractTCPConnectionHandler {

	private final Log log;

	protected InputStream in;
	protected OutputStream out;

	private Socket socket;
	/**
	 * Reset to null for each connection and stays null until the subclass calls setIdentification,
	 * so log lines show "[null]" until then.
	 */
	private String identification;

	private Properties eventMapping;
	private UnitFacadeLocal unitFacade;
	private Map<String, List<Long>> unitSerialNumberCache;
	private CustomScriptFacadeLocal customScriptFacade;
	private EFMMonitoringFacadeLocal efmMonitoringFacade;
	private TrafficMonitoringLocal trafficMonitoring;
	private MonitoringMBean tcpBeginConnectionMonitoringMBean;
	private MonitoringMBean tcpEndConnectionMonitoringMBean;
	private MonitoringMBean efmEventmonitoringMBean;
	private MonitoringMBean rawEventmonitoringMBean;
	private MonitoringMBean groovyFailuresMontoringMBean;
	private EventInterfaceMBean eventInterfaceMBean;
	private long transmissionDelay;

	protected AbstractTCPConnectionHandler(Worker worker, Log log) {
		this.log = log;
	}

	protected abstract void processData() throws IOException;

	protected abstract void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);

	protected abstract String getParseEntryPoint();

	protected abstract ScriptLoader<EventParser> getParseEntryPointLoader();

	protected abstract Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo);

	public void handleConnection(Socket socket) {
		// Begin is counted first and end in the finally block, so each handled connection adds one
		// to both, even when processData throws.
		tcpBeginConnectionMonitoringMBean.increment();
		this.socket = socket;
		identification = null;
		try {
			in = socket.getInputStream();
			out = socket.getOutputStream();
			processData();
		} catch (IOException ex) {
			// IOExceptions end the connection with a warning. These include read timeouts and the
			// ones thrown for blocked devices or rejected events. Other exceptions propagate to
			// the caller after the finally block has run.
			log.warn(getLogIdentification(), ex);
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
				log.warn(getLogIdentification() + " close", ex);
			}
			tcpEndConnectionMonitoringMBean.increment();
		}
	}

	protected String getLogIdentification() {
		return socket.getRemoteSocketAddress() + " [" + identification + "]";
	}

	protected void setIdentification(String identification) {
		this.identification = identification;
	}

	protected void checkForBlockedDevice() throws IOException {
		// The blocked list is one comma-separated string, and the id must equal an entry exactly,
		// so "1,35643809" blocks 35643809 but not 3564380. An entry written with a space after the
		// comma never matches.
		if (Arrays.asList(eventInterfaceMBean.getBlockedDevices().split(",")).contains(identification)) {
			throw new IOException(getLogIdentification() + " is blocked");
		}
	}

	@SuppressWarnings("unchecked")
	public RawEventResponse handleRawEvent(Object event, long eventReceiveTime, Map<String, Object> metaInfo) throws IOException {
		rawEventmonitoringMBean.increment();
		if (metaInfo == null) {
			metaInfo = new HashMap<String, Object>();
		}
		metaInfo.put("hwsn", identification);
		// The event time is the receive time moved back by the configured delay, in the same unit:
		// a receive time of 10000 with a delay of 2000 gives 8000.
		metaInfo.put("efm.eventTime", eventReceiveTime - transmissionDelay);

		Map<String, Object> parsedEventParameters;
		try {
			// The script is looked up for each event; ScriptLoader recompiles only when the source
			// returned for the entry point has changed.
			parsedEventParameters = getParseEntryPointLoader().getScript(customScriptFacade, getParseEntryPoint()).parseEvent(event, metaInfo);
		} catch (Exception ex) {
			log.error(getLogIdentification() + " parseEvent " + event, ex);
			// A parse failure is counted only when reporting is switched on. It then either ends
			// the connection with an IOException or, when faulty events are accepted, returns
			// false with nothing forwarded.
			if (eventInterfaceMBean.isReportFailuresToMonitoring()) {
				groovyFailuresMontoringMBean.increment();
			}
			if (!eventInterfaceMBean.isAcceptFaultyEvents()) {
				throw new IOException(ex);
			}
			return new RawEventResponse(false);
		}

		// The subclass must put a List<Long> under "efm.unitIds"; if that entry is missing, the
		// isEmpty call throws NullPointerException.
		lookupUnitId(event, parsedEventParameters, metaInfo);
		List<Long> unitIds = (List<Long>) metaInfo.get("efm.unitIds");
		if (unitIds.isEmpty()) {
			// With no matching unit, one easyInstall event built by the subclass is sent, and none
			// of the per-unit counters change.
			efmMonitoringFacade.processEvent(createEasyInstallEvent(parsedEventParameters, metaInfo));
			return new RawEventResponse(true);
		}
		// An event type with no entry in eventMapping is used as is; a missing eventType becomes
		// the string "null".
		String eventType = String.valueOf(parsedEventParameters.get("eventType"));
		// Each unit gets its own copy of all parsed parameters, so an event matching two units
		// produces two EFM events, two EFM-event counts and two traffic counts.
		for (Long unitId : unitIds) {
			Properties efmEvent = new Properties();
			for (Map.Entry<String, Object> parameter : parsedEventParameters.entrySet()) {
				efmEvent.setProperty(parameter.getKey(), String.valueOf(parameter.getValue()));
			}
			// The efm.* keys are set after the parsed parameters, so they overwrite any keys of
			// the same name that the script produced.
			efmEvent.setProperty("efm.eventType", eventMapping.getProperty(eventType, eventType));
			efmEvent.setProperty("efm.unitId", String.valueOf(unitId));
			efmEvent.setProperty("efm.eventTime", String.valueOf(metaInfo.get("efm.eventTime")));
			efmMonitoringFacade.processEvent(efmEvent);
			efmEventmonitoringMBean.increment();
			trafficMonitoring.countEvent(unitId);
		}
		return new RawEventResponse(true);
	}

	public UnitFacadeLocal getUnitFacade() {
		return unitFacade;
	}

	public void setEventMapping(Properties eventMapping) {
		this.eventMapping = eventMapping;
	}

	public void setUnitFacade(UnitFacadeLocal unitFacade) {
		this.unitFacade = unitFacade;
	}

	public void setUnitSerialNumberCache(Map<String, List<Long>> unitSerialNumberCache) {
		this.unitSerialNumberCache = unitSerialNumberCache;
	}

	public void setCustomScriptFacade(CustomScriptFacadeLocal customScriptFacade) {
		this.customScriptFacade = customScriptFacade;
	}

	public void setEFMMonitoringFacade(EFMMonitoringFacadeLocal efmMonitoringFacade) {
		this.efmMonitoringFacade = efmMonitoringFacade;
	}

	public void setTrafficMonitoring(TrafficMonitoringLocal trafficMonitoring) {
		this.trafficMonitoring = trafficMonitoring;
	}

	public void setTcpBeginConnectionMonitoringMBean(MonitoringMBean tcpBeginConnectionMonitoringMBean) {
		this.tcpBeginConnectionMonitoringMBean = tcpBeginConnectionMonitoringMBean;
	}

	public void setTcpEndConnectionMonitoringMBean(MonitoringMBean tcpEndConnectionMonitoringMBean) {
		this.tcpEndConnectionMonitoringMBean = tcpEndConnectionMonitoringMBean;
	}

	public void setEfmEventmonitoringMBean(MonitoringMBean efmEventmonitoringMBean) {
		this.efmEventmonitoringMBean = efmEventmonitoringMBean;
	}

	public void setRawEventmonitoringMBean(MonitoringMBean rawEventmonitoringMBean) {
		this.rawEventmonitoringMBean = rawEventmonitoringMBean;
	}

	public void setGroovyFailuresMontoringMBean(MonitoringMBean groovyFailuresMontoringMBean) {
		this.groovyFailuresMontoringMBean = groovyFailuresMontoringMBean;
	}

	public void setEventInterfaceMBean(EventInterfaceMBean eventInterfaceMBean) {
		this.eventInterfaceMBean = eventInterfaceMBean;
	}

	public void setTransmissionDelay(long transmissionDelay) {
		this.transmissionDelay = transmissionDelay;
	}
}
