/*
 * Splits one comma-separated event record into fields, requires the first field (the message
 * number) to be numeric, and builds the acknowledgement text for it.
 */
package de.seldelia.event.telic.model;

import java.util.Arrays;

public class TelicEvent {

	private final String[] fields;
	private final long receiveTime;
	private IdentificationSequence idSequence;

	private TelicEvent(String[] fields, long receiveTime) {
		this.fields = fields;
		this.receiveTime = receiveTime;
	}

	public static TelicEvent parse(String eventData, long receiveTime) throws TelicProtocolException {
		// The limit -1 keeps trailing empty fields, so "5,0," yields three fields rather than two.
		String[] fields = eventData.split(",", -1);
		if (!fields[0].matches("\\d+")) {
			throw new TelicProtocolException("invalid message number: '" + eventData + "'");
		}
		return new TelicEvent(fields, receiveTime);
	}

	public String[] getFields() {
		return fields;
	}

	public void setIdSequence(IdentificationSequence idSequence) {
		this.idSequence = idSequence;
	}

	public boolean isResponseRequests() {
		// A message number made only of zeros, such as "0" or "000", gives false; "17" gives true.
		return !fields[0].matches("0+");
	}

	public String getAcknowledgeMessage() {
		return "ACK," + fields[0];
	}

	@Override
	public String toString() {
		return idSequence + " " + receiveTime + " " + Arrays.toString(fields);
	}
}
