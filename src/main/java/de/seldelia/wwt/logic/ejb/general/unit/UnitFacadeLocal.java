package de.seldelia.wwt.logic.ejb.general.unit;

import java.util.List;

/**
 * Finds the ids of all units matching a given IMEI.
 */
public interface UnitFacadeLocal {

	List<Long> findByIMEI(String imei);
}
