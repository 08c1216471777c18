/*
 * Reports "not started" when no pool was given, otherwise a count such as "4 workers alive" taken
 * from the pool.
 */
package de.seldelia.event.util.raw.tcp;

import de.seldelia.event.util.raw.WorkerPool;

public abstract class AbstractEndpointStatus {

	private final WorkerPool workerPool;

	protected AbstractEndpointStatus(WorkerPool workerPool) {
		this.workerPool = workerPool;
	}

	public String getStatus() {
		return workerPool == null ? "not started" : workerPool.getAliveWorkerCount() + " workers alive";
	}
}
