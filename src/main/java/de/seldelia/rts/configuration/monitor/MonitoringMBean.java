/*
 * Management view of a counter: its Count attribute and a one-step increment.
 */
package de.seldelia.rts.configuration.monitor;

public interface MonitoringMBean {

	long getCount();

	void increment();
}
