/*
 * Counter backed by an AtomicLong, so concurrent increments are never lost.
 */
package de.seldelia.rts.configuration.monitor;

import java.util.concurrent.atomic.AtomicLong;

public class Monitoring implements MonitoringMBean {

	private final AtomicLong count = new AtomicLong();

	public long getCount() {
		return count.get();
	}

	public void increment() {
		count.incrementAndGet();
	}
}
