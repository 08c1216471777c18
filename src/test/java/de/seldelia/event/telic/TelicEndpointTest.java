/*
 * End-to-end tests that start the endpoint in an embedded Jetty server before each test and speak
 * the device protocol over a plain socket on port 9501. They check the replies, the forwarded EFM
 * events and the JMX counters. The event interface switches come from ServiceFactory by name, so a
 * test can change them while the server runs.
 */
package de.seldelia.event.telic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.seldelia.rts.configuration.interfaces.event.EventInterfaceMBean;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TelicEndpointTest {

	private static final String KNOWN = "203237518", IGNITION_ON = "17,1,121226101500,52.52,13.40,30";
	private Server server;
	private EventInterfaceMBean eventInterface;

	/**
	 * Runs once before the first test starts the server, so no worker pool exists yet.
	 */
	@BeforeClass
	public static void notStartedBeforeTheServlet() {
		assertEquals("not started", new EndpointStatus().getStatus());
	}

	@Before
	public void start() throws Exception {
		TelicHost.efmEvents.clear();
		server = TelicHost.start();
		eventInterface = (EventInterfaceMBean) ServiceFactory.getInstance().getService(EventInterfaceMBean.class, "TelicEventInterface");
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/**
	 * frame("abc") gives 8 bytes: 3, three zero bytes, 'a', 'b', 'c' and a final zero.
	 */
	static byte[] frame(String data) {
		byte[] frame = new byte[data.length() + 5];
		frame[0] = (byte) data.length();
		System.arraycopy(data.getBytes(), 0, frame, 4, data.length());
		return frame;
	}

	/**
	 * Sends the identification with a zero terminator, then each part: "+++" as raw bytes, strings
	 * framed, byte arrays as they are. It returns everything read until the server closes, with
	 * zero bytes shown as '|'.
	 */
	static String talk(String identification, Object... parts) throws Exception {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write((identification + "\0").getBytes());
		for (Object part : parts) {
			data.write("+++".equals(part) ? "+++".getBytes() : part instanceof String ? frame((String) part) : (byte[]) part);
		}
		byte[] bytes = data.toByteArray();
		// The first write carries the identification, its terminator and two more bytes, and the
		// rest follows 100 ms later, so the server must join data split across reads; for "999",
		// split is 6.
		int split = identification.length() + 3;
		Socket socket = new Socket("localhost", 9501);
		socket.setSoTimeout(5000);
		data.reset();
		try {
			socket.getOutputStream().write(bytes, 0, split);
			Thread.sleep(100);
			socket.getOutputStream().write(bytes, split, bytes.length - split);
			for (int b; (b = socket.getInputStream().read()) >= 0;) {
				data.write(b);
			}
		} catch (SocketException reset) {
		}
		socket.close();
		return data.toString().replace('\0', '|');
	}

	static long count(String service) throws Exception {
		// The end-of-connection counter is incremented after the server closes the socket, so this
		// short wait lets it catch up.
		Thread.sleep(100);
		return (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("de.seldelia:service=Telic" + service), "Count");
	}

	static long[] counts() throws Exception {
		return new long[] { count("BeginTCPConnections"), count("EndTCPConnections"), count("Events"), count("EFMEvents") };
	}

	@Test
	public void startOpensThePortWithTheWorkersAndStopClosesIt() throws Exception {
		assertEquals("4 workers alive", new EndpointStatus().getStatus());
		new Socket("localhost", 9501).close();
		server.stop();
		assertEquals("0 workers alive", new EndpointStatus().getStatus());
		Thread.sleep(200);
		try {
			new Socket("localhost", 9501).close();
			fail();
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void disabledUntilTheServerStarted() throws Exception {
		eventInterface.setEventInterfaceDisabled(true);
		// A disabled interface closes accepted sockets at once, so nothing comes back.
		assertEquals("", talk(KNOWN, IGNITION_ON));
		ServerStartedUtil.getInstance().setServerStarted();
		// setServerStarted reruns the start-up listeners, which are expected to clear the disabled
		// switch.
		assertFalse(eventInterface.isEventInterfaceDisabled());
	}

	@Test
	public void knownUnitGetsAcksAndEfmEventsAndIsCounted() throws Exception {
		long[] before = counts();
		// The first record has message number 17 and gets an ACK; the second has number 0 and gets
		// none.
		assertEquals("\6|||ACK,17|", talk(KNOWN, IGNITION_ON, "0,0,121226101600,52.53,13.41,40", "+++"));
		assertEquals(2, TelicHost.efmEvents.size());
		Properties ignitionOn = TelicHost.efmEvents.get(0);
		assertEquals("1002", ignitionOn.getProperty("efm.unitId"));
		assertEquals("ignitionOn", ignitionOn.getProperty("efm.eventType"));
		assertEquals("52.52", ignitionOn.getProperty("latitude"));
		assertEquals("30", ignitionOn.getProperty("speed"));
		assertEquals("1797070500000", ignitionOn.getProperty("time"));
		assertEquals("position", TelicHost.efmEvents.get(1).getProperty("efm.eventType"));
		assertArrayEquals(new long[] { before[0] + 1, before[1] + 1, before[2] + 2, before[3] + 2 }, counts());
	}

	@Test
	public void unknownDeviceGetsAnEasyInstallEvent() throws Exception {
		talk("999", "0,0,121226101600,52.53,13.41,40", "+++");
		assertEquals(1, TelicHost.efmEvents.size());
		assertEquals("easyInstall", TelicHost.efmEvents.get(0).getProperty("efm.eventType"));
		assertEquals("999", TelicHost.efmEvents.get(0).getProperty("efm.hwsn"));
	}

	@Test
	public void blockedDeviceIsClosedAfterItsIdentification() throws Exception {
		eventInterface.setBlockedDevices("1,35643809");
		// The connection is expected to end as soon as the blocked identification is known, with
		// no reply and no event.
		assertEquals("", talk("35643809", IGNITION_ON));
		assertTrue(TelicHost.efmEvents.isEmpty());
	}

	@Test
	public void faultyEventEndsTheConnectionUnlessAccepted() throws Exception {
		long failures = count("GroovyFailures");
		// A record the parser rejects ends the connection without any reply and is counted as a
		// failure.
		assertEquals("", talk(KNOWN, "5,0,bad"));
		assertEquals(failures + 1, count("GroovyFailures"));
		eventInterface.setAcceptFaultyEventsPersistent(true);
		// Once faulty events are accepted, the same record is acknowledged and the connection
		// continues, but nothing is forwarded.
		assertEquals("\5|||ACK,5|", talk(KNOWN, "5,0,bad", "+++"));
		assertTrue(TelicHost.efmEvents.isEmpty());
	}

	@Test
	public void protocolErrorsEndTheConnection() throws Exception {
		byte[] unterminated = frame(IGNITION_ON);
		unterminated[unterminated.length - 1] = 'x';
		// Three inputs, each expected to close the connection silently: a non-numeric
		// identification, a frame header whose length byte is 201, and a frame whose closing zero
		// was overwritten.
		assertEquals("", talk("12ab", IGNITION_ON));
		assertEquals("", talk(KNOWN, new byte[] { (byte) 201, 0, 0, 0 }));
		assertEquals("", talk(KNOWN, unterminated));
		assertTrue(TelicHost.efmEvents.isEmpty());
	}
}
