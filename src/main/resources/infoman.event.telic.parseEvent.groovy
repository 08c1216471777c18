import de.seldelia.event.util.efm.groovy.EventParser

import java.text.SimpleDateFormat

class TelicEventParser implements EventParser {

	Map<String, Object> parseEvent(Object event, Map<String, Object> metaInfo) {
		String[] fields = event.fields
		SimpleDateFormat timeFormat = new SimpleDateFormat('ddMMyyHHmmss')
		timeFormat.timeZone = TimeZone.getTimeZone('UTC')
		timeFormat.lenient = false
		[eventType: fields[1], time: timeFormat.parse(fields[2]).time, latitude: fields[3] as double,
			longitude: fields[4] as double, speed: fields[5] as int]
	}
}
