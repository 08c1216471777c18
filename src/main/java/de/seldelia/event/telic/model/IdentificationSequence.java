/*
 * Parses a comma-separated identification string and keeps only its first field, which must be all
 * digits.
 */
package de.seldelia.event.telic.model;

public class IdentificationSequence {

	private final String partOfIMEI;

	private IdentificationSequence(String partOfIMEI) {
		this.partOfIMEI = partOfIMEI;
	}

	public static IdentificationSequence parse(String idSequence) throws TelicProtocolException {
		// Only the part before the first comma counts, so "12ab" or an empty string fails the
		// digit check below.
		String partOfIMEI = idSequence.split(",")[0];
		if (!partOfIMEI.matches("\\d+")) {
			throw new TelicProtocolException("invalid identification sequence: '" + idSequence + "'");
		}
		return new IdentificationSequence(partOfIMEI);
	}

	public String getPartOfIMEI() {
		return partOfIMEI;
	}

	@Override
	public String toString() {
		return partOfIMEI;
	}
}
