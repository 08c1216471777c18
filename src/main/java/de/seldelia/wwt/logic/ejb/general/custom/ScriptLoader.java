/*
 * Caches one compiled instance of a script and recompiles only when the source fetched for the
 * entry point differs from the source compiled last.
 */
package de.seldelia.wwt.logic.ejb.general.custom;

import groovy.lang.GroovyClassLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptLoader<T> {

	private final Log log;
	private final ClassLoader classLoader;
	private String source;
	private T script;

	public ScriptLoader(String name, ClassLoader classLoader) {
		this.log = LogFactory.getLog(name);
		this.classLoader = classLoader;
	}

	@SuppressWarnings("unchecked")
	public synchronized T getScript(CustomScriptFacadeLocal customScriptFacade, String entryPoint) throws Exception {
		String currentSource = customScriptFacade.getScript(entryPoint);
		// The source is fetched on every call, so an edited script takes effect on the next call;
		// the lock keeps two threads from compiling at once.
		if (script == null || !currentSource.equals(source)) {
			GroovyClassLoader groovyClassLoader = new GroovyClassLoader(classLoader);
			script = (T) groovyClassLoader.parseClass(currentSource).getDeclaredConstructor().newInstance();
			source = currentSource;
			log.info("compiled " + entryPoint);
		}
		return script;
	}
}
