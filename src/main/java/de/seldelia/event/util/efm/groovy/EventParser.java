/*
 * Contract for scripts that turn a raw event and its meta info into a parameter map.
 */
package de.seldelia.event.util.efm.groovy;

import java.util.Map;

public interface EventParser {

	Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo) throws Exception;
}
