/*
 * Management interface for the event interface switches; when an instance is registered as a
 * standard MBean, its getters and setters become JMX attributes.
 */
package de.seldelia.rts.configuration.interfaces.event;

public interface EventInterfaceMBean {

	boolean isEventInterfaceDisabled();

	void setEventInterfaceDisabled(boolean eventInterfaceDisabled);

	boolean isAcceptFaultyEvents();

	void setAcceptFaultyEventsPersistent(boolean acceptFaultyEvents);

	boolean isReportFailuresToMonitoring();

	void setReportFailuresToMonitoring(boolean reportFailuresToMonitoring);

	String getBlockedDevices();

	void setBlockedDevices(String blockedDevices);
}
