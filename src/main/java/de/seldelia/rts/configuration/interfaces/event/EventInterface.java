/*
 * Runtime switches for the event interface: disable accepting, accept faulty events, report parse
 * failures, and a comma-separated list of blocked devices. The fields are volatile, so changes
 * made through the MBean reach worker threads at once.
 */
package de.seldelia.rts.configuration.interfaces.event;

public class EventInterface implements EventInterfaceMBean {

	private volatile boolean eventInterfaceDisabled;
	private volatile boolean acceptFaultyEvents;
	private volatile boolean reportFailuresToMonitoring;
	/**
	 * Starts empty, which blocks no device; entries are later compared exactly, without trimming.
	 */
	private volatile String blockedDevices = "";

	public boolean isEventInterfaceDisabled() {
		return eventInterfaceDisabled;
	}

	public void setEventInterfaceDisabled(boolean eventInterfaceDisabled) {
		this.eventInterfaceDisabled = eventInterfaceDisabled;
	}

	public boolean isAcceptFaultyEvents() {
		return acceptFaultyEvents;
	}

	public void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents) {
		this.acceptFaultyEvents = acceptFaultyEvents;
	}

	public boolean isReportFailuresToMonitoring() {
		return reportFailuresToMonitoring;
	}

	public void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring) {
		this.reportFailuresToMonitoring = reportFailuresToMonitoring;
	}

	public String getBlockedDevices() {
		return blockedDevices;
	}

	public void setBlockedDevices(String blockedDevices) {
		this.blockedDevices = blockedDevices;
	}
}
