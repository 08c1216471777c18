/*
 * Checked exception thrown when an identification or event record fails to parse.
 */
package de.seldelia.event.telic.model;

public class TelicProtocolException extends Exception {

	public TelicProtocolException(String message) {
		super(message);
	}
}
