/*
 * Reads configuration values from a classpath file loaded once into a static cache shared by all
 * instances; a system property with the same key overrides the file.
 */
package de.seldelia.wwt.logic.ejb.general.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

public class ConfigurationClient {

	private static Properties configuration;

	private static synchronized String get(String key) throws IOException {
		if (configuration == null) {
			Properties properties = new Properties();
			try (InputStream in = ConfigurationClient.class.getResourceAsStream("/configuration.properties")) {
				properties.load(in);
			}
			configuration = properties;
		}
		// A key absent from both gives null, which getInteger rejects with NumberFormatException
		// and getBoolean reads as false.
		return System.getProperty(key, configuration.getProperty(key));
	}

	public boolean getBoolean(String key) throws IOException {
		return Boolean.parseBoolean(get(key));
	}

	public int getInteger(String key) throws IOException {
		return Integer.parseInt(get(key));
	}

	public InetAddress getInetAddress(String key) throws IOException {
		return InetAddress.getByName(get(key));
	}
}
