/*
 * Counts one forwarded event for a unit id.
 */
package de.seldelia.wwt.logic.ejb.dataIn.event.traffic;

public interface TrafficMonitoringLocal {

	void countEvent(long unitId);
}
