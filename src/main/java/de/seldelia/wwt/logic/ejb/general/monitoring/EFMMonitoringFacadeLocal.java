/*
 * Accepts one event, given as string properties, for further processing.
 */
package de.seldelia.wwt.logic.ejb.general.monitoring;

import java.util.Properties;

public interface EFMMonitoringFacadeLocal {

	void processEvent(Properties efmEvent);
}
