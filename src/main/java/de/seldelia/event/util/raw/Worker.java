/*
 * Thread with a volatile stop flag; stopWorking clears the flag and interrupts, so a blocked loop
 * can notice and exit.
 */
package de.seldelia.event.util.raw;

public class Worker extends Thread {

	private volatile boolean working = true;

	public Worker(ThreadGroup threadGroup, String name) {
		super(threadGroup, name);
	}

	public boolean isWorking() {
		return working;
	}

	public void stopWorking() {
		working = false;
		interrupt();
	}
}
