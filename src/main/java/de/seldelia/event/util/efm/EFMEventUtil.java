/*
 * Copies parsed event parameters into a Properties event as strings and marks it as an easyInstall
 * event carrying the hardware serial number taken from the meta info.
 */
package de.seldelia.event.util.efm;

import java.util.Map;
import java.util.Properties;

public class EFMEventUtil {

	public static void addZeroConfParameters(Properties event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
		for (Map.Entry<String, Object> parameter : parsedEventParameters.entrySet()) {
			event.setProperty(parameter.getKey(), String.valueOf(parameter.getValue()));
		}
		event.setProperty("efm.eventType", "easyInstall");
		event.setProperty("efm.hwsn", String.valueOf(metaInfo.get("hwsn")));
	}
}
