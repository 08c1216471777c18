package de.seldelia.event.telic;

import de.seldelia.wwt.logic.ejb.dataIn.event.traffic.TrafficMonitoringLocal;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.monitoring.EFMMonitoringFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Stand-in for the application server: runs TelicEndpointInitServlet in Jetty, binds stand-ins of the
 * server's beans in Jetty's JNDI and signals the server start.
 */
public class TelicHost {

	public static final List<Properties> efmEvents = new CopyOnWriteArrayList<Properties>();

	public static Server start() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		InitialContext context = new InitialContext();
		final Properties units = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/units.properties")) {
			units.load(in);
		}
		NamingUtil.bind(context, "rts/UnitFacade/local", new UnitFacadeLocal() {
			public List<Long> findByIMEI(String imei) {
				List<Long> unitIds = new ArrayList<Long>();
				for (String unitId : units.stringPropertyNames()) {
					if (units.getProperty(unitId).endsWith(imei)) {
						unitIds.add(Long.valueOf(unitId));
					}
				}
				return unitIds;
			}
		});
		NamingUtil.bind(context, "rts/CustomScriptFacade/local", new CustomScriptFacadeLocal() {
			public String getScript(String entryPoint) {
				return new Scanner(TelicHost.class.getResourceAsStream("/" + entryPoint + ".groovy"), "UTF-8").useDelimiter("\\A").next();
			}
		});
		NamingUtil.bind(context, "rts/EFMMonitoringFacade/local", new EFMMonitoringFacadeLocal() {
			public void processEvent(Properties efmEvent) {
				System.out.println("efm event: " + efmEvent);
				efmEvents.add(efmEvent);
			}
		});
		NamingUtil.bind(context, "rts/TrafficMonitoring/local", new TrafficMonitoringLocal() {
			public void countEvent(long unitId) {
				System.out.println("traffic: event of unit " + unitId);
			}
		});

		Server server = new Server(0);
		ServletContextHandler servletContext = new ServletContextHandler();
		servletContext.addServlet(TelicEndpointInitServlet.class, "/").setInitOrder(1);
		server.setHandler(servletContext);
		server.setStopAtShutdown(true);
		server.start();
		ServerStartedUtil.getInstance().setServerStarted();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Server server = start();
		System.out.println("Telic endpoint: " + new EndpointStatus().getStatus());
		server.join();
	}
}
