/*
 * Immutable flag telling the caller whether a raw event was processed successfully.
 */
package de.seldelia.event.util;

public class RawEventResponse {

	private final boolean accepted;

	public RawEventResponse(boolean accepted) {
		this.accepted = accepted;
	}

	public boolean isAccepted() {
		return accepted;
	}
}
