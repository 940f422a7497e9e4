/*
 * Loop that saves a PersistentCounter every saveIntervalMillis, reading the interval afresh on
 * each pass. It ends only when its thread is interrupted.
 */
package com.velronia.commons.util;

class SaveTask implements Runnable {
	final PersistentCounter counter;

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(this.counter.saveIntervalMillis);
				this.counter.save();
			}
		} catch (InterruptedException e) {
		}
	}

	SaveTask(PersistentCounter counter) {
		this.counter = counter;
	}
}
