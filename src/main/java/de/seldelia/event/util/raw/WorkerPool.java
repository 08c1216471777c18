/*
 * Starts poolSize worker threads built by the subclass, stops them by flag and interrupt, and
 * counts those still alive. All three methods lock the pool, so they never overlap.
 */
package de.seldelia.event.util.raw;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public abstract class WorkerPool {

	private final Log log;
	private final List<Worker> workers = new ArrayList<Worker>();
	private int poolSize;

	public WorkerPool(Log log) {
		this.log = log;
	}

	protected abstract Worker createWorker();

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	protected String getThreadNamePrefix() {
		return getClass().getName();
	}

	public synchronized void start() {
		// setPoolSize must be called first; with the default of 0, no worker starts.
		for (int i = 0; i < poolSize; i++) {
			Worker worker = createWorker();
			workers.add(worker);
			worker.start();
		}
		log.info(getThreadNamePrefix() + ": " + poolSize + " workers started");
	}

	public synchronized void stop() {
		for (Worker worker : workers) {
			worker.stopWorking();
		}
		// The list is cleared at once, so getAliveWorkerCount reports 0 after stop even while
		// threads are still finishing.
		workers.clear();
	}

	public synchronized int getAliveWorkerCount() {
		int count = 0;
		for (Worker worker : workers) {
			if (worker.isAlive()) {
				count++;
			}
		}
		return count;
	}
}
