/*
 * Serves one Telic device connection at a time through processData. It first reads an
 * identification line, sets the connection's identification from part of the IMEI and checks for a
 * blocked device. It then loops: it reads a length-prefixed, zero-terminated packet into the
 * per-instance 200-byte buffer, parses it into an event, passes it to the inherited raw-event
 * handling and acknowledges it if the event asks for that. The loop ends normally when the stream
 * ends or the client sends "+++". Protocol errors leave as IOException, and unit ids are found
 * through the IMEI held in the "hwsn" meta entry.
 */
package de.seldelia.event.telic;

import de.seldelia.event.telic.model.IdentificationSequence;
import de.seldelia.event.telic.model.TelicEvent;
import de.seldelia.event.telic.model.TelicProtocolException;
import de.seldelia.event.util.RawEventResponse;
import de.seldelia.event.util.efm.EFMEventUtil;
import de.seldelia.event.util.efm.groovy.EventParser;
import de.seldelia.event.util.raw.ByteUtil;
import de.seldelia.event.util.raw.tcp.AbstractTCPConnectionHandler;
import de.seldelia.event.util.raw.tcp.TokenizerInputStream;
import de.seldelia.wwt.logic.ejb.general.custom.ScriptLoader;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @see TelicEndpointInitServlet
 */

public class TelicConnectionHandler extends AbstractTCPConnectionHandler {

	private static final Log log = LogFactory.getLog(TelicConnectionHandler.class);

	/**
	 * A read that yields no payload bytes is retried after this pause; with the loop limit below,
	 * that gives at most 99 pauses, about 9.9 s, per packet.
	 */
	private static final long WAIT_FOR_NEXT_PACKET_SLEEP_TIME_MS = 100;
	private static final int MAX_TCP_READ_LOOPS = 100;
	
	/**
	 * Static, so every handler instance shares one parser script loader, which is returned by
	 * getParseEntryPointLoader.
	 */
	private static final ScriptLoader<EventParser> eventParserScriptLoader = new ScriptLoader<EventParser>("TelicConnectionHandler", TelicConnectionHandler.class.getClassLoader());

	/**
	 * Set once per connection in processData and attached to every event read on it.
	 */
	IdentificationSequence idSequence;
	
	/**
	 * Also the largest accepted payload, because checkDataLength rejects any length above
	 * buffer.length.
	 */
	static final int BUFFER_SIZE = 200;
	byte[] buffer = new byte[BUFFER_SIZE];
	/**
	 * Counts events on the current connection for trace output only; it is reset at the start of
	 * each processData call.
	 */
	private int eventIndex;

	private final EFMMonitoringFacadeLocal efmMonitoringFacade;

	public TelicConnectionHandler() {
		super(null, log); // no worker, processData() is overridden; mbeans are set after creation
		
		// A failed JNDI lookup is rethrown unchecked, so creating the handler, and so the worker,
		// fails.
		try {
		    InitialContext context = new InitialContext();

			efmMonitoringFacade = (EFMMonitoringFacadeLocal) context.lookup("rts/EFMMonitoringFacade/local");
			super.setEFMMonitoringFacade(efmMonitoringFacade); 
			
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

    @Override
	protected void lookupUnitId(Object event, Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
    	// find unit ids by IMEI
		List<Long> unitIds = getUnitFacade().findByIMEI((String) metaInfo.get("hwsn"));
		// The result list is handed back through metaInfo under "efm.unitIds", not returned.
		metaInfo.put("efm.unitIds", unitIds);
	}

	/**
	 * Implementation of Telic packet handling.
	 * Reads the identification sequence, then handles telic packets until the connection is closed by the client.
	 */
	@Override
	protected void processData() throws IOException {
		eventIndex = 0;
		long eventReceiveTime;
		RawEventResponse rawEventResponse;
		
		try {
			idSequence = readIdentificationSequence();
		} catch (TelicProtocolException ex) {
			log.error(getLogIdentification() + " unparsable idSequence", ex);
			throw new IOException(ex);
		}
		// Done before checkForBlockedDevice so its log lines already carry the IMEI-based
		// identification.
		setIdentification(idSequence.getPartOfIMEI());
		
		checkForBlockedDevice();
		
		while (true) {
			TelicEvent telicEvent;
			try {
				telicEvent = readEvent();
				if (telicEvent == null) {
					return;	// connection closed by client
				}
				telicEvent.setIdSequence(idSequence);
				eventIndex++;
			} catch (TelicProtocolException ex) {
				log.error(getLogIdentification() + " readEvent", ex);
				// Wrapping as IOException ends the loop and this connection's processing; events
				// already handled stay handled.
				throw new IOException(ex);
			}		
	 		eventReceiveTime = System.currentTimeMillis(); // get timestamp at first after the complete event could be read

	 		if (log.isTraceEnabled()) {
				log.trace(getLogIdentification() + " readEvent [" + eventIndex + "]: " + telicEvent);
	 		}
	 		
	 		// The response from the inherited handling decides nothing here; it is only passed to
	 		// the acknowledgement writer.
	 		rawEventResponse = handleRawEvent(telicEvent, eventReceiveTime, null);
	 		
			// The acknowledgement goes out only after handleRawEvent returns, so the device is
			// answered after the event was processed.
			writeDataAcceptResponse(telicEvent, rawEventResponse);
			
		} // while (true)
	}	


	private IdentificationSequence readIdentificationSequence() throws IOException, TelicProtocolException {
		// the identification sequence is read by the TokenizerInputStream up to its line end
		TokenizerInputStream tokenizerInputStream = new TokenizerInputStream(in);
		int offset = 0;
		// The identification bytes land in the shared buffer; only the first count bytes become
		// the string, decoded with the platform default charset.
		int count = tokenizerInputStream.readUntil(buffer, 0, offset);

		return IdentificationSequence.parse(new String(buffer, 0, count));
	}

	
	/**
	 * end of connection marker sent by the client
	 */
	private static final byte[] endOfConnectionPattern = new byte[]{'+','+','+'}; // +++
	/**
	 * Returned by getParseEntryPoint for the inherited event parsing.
	 */
	private static final String PARSE_ENTRY_POINT = "infoman.event.telic.parseEvent";

	/**
	 * DataLength     = 4 bytes (LSB)
	 * Data           = string       
	 * end of the binary string = 1 byte => 0x00
	 * 
	 * @return null if the connection is closed by the client (not by network problems)
	 * @throws IOException 
	 */
	private TelicEvent readEvent() throws IOException, TelicProtocolException {
		
		// The 4-byte header may arrive split, so the loop below completes it; for example reads of
		// 2 then 2 bytes give count 4.
		int count = in.read(buffer, 0, 4); // read telic message length 4 bytes
		// Stopping at exactly three bytes equal to "+++" is needed because the end marker is only
		// three bytes long; without it the loop would block waiting for a fourth byte.
		while (count > 0 && count < 4 && !(count == 3 && ByteUtil.equals(buffer, 0, endOfConnectionPattern, 0, 3))) {
			int n = in.read(buffer, count, 4 - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		
		// Only a stream that ends before any header byte counts as a normal close; ending after 1
		// to 3 non-marker bytes falls through to the "too short" error.
		if (count < 0) {
			return null;
		}
		
		if (count == 3 && ByteUtil.equals(buffer, 0, endOfConnectionPattern, 0, 3)) {  // check connection stop sequence from the client
        	log.trace(getLogIdentification() + " connection terminated by client");
			return null;
		}
		
		if (count < 4) {
			throw new TelicProtocolException("dataLength too short: " + count + " '" + ByteUtil.toHexString(buffer, 0, count) + "'");
		}
		
		// Little-endian unsigned value, for example bytes 05 00 00 00 give 5; it is read as long
		// because a 4-byte unsigned value can exceed int range.
		int dataLength = checkDataLength(ByteUtil.getUnsingedIntegerLSB(buffer, 0, 4));
		int packetBytesRead = 0;
		int packetBytesMissing = dataLength;
		
		int readLoopCounter = 0;
		// The loop ends when the full payload is in, after 100 read attempts, or on interruption;
		// a partial payload is rejected just after it.
		while (packetBytesRead < dataLength && readLoopCounter < MAX_TCP_READ_LOOPS) {
			// The payload overwrites the header bytes from offset 0, which is fine since the
			// length is already decoded.
			count = in.read(buffer, packetBytesRead, packetBytesMissing);
			readLoopCounter++;

			if (count > 0) {
				packetBytesMissing -= count;
				packetBytesRead += count;
				continue;
			} 
				
			// No pause after the last allowed attempt, since the loop ends right after it.
			if (readLoopCounter < MAX_TCP_READ_LOOPS) {
				try {
					Thread.sleep(WAIT_FOR_NEXT_PACKET_SLEEP_TIME_MS);
				} catch (InterruptedException ex) {
					log.error(getLogIdentification() + " runs during wait for packet into", ex);
					// Restores the interrupt flag for the caller; the break then leads to the "too
					// short" exception below.
					Thread.currentThread().interrupt();
					break;
				}
			}
		}
		
		// Reached when the loop limit ran out, the wait was interrupted or the stream ended before the full payload arrived.
		if (dataLength != packetBytesRead) {
			throw new TelicProtocolException("event data too short: (read/expected) " + packetBytesRead + "/" + dataLength + " '" + ByteUtil.toHexString(buffer, 0, packetBytesRead) + "'");
		}

		// Decoded with the platform default charset before the terminator is checked, so the error
		// message can include the data.
		String eventData = new String(buffer, 0, dataLength);
		
		// Each packet must end with one 0 byte; EOF and any other value are protocol errors.
		int termination = in.read();
		if (termination < 0) {
			throw new TelicProtocolException("Binary end of string missing: EOF");
		}
		if (termination != 0) {
			throw new TelicProtocolException("Binary end of string missing. read: " + Integer.toHexString(termination) + " eventData: " + eventData);
		}
		
		return TelicEvent.parse(eventData, System.currentTimeMillis());
	}

	private void writeDataAcceptResponse(TelicEvent telicEvent, RawEventResponse rawEventResponse) throws IOException {
		// Only events that ask for a response get one; others are handled silently.
		if (telicEvent.isResponseRequests()) { 
			// send acknowledge message to the events sender
			if (log.isTraceEnabled()) {
				log.trace(getLogIdentification() + ": writeDataAcceptResponse");
			}
			
			sendMessage(telicEvent.getAcknowledgeMessage());
		}
	}
	
	private void sendMessage(String ackMsg) throws IOException {
        byte[] ackMsgBytes = ackMsg.getBytes();
        int dataLength = ackMsgBytes.length;
        // Reuses the receive buffer when header, text and terminator fit in 200 bytes, so
        // acknowledgements up to 195 bytes; for example a 10-byte text needs 15 bytes and fits.
        // Longer ones get a new array.
        byte[] message = (4+dataLength+1 <= buffer.length) ? buffer : new byte[4+dataLength+1];

        // Same framing as incoming packets: 4-byte little-endian length, data, then a 0 byte.
        ByteUtil.setIntegerLSB(dataLength, message, 0, 4);    // length of data
        
        System.arraycopy(ackMsgBytes, 0, message, 4, dataLength);

        message[4+dataLength] = 0;


        if (log.isTraceEnabled()) {
        	log.trace(getLogIdentification() + " sendMessage: " + ByteUtil.toHexString(message, 0, 4+dataLength+1));
        }
        
        // Writes only the framed bytes, not the whole buffer, which may still hold older data past
        // them.
        out.write(message, 0, 4+dataLength+1);		
	}

	/**
	 * The first check makes the int cast safe; the second is the stricter limit in practice, for
	 * example 300 is rejected against the 200-byte buffer.
	 */
	protected int checkDataLength(long dataLength) throws TelicProtocolException {
		if (dataLength > Integer.MAX_VALUE) { 
			throw new TelicProtocolException("packets with a length more then " + Integer.MAX_VALUE + " are not supported");
		}
		if (dataLength > buffer.length) {
			throw new TelicProtocolException("packets with a length more then " + buffer.length + " are not supported: " + dataLength);
		}
		return (int) dataLength;
	}

	@Override
	protected String getParseEntryPoint() {
		return PARSE_ENTRY_POINT;
	}

	@Override
	protected ScriptLoader<EventParser> getParseEntryPointLoader() {
		return eventParserScriptLoader;
	}

	@Override
	protected Properties createEasyInstallEvent(Map<String, Object> parsedEventParameters, Map<String, Object> metaInfo) {
		Properties easyInstallEvent = new Properties();
		// EFMEventUtil fills the properties from the parsed parameters and meta info; the method
		// adds nothing of its own.
		EFMEventUtil.addZeroConfParameters(easyInstallEvent, parsedEventParameters, metaInfo);
        return easyInstallEvent;
	}
}
