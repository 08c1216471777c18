/*
 * Base servlet for raw event endpoints. During servlet init it looks up the unit and custom-script
 * facades in JNDI and loads the event-type mapping and the transmission delay. Any failure there
 * is logged and aborts init with a ServletException. The actual endpoint start-up is left to a
 * subclass callback, which runs only when the application server reports that it has started. The
 * getters expose the loaded mapping, the facades, the configuration and a shared concurrent
 * serial-number cache to subclasses and other callers.
 */
package de.seldelia.event.util.raw;

import de.seldelia.wwt.logic.ejb.general.config.ConfigurationClient;
import de.seldelia.wwt.logic.ejb.general.custom.CustomScriptFacadeLocal;
import de.seldelia.wwt.logic.ejb.general.server.ServerStartedUtil;
import de.seldelia.wwt.logic.ejb.general.unit.UnitFacadeLocal;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;

public abstract class AbstractRawEndpointInitServlet extends HttpServlet {

	private final Log log;
	private final ConfigurationClient configuration = new ConfigurationClient();
	private final Properties eventMapping = new Properties();
	private final Map<String, List<Long>> unitSerialNumberCache = new ConcurrentHashMap<String, List<Long>>();
	private UnitFacadeLocal unitFacade;
	private CustomScriptFacadeLocal customScriptFacade;
	protected int transmissionDelay;

	protected AbstractRawEndpointInitServlet(Log log) {
		this.log = log;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			InitialContext context = new InitialContext();
			unitFacade = (UnitFacadeLocal) context.lookup("rts/UnitFacade/local");
			customScriptFacade = (CustomScriptFacadeLocal) context.lookup("rts/CustomScriptFacade/local");
			// The mapping file must be on the classpath; if it is missing, getResourceAsStream
			// returns null, load throws, and init fails.
			try (InputStream in = AbstractRawEndpointInitServlet.class.getResourceAsStream("/eventMapping.properties")) {
				eventMapping.load(in);
			}
			// A missing or non-numeric value makes parseInt throw, which also fails init.
			transmissionDelay = configuration.getInteger("infoman.event.transmissionDelay");
		} catch (Exception ex) {
			log.error("init", ex);
			throw new ServletException(ex);
		}
		// Start-up work runs from this listener on the thread that calls setServerStarted, not
		// during init.
		ServerStartedUtil.getInstance().addServerStartedListener(new Runnable() {
			public void run() {
				appplicationServerStarted();
			}
		});
	}

	protected abstract void appplicationServerStarted();

	public ConfigurationClient getConfiguration() {
		return configuration;
	}

	public Properties getEventMapping() {
		return eventMapping;
	}

	public UnitFacadeLocal getUnitFacade() {
		return unitFacade;
	}

	public Map<String, List<Long>> getUnitSerialNumberCache() {
		return unitSerialNumberCache;
	}

	public CustomScriptFacadeLocal getCustomScriptFacade() {
		return customScriptFacade;
	}
}
