/*
 * Hands the no-argument status object the worker pool stored by setWorkerPool, so that setter must
 * run before any instance is built.
 */
package de.seldelia.event.telic;

import de.seldelia.event.util.raw.WorkerPool;
import de.seldelia.event.util.raw.tcp.AbstractEndpointStatus;

public class EndpointStatus extends AbstractEndpointStatus {

	private static WorkerPool workerPool;

	public static void setWorkerPool(WorkerPool workerPool) {
		EndpointStatus.workerPool = workerPool;
	}
	
	public EndpointStatus() {
		super(workerPool);
	}

}
