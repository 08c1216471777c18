/*
 * Returns the current script source for an entry point name.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

public interface CustomScriptFacadeLocal {

	String getScript(String entryPoint);
}
